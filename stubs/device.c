/*
 * STAND-IN for the storage SDK's native library: drives, their trays and discs, and the Device,
 * Media and Track properties. One drive is made per path on its first open, with a blank
 * rewritable disc that lives in memory for the life of the process; nothing is burned.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "standin.h"
#include "com_syrafen_as_storage_java_Device.h"
#include "com_syrafen_as_storage_java_PropertySheet.h"

#define JNI_DEVICE(name) JNIEXPORT jint JNICALL Java_com_syrafen_as_1storage_1java_Device_##name
#define JNI_SHEET(type, name) JNIEXPORT type JNICALL Java_com_syrafen_as_1storage_1java_PropertySheet_##name

enum { IsOptical = 1, IsFile = 4, Ready = 0x11, NotReady = 0x46, MediaIsCdrw = 4 };
enum { Readable = 0x1, Writable = 0x2, Appendable = 0x8, Rewritable = 0x20, Erasable = 0x80, Blank = 0x1000 };

static Drive **drives;
static int numDrives;
static struct { int handle; Drive *drive; } *opened;
static int numOpened;
static int plugEvents;

Drive *DriveOf(int handle)
{
	for (int i = 0; i < numOpened; i++)
		if (opened[i].handle == handle && handle > 0)
			return opened[i].drive;
	return NULL;
}

int UsedBlocks(const Disc *d)
{
	return d->numTracks ? d->tracks[d->numTracks - 1].start + d->tracks[d->numTracks - 1].length : 0;
}

int FreeBlocks(const Disc *d)
{
	return d->final ? 0 : DISC_BLOCKS - UsedBlocks(d);
}

static int MediaState(const Disc *d)
{
	if (!d->numSessions)
		return Blank | Writable | Rewritable | Erasable;
	return Readable | Rewritable | Erasable | (d->final ? 0 : Writable | Appendable);
}

static void FreeTree(Node *n)
{
	while (n)
	{
		Node *next = n->next;
		FreeTree(n->child);
		free(n->name);
		free(n->data);
		free(n->bound);
		free(n);
		n = next;
	}
}

static void FreeProps(Props *ps)
{
	for (int i = 0; i < ps->n; i++)
	{
		free(ps->v[i].str);
		free(ps->v[i].bytes);
	}
	free(ps->v);
	memset(ps, 0, sizeof(Props));
}

static void DiscClear(Disc *d)
{
	for (int i = 0; i < d->numSessions; i++)
	{
		FreeTree(d->sessions[i].root);
		free(d->sessions[i].name);
	}
	for (int i = 0; i < d->numTracks; i++)
	{
		free(d->tracks[i].audio.pcm);
		FreeProps(&d->tracks[i].props);
	}
	free(d->sessions);
	free(d->tracks);
	FreeProps(&d->props);
	memset(d, 0, sizeof(Disc));
}

static void DiscCopy(Disc *to, const Disc *from)
{
	DiscClear(to);
	*to = *from;
	to->sessions = Xalloc(from->numSessions * sizeof(Session));
	to->tracks = Xalloc(from->numTracks * sizeof(Track));
	for (int i = 0; i < from->numSessions; i++)
	{
		to->sessions[i] = from->sessions[i];
		to->sessions[i].root = CopyTree(from->sessions[i].root);
		to->sessions[i].name = Dup(from->sessions[i].name);
	}
	for (int i = 0; i < from->numTracks; i++)
	{
		to->tracks[i] = from->tracks[i];
		CopyAudio(&to->tracks[i].audio, &from->tracks[i].audio);
		PropsCopy(&to->tracks[i].props, &from->tracks[i].props);
	}
	PropsCopy(&to->props, &from->props);
}

static int DiscSame(const Disc *a, const Disc *b)
{
	if (a->numSessions != b->numSessions || a->numTracks != b->numTracks)
		return 0;
	for (int i = 0; i < a->numSessions; i++)
		if (!SameTree(a->sessions[i].root, b->sessions[i].root))
			return 0;
	for (int i = 0; i < a->numTracks; i++)
	{
		const AudioTrack *x = &a->tracks[i].audio, *y = &b->tracks[i].audio;
		if (a->tracks[i].length != b->tracks[i].length || x->frames != y->frames
				|| (x->frames && memcmp(x->pcm, y->pcm, x->frames * 4)))
			return 0;
	}
	return 1;
}

void DeviceEvent(JNIEnv *env, int code)
{
	if (plugEvents)
		CallStatic(env, PKG "Device", "SetDeviceCallbackInfo", "(I)I", code);
}

static int Brief(JNIEnv *env, int percent)
{
	return CallStatic(env, PKG "Device", "SetProgressInfo", "(I)I", percent);
}

JNI_DEVICE(OpenDeviceNative)(JNIEnv *env, jobject self, jint type, jstring path)
{
	char *p = JStr(env, path);
	if (!p || !*p)
	{
		free(p);
		return E_InvalidParameter;
	}
	Drive *d = NULL;
	for (int i = 0; i < numDrives && !d; i++)
		if (!strcmp(drives[i]->path, p))
			d = drives[i];
	if (!d)
	{
		d = Xalloc(sizeof(Drive));
		d->path = Dup(p);
		d->kind = type == 0 ? IsOptical : IsFile;
		d->number = numDrives;
		drives = realloc(drives, (numDrives + 1) * sizeof(Drive *));
		drives[numDrives++] = d;
		DeviceEvent(env, 6);
	}
	free(p);
	opened = realloc(opened, (numOpened + 1) * sizeof(*opened));
	opened[numOpened].handle = NewHandle();
	opened[numOpened].drive = d;
	CallSetHandle(env, self, opened[numOpened++].handle, "(I)V");
	return 0;
}

JNI_DEVICE(CloseDeviceNative)(JNIEnv *env, jobject self, jint handle)
{
	for (int i = 0; i < numOpened; i++)
		if (opened[i].handle == handle)
		{
			opened[i] = opened[--numOpened];
			return 0;
		}
	return E_InvalidHandle;
}

JNI_DEVICE(ExclusiveAccessNative)(JNIEnv *env, jobject self, jint handle, jint type, jstring app)
{
	Drive *d = DriveOf(handle);
	if (!d)
		return E_InvalidHandle;
	char *name = JStr(env, app);
	int r = 0;
	if (type == 1 || type == 2)
	{
		if (!name)
			r = E_InvalidParameter;
		else if (d->owner && strcmp(d->owner, name))
			r = E_DeviceInUse;
		else if (!d->owner)
			d->owner = Dup(name);
	}
	else if (type == 3)
	{
		if (!d->owner || !name || strcmp(d->owner, name))
			r = E_InvalidAccess;
		else
		{
			free(d->owner);
			d->owner = NULL;
		}
	}
	else if (type == 4)
		r = d->owner ? E_DeviceInUse : 0;
	else
		r = E_InvalidParameter;
	free(name);
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "currUsedApp", "Ljava/lang/String;");
	(*env)->SetObjectField(env, self, f, d->owner ? NewStr(env, d->owner) : NULL);
	return r;
}

JNI_DEVICE(GetDeviceCountNative)(JNIEnv *env, jobject self, jint scan)
{
	int n = 0;
	for (int i = 0; i < numDrives; i++)
		n += scan == 0 || (drives[i]->kind & scan);
	return n;
}

JNI_DEVICE(GetDeviceStateNative)(JNIEnv *env, jobject self, jint handle)
{
	Drive *d = DriveOf(handle);
	return !d ? E_InvalidHandle : d->trayOpen ? NotReady : Ready;
}

JNI_DEVICE(SetCallbackNative)(JNIEnv *env, jobject self, jint type, jint event, jobject p1, jobject p2)
{
	if (type != 1 && type != 2)
		return E_InvalidParameter;
	plugEvents = type == 1;
	return 0;
}

JNI_DEVICE(TrayControlNative)(JNIEnv *env, jobject self, jint handle, jint action)
{
	Drive *d = DriveOf(handle);
	if (!d)
		return E_InvalidHandle;
	switch (action)
	{
	case 0:
	case 1:
		d->locked = action == 0;
		return 0;
	case 2:
	case 4:
		if (d->locked)
			return E_DeviceInUse;
		if (!d->trayOpen)
		{
			d->trayOpen = 1;
			DeviceEvent(env, 1);
		}
		return 0;
	case 3:
	case 5:
		if (d->trayOpen)
		{
			d->trayOpen = 0;
			DeviceEvent(env, 2);
		}
		return 0;
	}
	return E_InvalidParameter;
}

JNI_DEVICE(EraseMediaNative)(JNIEnv *env, jobject self, jint handle, jint level, jobject options)
{
	Drive *d = DriveOf(handle);
	if (!d)
		return E_InvalidHandle;
	if (d->trayOpen)
		return E_DeviceNotReady;
	if (level != 0 && level != 1)
		return E_InvalidParameter;
	int steps = level ? 10 : 2;
	for (int i = 0; i <= steps; i++)
		Brief(env, i * 100 / steps);
	DiscClear(&d->disc);
	return 0;
}

JNI_DEVICE(CopyDeviceNative)(JNIEnv *env, jobject self, jint source, jint method, jint skipStart, jint skipEnd,
		jint numTargets, jintArray targetHandles, jobject options)
{
	Drive *src = DriveOf(source);
	if (!src || numTargets < 0 || (numTargets && !targetHandles) || (targetHandles && (*env)->GetArrayLength(env, targetHandles) < numTargets))
		return src ? E_InvalidParameter : E_InvalidHandle;
	if (method < 1 || method > 5)
		return E_InvalidParameter;
	Drive *targets[numTargets + 1];
	jint handles[numTargets + 1];
	if (numTargets)
		(*env)->GetIntArrayRegion(env, targetHandles, 0, numTargets, handles);
	for (int i = 0; i < numTargets; i++)
		if (!(targets[i] = DriveOf(handles[i])))
			return E_InvalidHandle;
	if (src->trayOpen)
		return E_DeviceNotReady;
	if (!src->disc.numSessions)
		return E_InvalidMediaType;
	for (int i = 0; i < numTargets; i++)
		if (targets[i]->trayOpen)
			return E_DeviceNotReady;
	int writing = method == 1 || method == 5, verify = method == 1, total = UsedBlocks(&src->disc);
	for (int t = 0; t < src->disc.numTracks; t++)
	{
		Track *k = &src->disc.tracks[t];
		int done = k->start + k->length, percent = (int)((long long)done * 100 / total);
		CallStatic(env, PKG "Device", "SetProgressDetailedInfo", "(IIIIII)I", 100, writing ? percent : 0,
				verify ? percent : 0, t + 1, done, percent);
	}
	int r = 0;
	for (int i = 0; i < numTargets; i++)
	{
		if (writing && targets[i] != src)
			DiscCopy(&targets[i]->disc, &src->disc);
		if ((method == 3 || method == 4 || verify) && !DiscSame(&src->disc, &targets[i]->disc))
			r = E_DataMiscompare;
	}
	return r;
}

/* Device properties */

JNI_SHEET(jobject, GetDeviceObjectPropertyNative)(JNIEnv *env, jobject self, jint handle, jint id, jint param)
{
	Drive *d = DriveOf(handle);
	switch (id)
	{
	case 0:
		return NewStr(env, d ? "Stand-in rewritable disc drive" : "");
	case 1:
		return NewStr(env, d ? "STAND-IN" : "");
	case 2:
		return NewStr(env, d ? "Virtual Rewriter" : "");
	case 3:
		return NewStr(env, d ? "1.00" : "");
	case 6:
		return NewStr(env, d ? d->path : "");
	case 0xB:
		return BoxLong(env, d ? 0x7 : E_InvalidHandle);
	}
	if (!d)
		return BoxInt(env, E_InvalidHandle);
	switch (id)
	{
	case 7:
		return BoxInt(env, d->kind);
	case 0xC:
		return BoxInt(env, d->trayOpen ? 2 : 3);
	case 0x12:
		return BoxInt(env, 65536);
	}
	return BoxInt(env, 0);
}

JNI_SHEET(jintArray, GetDeviceIntArrayPropertyNative)(JNIEnv *env, jobject self, jint handle, jint id, jint length)
{
	Drive *d = DriveOf(handle);
	jintArray a = (*env)->NewIntArray(env, length);
	jint bus[5] = { 0x1F, 1, 0, d ? d->number : 0, 0 };
	if (d && id == 0x11 && length >= 5)
		(*env)->SetIntArrayRegion(env, a, 0, 5, bus);
	return a;
}

JNI_SHEET(jbyteArray, GetDeviceByteArrayPropertyNative)(JNIEnv *env, jobject self, jint handle, jint id, jint length)
{
	Drive *d = DriveOf(handle);
	jbyteArray a = (*env)->NewByteArray(env, length);
	char serial[17];
	snprintf(serial, sizeof serial, "SI%014d", d ? d->number : 0);
	if (d && id == 0x30005)
		(*env)->SetByteArrayRegion(env, a, 0, length < 16 ? length : 16, (jbyte *)serial);
	return a;
}

/* Media properties: counts and space computed from the disc, the settable ones kept. */

static int ReadOnlyMedia(int id)
{
	return id == 3 || id == 4 || id == 5 || id == 8 || id == 0xC || id == 0x12 || id == 0x13 || id == 0x16
			|| id == 0x1A || id == 0x1E || id == 0x25 || id == 0x2D || id == 0x10003 || id == 0x2000A;
}

static long long MediaNumber(Drive *d, int id)
{
	Disc *c = &d->disc;
	Prop *p = PropFind(&c->props, id, 0);
	switch (id)
	{
	case 3:
		return c->numSessions;
	case 4:
		return c->numTracks;
	case 5:
		return 1;
	case 0xC:
		return MediaState(c);
	case 0x12:
		return (long long)UsedBlocks(c) * BLOCK;
	case 0x13:
		return (long long)FreeBlocks(c) * BLOCK;
	case 0x1E:
		return MediaIsCdrw;
	}
	return p ? p->num : 0;
}

JNI_SHEET(jint, GetMediaPropertyIntNative)(JNIEnv *env, jobject self, jint handle, jint id)
{
	Drive *d = DriveOf(handle);
	return d ? (int)MediaNumber(d, id) : E_InvalidHandle;
}

JNI_SHEET(jlong, GetMediaPropertyLongNative)(JNIEnv *env, jobject self, jint handle, jint id)
{
	Drive *d = DriveOf(handle);
	return d ? MediaNumber(d, id) : E_InvalidHandle;
}

JNI_SHEET(jstring, GetMediaPropertyStringNative)(JNIEnv *env, jobject self, jint handle, jint id)
{
	Drive *d = DriveOf(handle);
	Prop *p = d ? PropFind(&d->disc.props, id, 0) : NULL;
	return NewStr(env, p ? p->str : "");
}

JNI_SHEET(jbyteArray, GetMediaByteArrayPropertyNative)(JNIEnv *env, jobject self, jint handle, jint id, jint length)
{
	jbyteArray a = (*env)->NewByteArray(env, length);
	const char maker[16] = "STAND-IN CD-RW";
	if (DriveOf(handle) && id == 0x16)
		(*env)->SetByteArrayRegion(env, a, 0, length < 16 ? length : 16, (const jbyte *)maker);
	return a;
}

JNI_SHEET(jintArray, GetMediaIntArrayPropertyNative)(JNIEnv *env, jobject self, jint handle, jint id, jint length)
{
	jintArray a = (*env)->NewIntArray(env, length);
	jint rates[4] = { 706, 1411, 2822, 4234 }, hundredths[4] = { 400, 800, 1600, 2400 };
	if (DriveOf(handle) && (id == 0x1A || id == 0x10003) && length >= 4)
		(*env)->SetIntArrayRegion(env, a, 0, 4, id == 0x1A ? rates : hundredths);
	return a;
}

JNI_SHEET(jint, SetMediaObjectPropertyNative)(JNIEnv *env, jobject self, jint handle, jint id, jobject value, jint param)
{
	Drive *d = DriveOf(handle);
	if (!d)
		return E_InvalidHandle;
	return ReadOnlyMedia(id) ? E_InvalidOperation : PropStore(env, &d->disc.props, id, value);
}

/* Track properties: the layout computed from the disc, CD-Text and ISRC kept per track. */

static int TextTrackProp(int id)
{
	return (id >= 0x10 && id <= 0x16) || id == 0x19 || id == 0x1A;
}

JNI_SHEET(jobject, GetTrackObjectPropertyNative)(JNIEnv *env, jobject self, jint handle, jint id, jint number)
{
	Drive *d = DriveOf(handle);
	Track *t = d && number >= 1 && number <= d->disc.numTracks ? &d->disc.tracks[number - 1] : NULL;
	Prop *p = t ? PropFind(&t->props, id, 0) : NULL;
	if (TextTrackProp(id))
		return NewStr(env, p ? p->str : "");
	if (!t)
		return BoxInt(env, d ? E_InvalidIndex : E_InvalidHandle);
	switch (id)
	{
	case 1:
	case 2:
	case 3:
		return BoxInt(env, t->isAudio ? AUDIO_BLOCK : BLOCK);
	case 4:
		return BoxInt(env, t->isAudio ? 0 : 1);
	case 6:
		return BoxInt(env, t->session);
	case 7:
		return BoxInt(env, t->start);
	case 8:
		return BoxInt(env, t->length);
	case 9:
		return BoxInt(env, t->length + t->pregap);
	case 0xA:
		return BoxInt(env, t->start + t->length);
	case 0xB:
		return BoxInt(env, 1);
	case 0xF:
		return BoxInt(env, t->pregap);
	case 0x17:
		return BoxInt(env, 1);
	case 0x1B:
		return BoxInt(env, t->start + t->length - 1);
	}
	return BoxInt(env, 0);
}

JNI_SHEET(jint, SetTrackObjectPropertyNative)(JNIEnv *env, jobject self, jint handle, jint id, jobject value, jint number)
{
	Drive *d = DriveOf(handle);
	if (!d)
		return E_InvalidHandle;
	if (number < 1 || number > d->disc.numTracks)
		return E_InvalidIndex;
	if (!TextTrackProp(id))
		return E_InvalidOperation;
	return PropStore(env, &d->disc.tracks[number - 1].props, id, value);
}
