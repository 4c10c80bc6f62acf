/*
 * STAND-IN for the storage SDK's native library: format volumes (a volume to this stand-in, with
 * kept format properties) and their audio tracks, held as 44.1 kHz 16-bit stereo samples.
 * MP3 is decoded by Debian's libmpg123 and encoded by Debian's libmp3lame; WAV and raw PCM here.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <mpg123.h>
#include <lame/lame.h>
#include "standin.h"
#include "com_syrafen_as_storage_java_Format.h"
#include "com_syrafen_as_storage_java_Audio.h"
#include "com_syrafen_as_storage_java_PropertySheet.h"
#include "com_syrafen_as_storage_java_Volume.h"

#define JNI_FORMAT(name) JNIEXPORT jint JNICALL Java_com_syrafen_as_1storage_1java_Format_##name
#define JNI_AUDIO(name) JNIEXPORT jint JNICALL Java_com_syrafen_as_1storage_1java_Audio_Format_1##name
#define JNI_SHEET(type, name) JNIEXPORT type JNICALL Java_com_syrafen_as_1storage_1java_PropertySheet_##name
#define VOLUME_OR_FAIL(h) Volume *v = VolumeOf(h); if (!v) return E_InvalidHandle

enum { File_AutoDetect, File_PCM, File_WAV, File_MP3 };
enum { Progress_Mount = 2 };

JNI_FORMAT(OpenFormatNative)(JNIEnv *env, jobject self, jint device, jobject options)
{
	Drive *d = DriveOf(device);
	if (!d)
		return E_InvalidHandle;
	if (VolumeProgress(env, Progress_Mount, 1, 1))
		return E_UserCancelled;
	Volume *v = NewVolume(env, self, d);
	if (d->disc.numSessions && !d->trayOpen)
		LoadSession(v, &d->disc, d->disc.numSessions - 1);
	return 0;
}

JNI_FORMAT(CloseFormatNative)(JNIEnv *env, jobject self, jint handle)
{
	return Java_com_syrafen_as_1storage_1java_Volume_CloseVolumeNative(env, self, handle);
}

JNI_FORMAT(CreateFormatNative)(JNIEnv *env, jobject self, jint handle, jint source, jint type, jstring trackPath, jint conflict, jobject options)
{
	Volume *src = VolumeOf(source), *v = VolumeOf(handle);
	if ((source && !src) || (handle && !v))
		return E_InvalidHandle;
	Node *root = src ? CopyTree(src->root) : NewNode("", 1);
	int numAudio = src ? src->numAudio : 0;
	AudioTrack *audio = Xalloc(numAudio * sizeof(AudioTrack));
	for (int i = 0; i < numAudio; i++)
		CopyAudio(&audio[i], &src->audio[i]);
	char *name = Dup(src ? src->name : "");
	int fs = src ? src->fs : 0;
	if (!v)
		v = NewVolume(env, self, NULL);
	v->root = root;
	v->audio = audio;
	v->numAudio = numAudio;
	free(v->name);
	v->name = name;
	v->fs = fs;
	v->formatType = type;
	v->mounted = 0;
	v->dirty = 1;
	v->created = v->modified = time(NULL);
	return 0;
}

/* Format properties: the byte-array ones, the String ones, and the Integer ones (all others). */
static int ByteFormatProp(int id)
{
	return id == 3 || id == 0x102 || id == 0x501 || id == 0x502 || id == 0x708 || id == 0xA01 || id == 0x1001;
}

static int StringFormatProp(int id)
{
	return id == 1 || id == 0x701 || id == 0x70A || (id >= 0x901 && id <= 0x907 && id != 0x906)
			|| (id >= 0xA05 && id <= 0xA0B && id != 0xA08);
}

JNI_SHEET(jobject, GetFormatObjectPropertyNative)(JNIEnv *env, jobject self, jint handle, jint id, jint length)
{
	Volume *v = VolumeOf(handle);
	Prop *p = v ? PropFind(&v->props, id, 0) : NULL;
	if (StringFormatProp(id))
		return NewStr(env, p ? p->str : "");
	if (!ByteFormatProp(id))
		return BoxInt(env, v ? (p ? (int)p->num : 0) : E_InvalidHandle);
	int size = p && p->len > length ? p->len : length;
	jbyteArray a = (*env)->NewByteArray(env, size);
	if (p && p->len)
		(*env)->SetByteArrayRegion(env, a, 0, p->len, (jbyte *)p->bytes);
	return a;
}

JNI_SHEET(jint, SetFormatObjectPropertyNative)(JNIEnv *env, jobject self, jint handle, jint id, jobject value, jint param)
{
	VOLUME_OR_FAIL(handle);
	if (ByteFormatProp(id) || StringFormatProp(id) != IsA(env, value, "java/lang/String"))
		return E_InvalidParameter;
	return PropStore(env, &v->props, id, value);
}

/* The value arrives as a Java serialization stream; it is read back (a Byte, Byte[] or byte[]) and its bytes kept. */
JNI_SHEET(jint, SetFormatByteArrayPropertyNative)(JNIEnv *env, jobject self, jint handle, jint id, jbyteArray stream, jint length)
{
	VOLUME_OR_FAIL(handle);
	if (!ByteFormatProp(id) || !stream)
		return E_InvalidParameter;
	jclass in = (*env)->FindClass(env, "java/io/ByteArrayInputStream");
	jobject bytes = (*env)->NewObject(env, in, (*env)->GetMethodID(env, in, "<init>", "([BII)V"), stream, 0, length);
	jclass objects = (*env)->FindClass(env, "java/io/ObjectInputStream");
	jobject reader = bytes ? (*env)->NewObject(env, objects, (*env)->GetMethodID(env, objects, "<init>", "(Ljava/io/InputStream;)V"), bytes) : NULL;
	jobject value = reader ? (*env)->CallObjectMethod(env, reader, (*env)->GetMethodID(env, objects, "readObject", "()Ljava/lang/Object;")) : NULL;
	if ((*env)->ExceptionCheck(env))
	{
		(*env)->ExceptionClear(env);
		return E_InvalidParameter;
	}
	if (IsA(env, value, "java/lang/Byte"))
	{
		jbyteArray one = (*env)->NewByteArray(env, 1);
		jbyte b = (jbyte)Unbox(env, value);
		(*env)->SetByteArrayRegion(env, one, 0, 1, &b);
		value = one;
	}
	else if (IsA(env, value, "[Ljava/lang/Byte;"))
	{
		int n = (*env)->GetArrayLength(env, value);
		jbyteArray plain = (*env)->NewByteArray(env, n);
		for (int i = 0; i < n; i++)
		{
			jobject e = (*env)->GetObjectArrayElement(env, value, i);
			jbyte b = e ? (jbyte)Unbox(env, e) : 0;
			(*env)->SetByteArrayRegion(env, plain, i, 1, &b);
			(*env)->DeleteLocalRef(env, e);
		}
		value = plain;
	}
	return IsA(env, value, "[B") ? PropStore(env, &v->props, id, value) : E_InvalidParameter;
}

/* Audio */

static int Le16(const unsigned char *p)
{
	return p[0] | p[1] << 8;
}

static long Le32(const unsigned char *p)
{
	return p[0] | p[1] << 8 | p[2] << 16 | (long)p[3] << 24;
}

static int SetPcm(AudioTrack *t, const unsigned char *data, long long bytes)
{
	if (bytes < 4)
		return E_InvalidFile;
	t->frames = bytes / 4;
	t->pcm = Xalloc(t->frames * 4);
	for (long long i = 0; i < t->frames * 2; i++)
		t->pcm[i] = (short)Le16(data + 2 * i);
	return 0;
}

static int DecodeWav(AudioTrack *t, const unsigned char *data, long long size)
{
	int pcm = 0;
	for (long long at = 12; at + 8 <= size; at += 8 + ((Le32(data + at + 4) + 1) & ~1L))
	{
		long len = Le32(data + at + 4);
		if (!memcmp(data + at, "fmt ", 4) && len >= 16)
			pcm = Le16(data + at + 8) == 1 && Le16(data + at + 10) == 2 && Le32(data + at + 12) == 44100 && Le16(data + at + 22) == 16;
		if (!memcmp(data + at, "data", 4))
			return pcm ? SetPcm(t, data + at + 8, len < size - at - 8 ? len : size - at - 8) : E_InvalidFile;
	}
	return E_InvalidFile;
}

static int DecodeMp3(AudioTrack *t, const unsigned char *data, long long size)
{
	mpg123_init();
	mpg123_handle *mh = mpg123_new(NULL, NULL);
	unsigned char out[65536], *pcm = NULL;
	long long total = 0;
	size_t done;
	int r = mh ? MPG123_OK : MPG123_ERR;
	if (mh)
	{
		mpg123_param(mh, MPG123_ADD_FLAGS, MPG123_QUIET, 0);
		mpg123_format_none(mh);
		mpg123_format(mh, 44100, MPG123_STEREO, MPG123_ENC_SIGNED_16);
		mpg123_open_feed(mh);
		mpg123_feed(mh, data, size);
	}
	while (r == MPG123_OK || r == MPG123_NEW_FORMAT)
	{
		r = mpg123_read(mh, out, sizeof out, &done);
		pcm = realloc(pcm, total + done + 1);
		memcpy(pcm + total, out, done);
		total += done;
	}
	if (mh)
		mpg123_delete(mh);
	r = total >= 4 ? SetPcm(t, pcm, total) : E_InvalidFile;
	free(pcm);
	return r;
}

static int Decode(AudioTrack *t, const unsigned char *data, long long size, int type)
{
	int wav = size >= 12 && !memcmp(data, "RIFF", 4) && !memcmp(data + 8, "WAVE", 4);
	memset(t, 0, sizeof(AudioTrack));
	if (type == File_AutoDetect)
		type = wav ? File_WAV : File_MP3;
	switch (type)
	{
	case File_PCM:
		return SetPcm(t, data, size);
	case File_WAV:
		return wav ? DecodeWav(t, data, size) : E_InvalidFile;
	case File_MP3:
		return DecodeMp3(t, data, size);
	}
	return E_InvalidParameter;
}

static int AddTrack(Volume *v, unsigned char *data, long long size, int type)
{
	AudioTrack t;
	int r = Decode(&t, data, size, type);
	free(data);
	if (r)
		return r;
	v->audio = realloc(v->audio, (v->numAudio + 1) * sizeof(AudioTrack));
	v->audio[v->numAudio++] = t;
	v->dirty = 1;
	return 0;
}

JNI_AUDIO(AddAudioTrackFromFileNative)(JNIEnv *env, jobject self, jint handle, jstring fileName, jint type)
{
	VOLUME_OR_FAIL(handle);
	char *name = JStr(env, fileName);
	unsigned char *data;
	long long size;
	int r = ReadDisk(name, &data, &size);
	free(name);
	return r ? r : AddTrack(v, data, size, type);
}

JNI_AUDIO(AddAudioTrackFromStreamNative)(JNIEnv *env, jobject self, jint handle, jlong length, jobject userObject, jint type)
{
	VOLUME_OR_FAIL(handle);
	unsigned char *data;
	int r = length < 0 ? E_InvalidParameter : PullStream(env, length, userObject, &data);
	return r ? r : AddTrack(v, data, length, type);
}

JNI_AUDIO(SetAudioTrackPropertyNative)(JNIEnv *env, jobject self, jint handle, jint property, jint index, jint sizeBytes, jobject data)
{
	VOLUME_OR_FAIL(handle);
	if (index < 1 || index > v->numAudio)
		return E_InvalidIndex;
	AudioTrack *t = &v->audio[index - 1];
	if (property == 0 && IsA(env, data, "java/lang/Number") && Unbox(env, data) >= 0)
		t->pregap = (int)Unbox(env, data);
	else if (property == 1 && IsA(env, data, "[I") && (*env)->GetArrayLength(env, data) <= 2)
	{
		t->numIndices = (*env)->GetArrayLength(env, data);
		(*env)->GetIntArrayRegion(env, data, 0, t->numIndices, t->indices);
	}
	else if (property == 2 && IsA(env, data, "java/lang/String") && (*env)->GetStringUTFLength(env, data) == 12)
		(*env)->GetStringUTFRegion(env, data, 0, 12, t->isrc);
	else
		return E_InvalidParameter;
	v->dirty = 1;
	return 0;
}

JNI_AUDIO(AddAudioTrackEffectNative)(JNIEnv *env, jobject self, jint handle, jint index, jint effect, jint sizeSamples, jobjectArray data)
{
	VOLUME_OR_FAIL(handle);
	if (index < 1 || index > v->numAudio)
		return E_InvalidIndex;
	AudioTrack *t = &v->audio[index - 1];
	long long n = sizeSamples < t->frames ? sizeSamples : t->frames, first = effect == 1 ? t->frames - n : 0, peak = 0;
	if (sizeSamples < 0 || effect < 0 || effect > 2)
		return E_InvalidParameter;
	for (long long i = 0; effect == 2 && i < n * 2; i++)
		peak = abs(t->pcm[i]) > peak ? abs(t->pcm[i]) : peak;
	for (long long i = 0; i < n * 2; i++)
	{
		short *s = &t->pcm[first * 2 + i];
		long long k = i / 2;
		if (effect == 0)
			*s = (short)(*s * k / n);
		else if (effect == 1)
			*s = (short)(*s * (n - 1 - k) / n);
		else if (peak)
			*s = (short)((*s * 32767LL + (*s < 0 ? -peak / 2 : peak / 2)) / peak);
	}
	v->dirty = 1;
	return 0;
}

static char *TagField(JNIEnv *env, jobject tags, const char *field)
{
	if (!tags)
		return Dup("");
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, tags), field, "Ljava/lang/String;");
	char *s = JStr(env, (*env)->GetObjectField(env, tags, f));
	return s ? s : Dup("");
}

static void Put32(FILE *f, long v)
{
	unsigned char b[4] = { v, v >> 8, v >> 16, v >> 24 };
	fwrite(b, 1, 4, f);
}

static void PutPcm(FILE *f, const short *pcm, long long samples)
{
	for (long long i = 0; i < samples; i++)
	{
		unsigned char b[2] = { pcm[i] & 0xFF, (pcm[i] >> 8) & 0xFF };
		fwrite(b, 1, 2, f);
	}
}

static const char *infoIds[] = { "INAM", "IART", "IPRD", "ICRD", "IGNR", "ICMT", "ITRK" };

static void WriteWav(FILE *f, const AudioTrack *t, char **tags)
{
	long info = 4, bytes = (long)(t->frames * 4);
	for (int i = 0; i < 7; i++)
		info += *tags[i] ? 8 + ((strlen(tags[i]) + 2) & ~1UL) : 0;
	fwrite("RIFF", 1, 4, f);
	Put32(f, 4 + 24 + 8 + bytes + (info > 4 ? 8 + info : 0));
	fwrite("WAVEfmt ", 1, 8, f);
	unsigned char fmt[20] = { 16, 0, 0, 0, 1, 0, 2, 0, 0x44, 0xAC, 0, 0, 0x10, 0xB1, 2, 0, 4, 0, 16, 0 };
	fwrite(fmt, 1, 20, f);
	if (info > 4)
	{
		fwrite("LIST", 1, 4, f);
		Put32(f, info);
		fwrite("INFO", 1, 4, f);
		for (int i = 0; i < 7; i++)
			if (*tags[i])
			{
				long len = strlen(tags[i]) + 1;
				fwrite(infoIds[i], 1, 4, f);
				Put32(f, len);
				fwrite(tags[i], 1, len + (len & 1), f);
			}
	}
	fwrite("data", 1, 4, f);
	Put32(f, bytes);
	PutPcm(f, t->pcm, t->frames * 2);
}

static int WriteMp3(JNIEnv *env, FILE *f, const AudioTrack *t, char **tags)
{
	lame_global_flags *gf = lame_init();
	lame_set_in_samplerate(gf, 44100);
	lame_set_num_channels(gf, 2);
	lame_set_quality(gf, 5);
	id3tag_init(gf);
	id3tag_add_v2(gf);
	id3tag_set_title(gf, tags[0]);
	id3tag_set_artist(gf, tags[1]);
	id3tag_set_album(gf, tags[2]);
	id3tag_set_year(gf, tags[3]);
	if (*tags[4])
		id3tag_set_genre(gf, tags[4]);
	id3tag_set_comment(gf, tags[5]);
	if (*tags[6])
		id3tag_set_track(gf, tags[6]);
	if (lame_init_params(gf) < 0)
	{
		lame_close(gf);
		return E_InvalidParameter;
	}
	int chunk = 44100, size = chunk * 5 / 4 + 7200, r = 0;
	unsigned char *out = Xalloc(size);
	for (long long at = 0; at < t->frames && !r; at += chunk)
	{
		int frames = t->frames - at < chunk ? (int)(t->frames - at) : chunk;
		int n = lame_encode_buffer_interleaved(gf, t->pcm + at * 2, frames, out, size);
		fwrite(out, 1, n > 0 ? n : 0, f);
		if (CallStatic(env, PKG "Volume", "SetProgressInfo", "(I)I", (int)((at + frames) * 99 / t->frames)) == -1)
			r = E_UserCancelled;
	}
	fwrite(out, 1, lame_encode_flush(gf, out, size), f);
	free(out);
	lame_close(gf);
	return r;
}

static int EndsWith(const char *s, const char *end)
{
	size_t a = strlen(s), b = strlen(end);
	return a >= b && !strcasecmp(s + a - b, end);
}

JNI_AUDIO(ExtractAudioTrackToFileNative)(JNIEnv *env, jobject self, jint handle, jint number, jstring destination,
		jint reserved, jint reserved2, jint flags, jobject tagsObject, jobject settings, jobject userObject)
{
	VOLUME_OR_FAIL(handle);
	if (number < 1 || number > v->numAudio)
		return E_InvalidIndex;
	char *dest = JStr(env, destination);
	if (!dest)
		return E_InvalidParameter;
	int type = EndsWith(dest, ".wav") ? File_WAV : EndsWith(dest, ".mp3") ? File_MP3 : File_PCM, r = 0;
	jobject kind = NULL;
	if (settings)
		kind = (*env)->GetObjectField(env, settings, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, settings), "destFileType", "L" PKG "Audio$FileType;"));
	int chosen = kind ? (*env)->CallIntMethod(env, kind, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, kind), "value", "()I")) : 0;
	type = chosen ? chosen : type;
	const char *fields[7] = { "Title", "Artist", "Album", "Year", "Genre", "Comment", "Track" };
	char *tags[7];
	for (int i = 0; i < 7; i++)
		tags[i] = TagField(env, tagsObject, fields[i]);
	FILE *f = fopen(dest, "wb");
	if (!f)
		r = E_FileOpenFailed;
	else if (CallStatic(env, PKG "Volume", "SetProgressInfo", "(I)I", 0) == -1)
		r = E_UserCancelled;
	else if (type == File_WAV)
		WriteWav(f, &v->audio[number - 1], tags);
	else if (type == File_MP3)
		r = WriteMp3(env, f, &v->audio[number - 1], tags);
	else
		PutPcm(f, v->audio[number - 1].pcm, v->audio[number - 1].frames * 2);
	if (f)
		fclose(f);
	if (!r && CallStatic(env, PKG "Volume", "SetProgressInfo", "(I)I", 100) == -1)
		r = E_UserCancelled;
	if (r && f)
		remove(dest);
	for (int i = 0; i < 7; i++)
		free(tags[i]);
	free(dest);
	return r;
}
