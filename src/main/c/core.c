/*
 * libIAParentAppAndroid's shared parts: the store, the mapping between models and rows, events back
 * to Java and the app settings.
 */
#include "core.h"

#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_once_t s_once = PTHREAD_ONCE_INIT;
static pthread_mutex_t s_lock;
static sqlite3 *s_db;
static char *s_dbPath;
static jclass s_dataManager;
static jmethodID s_dispatchEventsCallback;

static void init_lock(void)
{
	pthread_mutexattr_t attr;
	pthread_mutexattr_init(&attr);
	pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&s_lock, &attr);
	pthread_mutexattr_destroy(&attr);
}

/* Clears a pending Java exception; true if there was one. */
static int failed(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionClear(env);
	return 1;
}

static char *utf8(JNIEnv *env, jstring s)
{
	const char *chars;
	char *copy;
	if (!s)
		return NULL;
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

/* The path that PlatformInterface_JNI.getOrCreateDatabase() gives (it copies the bundled store on
 * the first run), or NULL when the app has no context yet. */
static char *database_path(JNIEnv *env)
{
	jclass cls = (*env)->FindClass(env, PKG "jni/PlatformInterface_JNI");
	jstring path;
	char *result;
	if (failed(env))
		return NULL;
	path = (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "getOrCreateDatabase", "()Ljava/lang/String;"));
	if (failed(env))
		return NULL;
	result = utf8(env, path);
	if (result && !result[0])
	{
		free(result);
		result = NULL;
	}
	return result;
}

sqlite3 *store_lock(JNIEnv *env)
{
	char *path;
	pthread_once(&s_once, init_lock);
	pthread_mutex_lock(&s_lock);
	path = database_path(env);
	// Each app (and each test's app) has its own files folder: follow the path the app names.
	if (path && (!s_dbPath || strcmp(path, s_dbPath) != 0))
	{
		sqlite3_close(s_db);
		free(s_dbPath);
		s_dbPath = path;
		path = NULL;
		if (sqlite3_open_v2(s_dbPath, &s_db, SQLITE_OPEN_READWRITE, NULL) != SQLITE_OK)
		{
			fprintf(stderr, "IAParentAppAndroid: cannot open %s: %s\n", s_dbPath, sqlite3_errmsg(s_db));
			sqlite3_close(s_db);
			s_db = NULL;
			free(s_dbPath);
			s_dbPath = NULL;
		}
	}
	free(path);
	return s_db;
}

void store_unlock(void)
{
	pthread_mutex_unlock(&s_lock);
}

static void bind_string(JNIEnv *env, sqlite3_stmt *st, int param, jstring s)
{
	const jchar *chars;
	if (!s)
	{
		sqlite3_bind_null(st, param);
		return;
	}
	chars = (*env)->GetStringChars(env, s, NULL);
	sqlite3_bind_text16(st, param, chars, (*env)->GetStringLength(env, s) * 2, SQLITE_TRANSIENT);
	(*env)->ReleaseStringChars(env, s, chars);
}

static sqlite3_stmt *vquery(JNIEnv *env, const char *sql, const char *fmt, va_list args)
{
	sqlite3_stmt *st = NULL;
	int param;
	if (!s_db)
		return NULL;
	if (sqlite3_prepare_v2(s_db, sql, -1, &st, NULL) != SQLITE_OK)
	{
		fprintf(stderr, "IAParentAppAndroid: %s in: %s\n", sqlite3_errmsg(s_db), sql);
		return NULL;
	}
	for (param = 1; *fmt; fmt++, param++)
	{
		switch (*fmt)
		{
			case 's': bind_string(env, st, param, va_arg(args, jstring)); break;
			case 'c': sqlite3_bind_text(st, param, va_arg(args, const char *), -1, SQLITE_TRANSIENT); break;
			case 'i': sqlite3_bind_int(st, param, va_arg(args, int)); break;
			case 'j': sqlite3_bind_int64(st, param, va_arg(args, jlong)); break;
		}
	}
	return st;
}

sqlite3_stmt *query(JNIEnv *env, const char *sql, const char *fmt, ...)
{
	sqlite3_stmt *st;
	va_list args;
	va_start(args, fmt);
	st = vquery(env, sql, fmt, args);
	va_end(args);
	return st;
}

int exec(JNIEnv *env, const char *sql, const char *fmt, ...)
{
	sqlite3_stmt *st;
	int changes = 0;
	va_list args;
	va_start(args, fmt);
	st = vquery(env, sql, fmt, args);
	va_end(args);
	if (st && sqlite3_step(st) == SQLITE_DONE)
		changes = sqlite3_changes(s_db);
	sqlite3_finalize(st);
	return changes;
}

int next_row(sqlite3_stmt *st)
{
	return st && sqlite3_step(st) == SQLITE_ROW;
}

/* 1 when the query gives a row. */
int exists(JNIEnv *env, const char *sql, jstring param)
{
	sqlite3_stmt *st;
	int result;
	store_lock(env);
	st = query(env, sql, "s", param);
	result = next_row(st);
	sqlite3_finalize(st);
	store_unlock();
	return result;
}

jstring column_string(JNIEnv *env, sqlite3_stmt *st, int col)
{
	const void *chars;
	if (sqlite3_column_type(st, col) == SQLITE_NULL)
		return NULL;
	chars = sqlite3_column_text16(st, col);
	return (*env)->NewString(env, chars, sqlite3_column_bytes16(st, col) / 2);
}

static const char *field_sig(char type)
{
	switch (type)
	{
		case 'S': return "Ljava/lang/String;";
		case 'Z': return "Z";
		case 'J': return "J";
		default: return "I";
	}
}

void read_fields(JNIEnv *env, jobject obj, sqlite3_stmt *st, int col, const Field *fields, int count)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	int i;
	for (i = 0; i < count; i++, col++)
	{
		jfieldID fid = (*env)->GetFieldID(env, cls, fields[i].name, field_sig(fields[i].type));
		jstring s;
		switch (fields[i].type)
		{
			case 'S':
				s = column_string(env, st, col);
				(*env)->SetObjectField(env, obj, fid, s);
				(*env)->DeleteLocalRef(env, s);
				break;
			case 'Z': (*env)->SetBooleanField(env, obj, fid, sqlite3_column_int(st, col) != 0); break;
			case 'J': (*env)->SetLongField(env, obj, fid, sqlite3_column_int64(st, col)); break;
			default: (*env)->SetIntField(env, obj, fid, sqlite3_column_int(st, col)); break;
		}
	}
	(*env)->DeleteLocalRef(env, cls);
}

void bind_fields(JNIEnv *env, jobject obj, sqlite3_stmt *st, int param, const Field *fields, int count)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	int i;
	for (i = 0; st && i < count; i++, param++)
	{
		jfieldID fid = (*env)->GetFieldID(env, cls, fields[i].name, field_sig(fields[i].type));
		jobject s;
		switch (fields[i].type)
		{
			case 'S':
				s = (*env)->GetObjectField(env, obj, fid);
				bind_string(env, st, param, s);
				(*env)->DeleteLocalRef(env, s);
				break;
			case 'Z': sqlite3_bind_int(st, param, (*env)->GetBooleanField(env, obj, fid)); break;
			case 'J': sqlite3_bind_int64(st, param, (*env)->GetLongField(env, obj, fid)); break;
			default: sqlite3_bind_int(st, param, (*env)->GetIntField(env, obj, fid)); break;
		}
	}
	(*env)->DeleteLocalRef(env, cls);
}

jobject new_object(JNIEnv *env, const char *name)
{
	jclass cls = (*env)->FindClass(env, name);
	jobject obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	(*env)->DeleteLocalRef(env, cls);
	return obj;
}

void set_object(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject value)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	(*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, sig), value);
	(*env)->DeleteLocalRef(env, cls);
}

jobject get_object(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jobject value = (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, sig));
	(*env)->DeleteLocalRef(env, cls);
	return value;
}

jobject enum_at(JNIEnv *env, const char *name, int ordinal)
{
	char sig[256];
	jclass cls = (*env)->FindClass(env, name);
	jobjectArray values;
	jobject value = NULL;
	snprintf(sig, sizeof(sig), "()[L%s;", name);
	values = (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "values", sig));
	if (ordinal >= 0 && ordinal < (*env)->GetArrayLength(env, values))
		value = (*env)->GetObjectArrayElement(env, values, ordinal);
	(*env)->DeleteLocalRef(env, values);
	(*env)->DeleteLocalRef(env, cls);
	return value;
}

jobjectArray rows_array(JNIEnv *env, sqlite3_stmt *st, const char *name, RowReader reader)
{
	jobject *items = NULL;
	int count = 0, capacity = 0, i;
	jclass cls;
	jobjectArray array;
	while (next_row(st))
	{
		if (count == capacity)
		{
			capacity = capacity ? capacity * 2 : 16;
			items = realloc(items, capacity * sizeof(jobject));
			(*env)->EnsureLocalCapacity(env, capacity + 16);
		}
		items[count++] = reader(env, st);
	}
	sqlite3_finalize(st);
	cls = (*env)->FindClass(env, name);
	array = (*env)->NewObjectArray(env, count, cls, NULL);
	for (i = 0; i < count; i++)
	{
		(*env)->SetObjectArrayElement(env, array, i, items[i]);
		(*env)->DeleteLocalRef(env, items[i]);
	}
	(*env)->DeleteLocalRef(env, cls);
	free(items);
	return array;
}

/* Finds DataManager.DispatchEventsCallback once; InitializeDataManagerJNI calls it first. */
void cache_callbacks(JNIEnv *env)
{
	jclass cls;
	pthread_once(&s_once, init_lock);
	pthread_mutex_lock(&s_lock);
	if (!s_dataManager && (cls = (*env)->FindClass(env, PKG "data/DataManager")))
	{
		s_dispatchEventsCallback = (*env)->GetStaticMethodID(env, cls, "DispatchEventsCallback", "(Ljava/lang/String;Ljava/util/Map;)V");
		s_dataManager = (*env)->NewGlobalRef(env, cls);
		(*env)->DeleteLocalRef(env, cls);
	}
	failed(env);
	pthread_mutex_unlock(&s_lock);
}

void dispatch(JNIEnv *env, jstring event, ...)
{
	jclass cls = (*env)->FindClass(env, "java/util/HashMap");
	jobject map = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	jmethodID put = (*env)->GetMethodID(env, cls, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	const char *key;
	va_list args;
	va_start(args, event);
	while ((key = va_arg(args, const char *)))
	{
		jstring k = (*env)->NewStringUTF(env, key);
		jobject previous = (*env)->CallObjectMethod(env, map, put, k, va_arg(args, jstring));
		(*env)->DeleteLocalRef(env, previous);
		(*env)->DeleteLocalRef(env, k);
	}
	va_end(args);
	cache_callbacks(env);
	if (s_dataManager)
		(*env)->CallStaticVoidMethod(env, s_dataManager, s_dispatchEventsCallback, event, map);
	(*env)->DeleteLocalRef(env, map);
	(*env)->DeleteLocalRef(env, cls);
}

jstring app_setting(JNIEnv *env, const char *name)
{
	jstring key = (*env)->NewStringUTF(env, name);
	jclass cls = (*env)->FindClass(env, "java/lang/System");
	jstring value = (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"), key);
	jobject context = NULL;
	if (!value)
	{
		cls = (*env)->FindClass(env, PKG "MainActivityLib");
		if (!failed(env))
			context = (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "IAApplicationContext", "()Landroid/content/Context;"));
	}
	if (context && !failed(env))
	{
		jclass contextClass = (*env)->FindClass(env, "android/content/Context");
		jclass resourcesClass = (*env)->FindClass(env, "android/content/res/Resources");
		jobject resources = (*env)->CallObjectMethod(env, context, (*env)->GetMethodID(env, contextClass, "getResources", "()Landroid/content/res/Resources;"));
		jstring package = (*env)->CallObjectMethod(env, context, (*env)->GetMethodID(env, contextClass, "getPackageName", "()Ljava/lang/String;"));
		jint id = (*env)->CallIntMethod(env, resources, (*env)->GetMethodID(env, resourcesClass, "getIdentifier", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I"),
			key, (*env)->NewStringUTF(env, "string"), package);
		if (id)
			value = (*env)->CallObjectMethod(env, context, (*env)->GetMethodID(env, contextClass, "getString", "(I)Ljava/lang/String;"), id);
	}
	if (failed(env))
		value = NULL;
	return value;
}

char *server_url(JNIEnv *env)
{
	char *url = utf8(env, app_setting(env, "LIB_server_url"));
	size_t length;
	if (!url)
		return strdup("");
	// Every path the app appends starts with "/".
	length = strlen(url);
	while (length > 0 && url[length - 1] == '/')
		url[--length] = 0;
	return url;
}
