/*
 * STAND-IN for the storage SDK's native library: what every part shares (handles, kept values,
 * boxing, the callbacks into the Java files' static methods) and the SDK settings.
 * The real SDK and its drives can't be had here; see standin.h.
 */
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include "standin.h"
#include "com_syrafen_as_storage_java_PropertySheet.h"

static int handleCounter = 0;
static Props sdkSettings;

int NewHandle(void)
{
	return ++handleCounter;
}

void *Xalloc(size_t size)
{
	void *p = calloc(1, size ? size : 1);
	if (!p)
		abort();
	return p;
}

char *Dup(const char *s)
{
	return s ? strcpy(Xalloc(strlen(s) + 1), s) : NULL;
}

char *JStr(JNIEnv *env, jstring s)
{
	if (!s)
		return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = Dup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static jobject Box(JNIEnv *env, const char *cls, const char *sig, jvalue v)
{
	jclass c = (*env)->FindClass(env, cls);
	return (*env)->CallStaticObjectMethodA(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", sig), &v);
}

jobject BoxInt(JNIEnv *env, int v)
{
	return Box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){ .i = v });
}

jobject BoxLong(JNIEnv *env, long long v)
{
	return Box(env, "java/lang/Long", "(J)Ljava/lang/Long;", (jvalue){ .j = v });
}

jobject BoxByte(JNIEnv *env, signed char v)
{
	return Box(env, "java/lang/Byte", "(B)Ljava/lang/Byte;", (jvalue){ .b = v });
}

jstring NewStr(JNIEnv *env, const char *s)
{
	return (*env)->NewStringUTF(env, s ? s : "");
}

int IsA(JNIEnv *env, jobject o, const char *cls)
{
	return o && (*env)->IsInstanceOf(env, o, (*env)->FindClass(env, cls));
}

long long Unbox(JNIEnv *env, jobject o)
{
	jclass c = (*env)->FindClass(env, "java/lang/Number");
	return (*env)->CallLongMethod(env, o, (*env)->GetMethodID(env, c, "longValue", "()J"));
}

Prop *PropFind(Props *ps, int id, int create)
{
	for (int i = 0; i < ps->n; i++)
		if (ps->v[i].id == id)
			return &ps->v[i];
	if (!create)
		return NULL;
	ps->v = realloc(ps->v, (ps->n + 1) * sizeof(Prop));
	memset(&ps->v[ps->n], 0, sizeof(Prop));
	ps->v[ps->n].id = id;
	return &ps->v[ps->n++];
}

/* Keeps a String, a byte[] or a Number under its id. */
int PropStore(JNIEnv *env, Props *ps, int id, jobject value)
{
	if (!IsA(env, value, "java/lang/String") && !IsA(env, value, "[B") && !IsA(env, value, "java/lang/Number"))
		return E_InvalidParameter;
	Prop *p = PropFind(ps, id, 1);
	free(p->str);
	free(p->bytes);
	p->str = NULL;
	p->bytes = NULL;
	p->len = 0;
	if (IsA(env, value, "java/lang/String"))
		p->str = JStr(env, value);
	else if (IsA(env, value, "[B"))
	{
		p->len = (*env)->GetArrayLength(env, value);
		p->bytes = Xalloc(p->len);
		(*env)->GetByteArrayRegion(env, value, 0, p->len, (jbyte *)p->bytes);
	}
	else
		p->num = Unbox(env, value);
	return 0;
}

void PropsCopy(Props *to, const Props *from)
{
	to->n = from->n;
	to->v = Xalloc(from->n * sizeof(Prop));
	for (int i = 0; i < from->n; i++)
	{
		to->v[i] = from->v[i];
		to->v[i].str = Dup(from->v[i].str);
		to->v[i].bytes = from->v[i].bytes ? memcpy(Xalloc(from->v[i].len), from->v[i].bytes, from->v[i].len) : NULL;
	}
}

/* Hands a new handle to the Java object through its own private SetHandle(int). */
void CallSetHandle(JNIEnv *env, jobject obj, int handle, const char *sig)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "SetHandle", sig);
	if (sig[3] == 'V')
		(*env)->CallVoidMethod(env, obj, m, handle);
	else
		(*env)->CallIntMethod(env, obj, m, handle);
}

/* Calls one of the Java files' private static int callbacks; a thrown exception counts as -1. */
int CallStatic(JNIEnv *env, const char *cls, const char *name, const char *sig, ...)
{
	if ((*env)->ExceptionCheck(env))
		return -1;
	va_list args;
	va_start(args, sig);
	jclass c = (*env)->FindClass(env, cls);
	int r = (*env)->CallStaticIntMethodV(env, c, (*env)->GetStaticMethodID(env, c, name, sig), args);
	va_end(args);
	return (*env)->ExceptionCheck(env) ? -1 : r;
}

/* Detailed (type, sectors, percent) and brief (percent) volume progress; -1 when the listener stops. */
int VolumeProgress(JNIEnv *env, int type, long long cur, long long total)
{
	int percent = total > 0 ? (int)(cur * 100 / total) : 100;
	if (CallStatic(env, PKG "Volume", "SetProgressDetailedInfo", "(IIIIII)I", type, 0, (int)cur, (int)total, percent, type) == -1)
		return -1;
	return CallStatic(env, PKG "Volume", "SetProgressInfo", "(I)I", percent) == -1 ? -1 : 0;
}

/* A Volume.DateTime of the given volume, filled through its own Fill. */
jobject NewDateTime(JNIEnv *env, jobject volume, time_t t)
{
	struct tm tm;
	gmtime_r(&t, &tm);
	jclass c = (*env)->FindClass(env, PKG "Volume$DateTime");
	jobject dt = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(L" PKG "Volume;)V"), volume);
	(*env)->CallVoidMethod(env, dt, (*env)->GetMethodID(env, c, "Fill", "(SBBBBBB)V"), (jshort)(tm.tm_year + 1900),
			(jbyte)(tm.tm_mon + 1), (jbyte)tm.tm_mday, (jbyte)tm.tm_hour, (jbyte)tm.tm_min, (jbyte)tm.tm_sec, (jbyte)0);
	return dt;
}

/* SDK settings: 1 and 2 are paths (String), 3 and 4 Long, 5 the driver (Integer). */
JNIEXPORT jobject JNICALL Java_com_syrafen_as_1storage_1java_PropertySheet_GetSDKObjectPropertyNative(JNIEnv *env, jobject self, jint id)
{
	Prop *p = PropFind(&sdkSettings, id, 0);
	if (id == 1 || id == 2)
		return NewStr(env, p ? p->str : "");
	if (id == 3 || id == 4)
		return BoxLong(env, p ? p->num : 0);
	if (id == 5)
		return BoxInt(env, p ? (int)p->num : 0);
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_syrafen_as_1storage_1java_PropertySheet_SetSDKObjectPropertyNative(JNIEnv *env, jobject self, jint id, jobject value, jint param)
{
	if (id < 1 || id > 5 || (id <= 2) != IsA(env, value, "java/lang/String"))
		return E_InvalidParameter;
	return PropStore(env, &sdkSettings, id, value);
}
