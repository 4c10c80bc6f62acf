/*
 * STAND-IN for the storage SDK's native library: volumes (a tree of folders and files kept in
 * memory), their writing as sessions onto the stand-in discs and their mounting back, the Volume
 * properties, and RTFile's files on a volume.
 */
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <sys/stat.h>
#include "standin.h"
#include "com_syrafen_as_storage_java_Volume.h"
#include "com_syrafen_as_storage_java_RTFile.h"
#include "com_syrafen_as_storage_java_PropertySheet.h"

#define JNI_VOLUME(type, name) JNIEXPORT type JNICALL Java_com_syrafen_as_1storage_1java_Volume_##name
#define JNI_FILE(type, name) JNIEXPORT type JNICALL Java_com_syrafen_as_1storage_1java_RTFile_##name
#define JNI_SHEET(type, name) JNIEXPORT type JNICALL Java_com_syrafen_as_1storage_1java_PropertySheet_##name
#define VOLUME_OR_FAIL(h) Volume *v = VolumeOf(h); if (!v) return E_InvalidHandle

enum { File_IsFile = 1, File_IsDir = 2, Type_Data = 1 };
enum { Progress_Mount = 2, Progress_Plan = 3, Progress_Write = 4, Progress_Close = 5 };

static Volume **volumes;
static int numVolumes;
static struct OpenFile { int handle, mode; Volume *v; Node *n; long long pos; } *files;
static int numFiles;

Volume *VolumeOf(int handle)
{
	for (int i = 0; i < numVolumes; i++)
		if (volumes[i]->handle == handle && handle > 0)
			return volumes[i];
	return NULL;
}

Node *NewNode(const char *name, int isDir)
{
	Node *n = Xalloc(sizeof(Node));
	n->name = Dup(name);
	n->isDir = isDir;
	n->created = n->modified = time(NULL);
	return n;
}

Volume *NewVolume(JNIEnv *env, jobject self, Drive *drive)
{
	Volume *v = Xalloc(sizeof(Volume));
	v->handle = NewHandle();
	v->drive = drive;
	v->self = (*env)->NewGlobalRef(env, self);
	v->root = NewNode("", 1);
	v->name = Dup("");
	v->created = v->modified = time(NULL);
	volumes = realloc(volumes, (numVolumes + 1) * sizeof(Volume *));
	volumes[numVolumes++] = v;
	CallSetHandle(env, self, v->handle, "(I)I");
	return v;
}

static void Touch(Volume *v)
{
	v->dirty = 1;
	v->modified = time(NULL);
}

/* A copy of the node and all below it (not of its siblings). */
Node *CopyTree(const Node *n)
{
	if (!n)
		return NULL;
	Node *c = Xalloc(sizeof(Node)), **tail = &c->child;
	*c = *n;
	c->name = Dup(n->name);
	c->bound = Dup(n->bound);
	c->data = n->data ? memcpy(Xalloc(n->size), n->data, n->size) : NULL;
	c->parent = c->child = c->next = NULL;
	for (Node *k = n->child; k; k = k->next, tail = &(*tail)->next)
		(*tail = CopyTree(k))->parent = c;
	return c;
}

int SameTree(const Node *a, const Node *b)
{
	if (!a || !b)
		return a == b;
	if (strcmp(a->name, b->name) || a->isDir != b->isDir || a->size != b->size
			|| (a->size && (!a->data || !b->data || memcmp(a->data, b->data, a->size))))
		return 0;
	for (a = a->child, b = b->child; a && b; a = a->next, b = b->next)
		if (!SameTree(a, b))
			return 0;
	return a == b;
}

void CopyAudio(AudioTrack *to, const AudioTrack *from)
{
	*to = *from;
	to->pcm = from->frames ? memcpy(Xalloc(from->frames * 4), from->pcm, from->frames * 4) : NULL;
}

static Node *Child(Node *dir, const char *name)
{
	for (Node *k = dir->child; k; k = k->next)
		if (!strcmp(k->name, name))
			return k;
	return NULL;
}

/* The node at path ("/a/b" or "a/b"), or NULL. */
static Node *Find(Volume *v, const char *path)
{
	char *copy = Dup(path ? path : ""), *save, *part;
	Node *n = v->root;
	for (part = strtok_r(copy, "/", &save); part && n; part = strtok_r(NULL, "/", &save))
		n = n->isDir ? Child(n, part) : NULL;
	free(copy);
	return n;
}

/* The node at a Java path, or NULL (also for no volume). */
static Node *FindPath(JNIEnv *env, Volume *v, jstring path)
{
	char *p = v ? JStr(env, path) : NULL;
	Node *n = v ? Find(v, p) : NULL;
	free(p);
	return n;
}

/* Finds the folder that would hold path and the new entry's name; 0 when both are there and the name is free. */
static int Locate(Volume *v, const char *path, Node **parent, char **leaf)
{
	char *copy = Dup(path ? path : ""), *slash;
	while ((slash = strrchr(copy, '/')) && !slash[1] && slash != copy)
		*slash = 0;
	slash = strrchr(copy, '/');
	*leaf = Dup(slash ? slash + 1 : copy);
	*(slash ? slash : copy) = 0;
	*parent = Find(v, copy);
	free(copy);
	Node *existing = *parent && (*parent)->isDir ? Child(*parent, *leaf) : NULL;
	int r = !**leaf ? E_InvalidParameter : !*parent || !(*parent)->isDir ? E_FolderNotFound
			: existing ? (existing->isDir ? E_FolderExists : E_FileExists) : 0;
	if (r)
		free(*leaf);
	return r;
}

static Node *AddChild(Volume *v, Node *parent, char *leaf, int isDir)
{
	Node *n = NewNode(leaf, isDir), **tail = &parent->child;
	free(leaf);
	while (*tail)
		tail = &(*tail)->next;
	*tail = n;
	n->parent = parent;
	Touch(v);
	return n;
}

/* With r 0, adds a file holding data under parent; otherwise only frees the name. Returns r. */
static int AddFile(Volume *v, Node *parent, char *leaf, int r, unsigned char *data, long long size)
{
	if (r)
	{
		free(leaf);
		return r;
	}
	Node *n = AddChild(v, parent, leaf, 0);
	n->data = data;
	n->size = size;
	return 0;
}

int ReadDisk(const char *path, unsigned char **data, long long *size)
{
	struct stat st;
	FILE *f = path && !stat(path, &st) && S_ISREG(st.st_mode) ? fopen(path, "rb") : NULL;
	if (!f)
		return E_FileNotFound;
	*data = Xalloc(st.st_size);
	*size = fread(*data, 1, st.st_size, f);
	fclose(f);
	return 0;
}

static int LoadBound(Node *n)
{
	unsigned char *data;
	long long size;
	if (!n->bound)
		return 0;
	if (ReadDisk(n->bound, &data, &size))
		return E_FileNotFound;
	free(n->data);
	n->data = data;
	n->size = size;
	return 0;
}

/* Blocks of a node and all below it; with assign, each is given its logical begin from start on. */
static long long Blocks(Node *n, long long start, int assign)
{
	long long cursor = start;
	if (assign)
		n->logicalBegin = (int)start;
	if (!n->isDir)
		return (n->size + BLOCK - 1) / BLOCK;
	cursor++;
	for (Node *k = n->child; k; k = k->next)
		cursor += Blocks(k, cursor, assign);
	return cursor - start;
}

static void Count(const Node *n, int *files, int *folders)
{
	for (n = n->child; n; n = n->next)
	{
		*(n->isDir ? folders : files) += 1;
		Count(n, files, folders);
	}
}

/* Brings the sizes of bound files up to date; FileNotFound when one is gone. */
static int CheckBound(Node *n, int load)
{
	struct stat st;
	for (; n; n = n->next)
	{
		if (n->bound && (stat(n->bound, &st) || !S_ISREG(st.st_mode) || (load && LoadBound(n))))
			return E_FileNotFound;
		if (n->bound && !load)
			n->size = st.st_size;
		int r = CheckBound(n->child, load);
		if (r)
			return r;
	}
	return 0;
}

static int HasData(Volume *v)
{
	return v->root->child || !v->numAudio;
}

static long long SessionBlocks(Volume *v)
{
	long long n = HasData(v) ? SYSTEM_BLOCKS + Blocks(v->root, 0, 0) : 0;
	for (int i = 0; i < v->numAudio; i++)
		n += v->audio[i].pregap + (v->audio[i].frames * 4 + AUDIO_BLOCK - 1) / AUDIO_BLOCK;
	return n;
}

static Drive *FirstDrive(Volume *v)
{
	return v->drive ? v->drive : v->numTargets ? v->targets[0] : NULL;
}

static void WriteSession(Volume *v, Disc *d, int final)
{
	int s = d->numSessions, cursor = UsedBlocks(d);
	d->sessions = realloc(d->sessions, (s + 1) * sizeof(Session));
	d->tracks = realloc(d->tracks, (d->numTracks + v->numAudio + 1) * sizeof(Track));
	for (int i = 0; i < v->numAudio; i++)
	{
		Track *t = memset(&d->tracks[d->numTracks++], 0, sizeof(Track));
		t->session = s + 1;
		t->isAudio = 1;
		t->pregap = v->audio[i].pregap;
		t->start = cursor + t->pregap;
		t->length = (int)((v->audio[i].frames * 4 + AUDIO_BLOCK - 1) / AUDIO_BLOCK);
		CopyAudio(&t->audio, &v->audio[i]);
		if (*t->audio.isrc)
			PropFind(&t->props, 0x10, 1)->str = Dup(t->audio.isrc);
		cursor = t->start + t->length;
	}
	Session *se = &d->sessions[d->numSessions++];
	se->root = NULL;
	if (HasData(v))
	{
		Track *t = memset(&d->tracks[d->numTracks++], 0, sizeof(Track));
		t->session = s + 1;
		t->start = cursor;
		t->length = SYSTEM_BLOCKS + (int)Blocks(v->root, cursor + SYSTEM_BLOCKS, 1);
		se->root = CopyTree(v->root);
	}
	se->name = Dup(v->name);
	se->fs = v->fs;
	se->formatType = v->formatType;
	se->created = v->created;
	se->modified = v->modified;
	d->final = final;
}

void LoadSession(Volume *v, const Disc *d, int s)
{
	const Session *se = &d->sessions[s];
	v->root = se->root ? CopyTree(se->root) : NewNode("", 1);
	free(v->name);
	v->name = Dup(se->name);
	v->fs = se->fs;
	v->formatType = se->formatType;
	v->created = se->created;
	v->modified = se->modified;
	v->numAudio = 0;
	for (int i = 0; i < d->numTracks; i++)
		if (d->tracks[i].session == s + 1 && d->tracks[i].isAudio)
		{
			v->audio = realloc(v->audio, (v->numAudio + 1) * sizeof(AudioTrack));
			CopyAudio(&v->audio[v->numAudio++], &d->tracks[i].audio);
		}
	v->mounted = 1;
	v->dirty = 0;
}

/* Checks the drive and targets, plans, and with write also writes the session onto each disc. */
static int Flush(JNIEnv *env, Volume *v, int border, int write)
{
	Drive *targets[v->numTargets + 1];
	int n = 0, r;
	if (v->drive)
		targets[n++] = v->drive;
	for (int i = 0; i < v->numTargets; i++)
		if (v->targets[i] != v->drive)
			targets[n++] = v->targets[i];
	if (!n)
		return E_InvalidOperation;
	if ((r = CheckBound(v->root, 0)))
		return r;
	long long need = SessionBlocks(v);
	for (int i = 0; i < n; i++)
	{
		if (targets[i]->trayOpen)
			return E_DeviceNotReady;
		if (FreeBlocks(&targets[i]->disc) < need)
			return E_MediaFull;
	}
	if (VolumeProgress(env, Progress_Plan, 0, need))
		return E_UserCancelled;
	if (!write)
		return 0;
	if ((r = CheckBound(v->root, 1)))
		return r;
	for (int step = 1; step <= 10; step++)
		if (VolumeProgress(env, Progress_Write, need * step / 10, need))
			return E_UserCancelled;
	if (VolumeProgress(env, Progress_Close, need, need))
		return E_UserCancelled;
	for (int i = 0; i < n; i++)
		WriteSession(v, &targets[i]->disc, border == 3);
	v->dirty = 0;
	return 0;
}

JNI_VOLUME(jint, OpenVolumeNative)(JNIEnv *env, jobject self, jint device, jobject cb)
{
	Drive *d = DriveOf(device);
	if (!d)
		return E_InvalidHandle;
	NewVolume(env, self, d);
	return 0;
}

JNI_VOLUME(jint, CloseVolumeNative)(JNIEnv *env, jobject self, jint handle)
{
	for (int i = 0; i < numVolumes; i++)
		if (volumes[i]->handle == handle)
		{
			(*env)->DeleteGlobalRef(env, volumes[i]->self);
			volumes[i] = volumes[--numVolumes];
			return 0;
		}
	return E_InvalidHandle;
}

JNI_VOLUME(jint, CreateVolumeNative)(JNIEnv *env, jobject self, jint handle, jint fs, jstring name, jint flags, jobject cb)
{
	VOLUME_OR_FAIL(handle);
	v->root = NewNode("", 1);
	free(v->name);
	v->name = name ? JStr(env, name) : Dup("");
	v->fs = fs;
	if (!v->formatType)
		v->formatType = Type_Data;
	v->mounted = 0;
	v->created = time(NULL);
	Touch(v);
	return 0;
}

JNI_VOLUME(jint, MountVolumeNative)(JNIEnv *env, jobject self, jint handle, jint session, jobject cb)
{
	VOLUME_OR_FAIL(handle);
	if (!v->drive)
		return E_InvalidOperation;
	if (v->drive->trayOpen)
		return E_DeviceNotReady;
	Disc *d = &v->drive->disc;
	if (session < 0 || session > d->numSessions || !d->numSessions)
		return E_InvalidIndex;
	if (VolumeProgress(env, Progress_Mount, 1, 1))
		return E_UserCancelled;
	LoadSession(v, d, (session ? session : d->numSessions) - 1);
	return 0;
}

JNI_VOLUME(jint, PrepareFlushVolumeNative)(JNIEnv *env, jobject self, jint handle, jint option, jint reserved, jobject cb)
{
	VOLUME_OR_FAIL(handle);
	return Flush(env, v, option, 0);
}

JNI_VOLUME(jint, FlushVolumeNative)(JNIEnv *env, jobject self, jint handle, jint option, jint reserved, jobject cb)
{
	VOLUME_OR_FAIL(handle);
	return Flush(env, v, option, 1);
}

JNI_VOLUME(jint, CreateEntryNative)(JNIEnv *env, jobject self, jint handle, jstring path, jint flags, jint blockSize)
{
	VOLUME_OR_FAIL(handle);
	char *p = JStr(env, path), *leaf;
	Node *parent;
	int r = !(flags & (File_IsFile | File_IsDir)) ? E_InvalidParameter : Locate(v, p, &parent, &leaf);
	if (!r)
		AddChild(v, parent, leaf, (flags & File_IsDir) != 0);
	free(p);
	return r;
}

JNI_VOLUME(jint, CreateEntryFromHDNative)(JNIEnv *env, jobject self, jint handle, jstring path, jstring diskPath, jint blockSize)
{
	VOLUME_OR_FAIL(handle);
	char *p = JStr(env, path), *disk = JStr(env, diskPath), *leaf;
	Node *parent;
	unsigned char *data;
	long long size;
	int r = Locate(v, p, &parent, &leaf);
	if (!r)
		r = AddFile(v, parent, leaf, ReadDisk(disk, &data, &size), data, size);
	free(p);
	free(disk);
	return r;
}

/* Pulls size bytes in order through Volume.GetStreamData. */
int PullStream(JNIEnv *env, long long size, jobject userData, unsigned char **out)
{
	jclass c = (*env)->FindClass(env, PKG "Volume");
	jmethodID m = (*env)->GetStaticMethodID(env, c, "GetStreamData", "(IJILjava/lang/Object;)[B");
	unsigned char *data = Xalloc(size);
	for (long long at = 0; at < size;)
	{
		int want = size - at < 65536 ? (int)(size - at) : 65536;
		jbyteArray chunk = (*env)->CallStaticObjectMethod(env, c, m, want, (jlong)at, want, userData);
		int got = chunk && !(*env)->ExceptionCheck(env) ? (*env)->GetArrayLength(env, chunk) : 0;
		if (got <= 0)
		{
			free(data);
			return E_StreamCallbackError;
		}
		got = got < want ? got : want;
		(*env)->GetByteArrayRegion(env, chunk, 0, got, (jbyte *)data + at);
		(*env)->DeleteLocalRef(env, chunk);
		at += got;
	}
	*out = data;
	return 0;
}

JNI_VOLUME(jint, CreateFileFromStreamNative)(JNIEnv *env, jobject self, jint handle, jstring path, jlong size, jobject cb, jint blockSize)
{
	VOLUME_OR_FAIL(handle);
	char *p = JStr(env, path), *leaf;
	Node *parent;
	unsigned char *data;
	int r = size < 0 ? E_InvalidParameter : Locate(v, p, &parent, &leaf);
	if (!r)
		r = AddFile(v, parent, leaf, PullStream(env, size, cb, &data), data, size);
	free(p);
	return r;
}

JNI_VOLUME(jint, DeleteEntryNative)(JNIEnv *env, jobject self, jint handle, jstring path, jint flags)
{
	VOLUME_OR_FAIL(handle);
	Node *n = FindPath(env, v, path), **link;
	if (!n)
		return E_FileNotFound;
	if (n == v->root)
		return E_InvalidParameter;
	if (n->child && !(flags & 1))
		return E_InvalidOperation;
	for (link = &n->parent->child; *link != n; link = &(*link)->next)
		;
	*link = n->next;
	Touch(v);
	return 0;
}

JNI_VOLUME(jint, SetBootableNative)(JNIEnv *env, jobject self, jint handle, jstring path, jint type, jlong hidden)
{
	VOLUME_OR_FAIL(handle);
	char *p = JStr(env, path);
	Node *n = Find(v, p);
	int r = type < 0 || type > 7 ? E_InvalidParameter : type && (!n || n->isDir) ? E_FileNotFound : 0;
	if (!r)
	{
		free(v->bootPath);
		v->bootPath = type ? p : NULL;
		v->bootType = type;
		Touch(v);
	}
	if (r || !type)
		free(p);
	return r;
}

JNI_VOLUME(jstring, GetEntryNative)(JNIEnv *env, jobject self, jint handle, jstring path, jint index)
{
	Node *n = FindPath(env, VolumeOf(handle), path);
	for (n = n && n->isDir ? n->child : NULL; n && index > 0; index--)
		n = n->next;
	return n && index == 0 ? NewStr(env, n->name) : NULL;
}

JNI_VOLUME(jlong, GetEntryNumChildrenNative)(JNIEnv *env, jobject self, jint handle, jstring path)
{
	VOLUME_OR_FAIL(handle);
	Node *n = FindPath(env, v, path);
	long count = 0;
	for (Node *k = n ? n->child : NULL; k; k = k->next)
		count++;
	return n ? count : E_FileNotFound;
}

JNI_VOLUME(jint, GetEntryTypeNative)(JNIEnv *env, jobject self, jint handle, jstring path)
{
	VOLUME_OR_FAIL(handle);
	Node *n = FindPath(env, v, path);
	return !n ? E_FileNotFound : n->isDir ? File_IsDir : File_IsFile;
}

JNI_VOLUME(jint, SetDevicesNative)(JNIEnv *env, jobject self, jint handle, jint flags, jint num, jintArray handles)
{
	VOLUME_OR_FAIL(handle);
	if (num < 0 || (num && (!handles || (*env)->GetArrayLength(env, handles) < num)))
		return E_InvalidParameter;
	jint h[num + 1];
	Drive **targets = Xalloc((num + 1) * sizeof(Drive *));
	if (num)
		(*env)->GetIntArrayRegion(env, handles, 0, num, h);
	for (int i = 0; i < num; i++)
		if (!(targets[i] = DriveOf(h[i])))
		{
			free(targets);
			return E_InvalidHandle;
		}
	free(v->targets);
	v->targets = targets;
	v->numTargets = num;
	return 0;
}

JNI_VOLUME(jint, BindFilePathNative)(JNIEnv *env, jobject self, jint handle, jstring virtualPath, jstring sourcePath, jint options)
{
	VOLUME_OR_FAIL(handle);
	char *p = JStr(env, virtualPath), *leaf;
	Node *n = Find(v, p), *parent;
	struct stat st;
	int r = 0;
	char *source = JStr(env, sourcePath);
	if (!source || stat(source, &st) || !S_ISREG(st.st_mode))
		r = E_FileNotFound;
	else if (n && n->isDir)
		r = E_FolderExists;
	else if (!n && !(r = Locate(v, p, &parent, &leaf)))
		n = AddChild(v, parent, leaf, 0);
	if (!r)
	{
		free(n->bound);
		free(n->data);
		n->bound = source;
		n->data = NULL;
		n->size = st.st_size;
		Touch(v);
	}
	else
		free(source);
	free(p);
	return r;
}

/* Volume properties, computed from the tree and the disc. */

static long long VolumeNumber(Volume *v, int id)
{
	Drive *d = FirstDrive(v);
	int files = 0, folders = 0;
	long long free = d ? FreeBlocks(&d->disc) : 0, used;
	switch (id)
	{
	case 1:
		return v->fs;
	case 2:
		return v->formatType;
	case 3:
		return (v->mounted ? 1 : 0) | (v->dirty ? 2 : 0) | (d && !d->disc.final ? 4 : 0);
	case 5:
		return BLOCK;
	case 6:
		return free;
	case 7:
		return v->modified;
	case 8:
		return v->created;
	case 9:
		return '/';
	case 12:
	case 13:
		Count(v->root, &files, &folders);
		return id == 12 ? files : folders;
	case 15:
	case 16:
		used = SessionBlocks(v);
		return id == 16 ? used : free > used ? free - used : 0;
	}
	return 0;
}

JNI_SHEET(jobject, GetVolumeObjectPropertyNative)(JNIEnv *env, jobject self, jint handle, jint id, jint param)
{
	Volume *v = VolumeOf(handle);
	if (id == 4 || id == 10)
		return NewStr(env, v && id == 4 ? v->name : "");
	if (!v)
		return id == 7 || id == 8 ? NULL : BoxInt(env, E_InvalidHandle);
	if (id == 7 || id == 8)
		return NewDateTime(env, v->self, VolumeNumber(v, id));
	if (id == 9)
		return BoxByte(env, '/');
	return BoxInt(env, (int)VolumeNumber(v, id));
}

JNI_SHEET(jstring, GetVolumePropertyStringNative)(JNIEnv *env, jobject self, jint handle, jint id)
{
	Volume *v = VolumeOf(handle);
	return NewStr(env, v && id == 4 ? v->name : "");
}

JNI_SHEET(jint, GetVolumePropertyIntNative)(JNIEnv *env, jobject self, jint handle, jint id)
{
	Volume *v = VolumeOf(handle);
	return v ? (int)VolumeNumber(v, id) : E_InvalidHandle;
}

JNI_SHEET(jlong, GetVolumePropertyLongNative)(JNIEnv *env, jobject self, jint handle, jint id)
{
	Volume *v = VolumeOf(handle);
	return v ? VolumeNumber(v, id) : E_InvalidHandle;
}

/* An entry's property by RTFile.Property id: Name, Size, dates, LogicalBegin, CurrentPos. */
static jobject EntryObject(JNIEnv *env, Volume *v, Node *n, long long pos, int id)
{
	switch (id)
	{
	case 1:
		return NewStr(env, n ? n->name : "");
	case 2:
	case 22:
		return BoxLong(env, !n ? E_FileNotFound : id == 2 ? n->size : pos);
	case 3:
	case 4:
		return n ? NewDateTime(env, v->self, id == 3 ? n->modified : n->created) : NULL;
	case 20:
		return BoxInt(env, n ? n->logicalBegin : E_FileNotFound);
	}
	return NULL;
}

/* An entry's property by Volume.Property id: its block size, dates, counts and blocks. */
static long long EntryNumber(Node *n, int id)
{
	int files = 0, folders = 0;
	switch (id)
	{
	case 5:
		return BLOCK;
	case 7:
		return n->modified;
	case 8:
		return n->created;
	case 12:
	case 13:
		Count(n, &files, &folders);
		return id == 12 ? files : folders;
	case 16:
		return Blocks(n, 0, 0);
	}
	return 0;
}

JNI_SHEET(jobject, GetVolumeObjectPropertyFromPathNative)(JNIEnv *env, jobject self, jint handle, jint id, jstring path, jint param)
{
	Volume *v = VolumeOf(handle);
	return EntryObject(env, v, FindPath(env, v, path), 0, id);
}

JNI_SHEET(jstring, GetVolumePropertyStringFromPathNative)(JNIEnv *env, jobject self, jint handle, jint id, jstring path)
{
	Node *n = FindPath(env, VolumeOf(handle), path);
	return NewStr(env, n && id == 4 ? n->name : "");
}

JNI_SHEET(jlong, GetVolumePropertyLongFromPathNative)(JNIEnv *env, jobject self, jint handle, jint id, jstring path)
{
	VOLUME_OR_FAIL(handle);
	Node *n = FindPath(env, v, path);
	return n ? EntryNumber(n, id) : E_FileNotFound;
}

JNI_SHEET(jint, GetVolumePropertyIntFromPathNative)(JNIEnv *env, jobject self, jint handle, jint id, jstring path)
{
	return (jint)Java_com_syrafen_as_1storage_1java_PropertySheet_GetVolumePropertyLongFromPathNative(env, self, handle, id, path);
}

/* RTFile: files opened on a volume */

static struct OpenFile *FileOf(int handle)
{
	for (int i = 0; i < numFiles; i++)
		if (files[i].handle == handle && handle > 0)
			return &files[i];
	return NULL;
}

JNI_FILE(jint, OpenFileNative)(JNIEnv *env, jobject self, jint handle, jstring path, jint mode)
{
	VOLUME_OR_FAIL(handle);
	char *p = JStr(env, path), *leaf;
	Node *n = Find(v, p), *parent;
	int r = mode != 1 && mode != 2 ? E_InvalidParameter : 0;
	if (!r && !n && mode == 1)
		r = E_FileNotFound;
	else if (!r && !n && !(r = Locate(v, p, &parent, &leaf)))
		n = AddChild(v, parent, leaf, 0);
	free(p);
	if (!r && (n->isDir || LoadBound(n)))
		r = n->isDir ? E_InvalidFile : E_FileNotFound;
	if (r)
		return r;
	files = realloc(files, (numFiles + 1) * sizeof(struct OpenFile));
	files[numFiles] = (struct OpenFile){ NewHandle(), mode, v, n, mode == 2 ? n->size : 0 };
	CallSetHandle(env, self, files[numFiles].handle, "(I)I");
	return files[numFiles++].handle;
}

JNI_FILE(jint, CloseFileNative)(JNIEnv *env, jobject self, jint handle)
{
	struct OpenFile *f = FileOf(handle);
	if (!f)
		return E_InvalidHandle;
	*f = files[--numFiles];
	return 0;
}

JNI_FILE(jbyteArray, ReadFileNative)(JNIEnv *env, jobject self, jint handle, jint length)
{
	struct OpenFile *f = FileOf(handle);
	if (!f)
		return NULL;
	long long left = f->n->size - f->pos, n = length < left ? length : left;
	n = n > 0 ? n : 0;
	jbyteArray a = (*env)->NewByteArray(env, (jint)n);
	(*env)->SetByteArrayRegion(env, a, 0, (jint)n, (jbyte *)f->n->data + (n ? f->pos : 0));
	f->pos += n;
	return a;
}

JNI_FILE(jint, WriteFileNative)(JNIEnv *env, jobject self, jint handle, jint length, jbyteArray data)
{
	struct OpenFile *f = FileOf(handle);
	if (!f)
		return E_InvalidHandle;
	if (f->mode != 2)
		return E_InvalidAccess;
	if (!data || length < 0 || length > (*env)->GetArrayLength(env, data))
		return E_InvalidParameter;
	Node *n = f->n;
	if (f->pos + length > n->size)
	{
		n->data = realloc(n->data, f->pos + length);
		if (f->pos > n->size)
			memset(n->data + n->size, 0, f->pos - n->size);
		n->size = f->pos + length;
	}
	(*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *)n->data + f->pos);
	f->pos += length;
	free(n->bound);
	n->bound = NULL;
	n->modified = time(NULL);
	Touch(f->v);
	return 0;
}

JNI_FILE(jint, SeekFileNative)(JNIEnv *env, jobject self, jint handle, jlong offset)
{
	struct OpenFile *f = FileOf(handle);
	if (!f)
		return E_InvalidHandle;
	if (offset < 0)
		return E_InvalidParameter;
	f->pos = offset;
	return 0;
}

JNI_SHEET(jobject, GetFileObjectPropertyNative)(JNIEnv *env, jobject self, jint handle, jint id, jint param)
{
	struct OpenFile *f = FileOf(handle);
	return EntryObject(env, f ? f->v : NULL, f ? f->n : NULL, f ? f->pos : 0, id);
}
