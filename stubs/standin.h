/*
 * STAND-IN for the storage SDK's native library (libAS_Storage_Java) and the drives it drives.
 * Nothing is burned: each drive holds one rewritable disc in memory for the life of the process.
 * Shared declarations of the stand-in's C files.
 */
#ifndef STANDIN_H
#define STANDIN_H

#include <jni.h>
#include <time.h>

#define BASE (-97000)
enum
{
	E_NotInitialized = BASE + 14, E_InvalidAccess = BASE + 17,
	E_InvalidFile = BASE + 30, E_InvalidIndex = BASE + 32, E_InvalidMediaType = BASE + 34,
	E_InvalidOperation = BASE + 37, E_InvalidParameter = BASE + 38, E_InvalidHandle = BASE + 44,
	E_DeviceNotReady = BASE + 61, E_MediaFull = BASE + 63, E_DeviceInUse = BASE + 65,
	E_FileExists = BASE + 80, E_FileNotFound = BASE + 81, E_FolderExists = BASE + 82,
	E_FolderNotFound = BASE + 83, E_FileOpenFailed = BASE + 84,
	E_UserCancelled = BASE + 120, E_StreamCallbackError = BASE + 121,
	E_DataMiscompare = BASE + 140
};

#define BLOCK 2048
#define AUDIO_BLOCK 2352
#define SYSTEM_BLOCKS 18
#define DISC_BLOCKS 360000
#define PKG "com/syrafen/as_storage_java/"

/* Values kept by id: settings, CD-Text, format properties. */
typedef struct
{
	int id;
	long long num;
	char *str;
	unsigned char *bytes;
	int len;
} Prop;
typedef struct
{
	Prop *v;
	int n;
} Props;

typedef struct Node
{
	char *name;
	int isDir;
	unsigned char *data;
	long long size;
	char *bound;			/* disk file read when the volume is written */
	int logicalBegin;
	time_t created, modified;
	struct Node *parent, *child, *next;
} Node;

typedef struct
{
	short *pcm;				/* 44.1 kHz 16-bit stereo, interleaved */
	long long frames;
	int pregap;
	int indices[2], numIndices;
	char isrc[13];
} AudioTrack;

typedef struct
{
	int session, start, length, pregap, isAudio;
	AudioTrack audio;
	Props props;			/* CD-Text and ISRC */
} Track;

typedef struct
{
	Node *root;				/* NULL when the session holds no data track */
	char *name;
	int fs, formatType;
	time_t created, modified;
} Session;

typedef struct
{
	Session *sessions;
	int numSessions;
	Track *tracks;
	int numTracks;
	int final;
	Props props;			/* settable media properties */
} Disc;

typedef struct
{
	char *path;
	int kind, number, trayOpen, locked;
	char *owner;
	Disc disc;
} Drive;

typedef struct
{
	int handle;
	Drive *drive;
	jobject self;
	Node *root;
	char *name;
	int fs, formatType, mounted, dirty;
	time_t created, modified;
	Drive **targets;
	int numTargets;
	AudioTrack *audio;
	int numAudio;
	Props props;			/* format properties */
	char *bootPath;
	int bootType;
} Volume;

/* common.c */
int NewHandle(void);
void *Xalloc(size_t size);
char *Dup(const char *s);
char *JStr(JNIEnv *env, jstring s);
jobject BoxInt(JNIEnv *env, int v);
jobject BoxLong(JNIEnv *env, long long v);
jobject BoxByte(JNIEnv *env, signed char v);
jstring NewStr(JNIEnv *env, const char *s);
int IsA(JNIEnv *env, jobject o, const char *cls);
long long Unbox(JNIEnv *env, jobject o);
Prop *PropFind(Props *ps, int id, int create);
int PropStore(JNIEnv *env, Props *ps, int id, jobject value);
void PropsCopy(Props *to, const Props *from);
void CallSetHandle(JNIEnv *env, jobject obj, int handle, const char *sig);
int CallStatic(JNIEnv *env, const char *cls, const char *name, const char *sig, ...);
int VolumeProgress(JNIEnv *env, int type, long long cur, long long total);
jobject NewDateTime(JNIEnv *env, jobject volume, time_t t);

/* device.c */
Drive *DriveOf(int handle);
int UsedBlocks(const Disc *d);
int FreeBlocks(const Disc *d);
void DeviceEvent(JNIEnv *env, int code);

/* volume.c */
Volume *VolumeOf(int handle);
Volume *NewVolume(JNIEnv *env, jobject self, Drive *drive);
Node *NewNode(const char *name, int isDir);
Node *CopyTree(const Node *n);
int SameTree(const Node *a, const Node *b);
void CopyAudio(AudioTrack *to, const AudioTrack *from);
void LoadSession(Volume *v, const Disc *d, int s);
int PullStream(JNIEnv *env, long long size, jobject userData, unsigned char **out);
int ReadDisk(const char *path, unsigned char **data, long long *size);

#endif
