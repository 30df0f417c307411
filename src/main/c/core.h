/*
 * libIAParentAppAndroid, the parent portal's native core: what its parts share.
 * The store is the SQLite file that PlatformInterface_JNI.getOrCreateDatabase() names (its schema
 * is src/main/sql/lib_ia_database.sql); events go back to Java only through
 * DataManager.DispatchEventsCallback.
 */
#ifndef IA_CORE_H
#define IA_CORE_H

#include <jni.h>
#include <sqlite3.h>

/* The helpers below stay inside the library; only the JNI entry points are exported. */
#pragma GCC visibility push(hidden)

#define PKG "com/norbedor/iaparentapplib/"

/* A model's field and the column that holds it: type 'S' String, 'I' int, 'Z' boolean, 'J' long. */
typedef struct
{
	const char *name;
	char type;
} Field;

#define COUNT(a) ((int) (sizeof(a) / sizeof((a)[0])))

/* Locks the store for this thread and opens (or reopens) the file the app names; NULL without one. */
sqlite3 *store_lock(JNIEnv *env);
void store_unlock(void);

/*
 * Prepares sql on the locked store and binds one parameter per character of fmt:
 * 's' jstring, 'c' C string, 'i' int, 'j' jlong. query returns the statement (NULL without a store);
 * exec runs it once and returns the number of rows changed.
 */
sqlite3_stmt *query(JNIEnv *env, const char *sql, const char *fmt, ...);
int exec(JNIEnv *env, const char *sql, const char *fmt, ...);
int next_row(sqlite3_stmt *st);
/* Locks the store and tells whether sql, with the one parameter, gives a row. */
int exists(JNIEnv *env, const char *sql, jstring param);
jstring column_string(JNIEnv *env, sqlite3_stmt *st, int col);

/* Reads the fields from the row's columns from col on into obj, or binds them from obj. */
void read_fields(JNIEnv *env, jobject obj, sqlite3_stmt *st, int col, const Field *fields, int count);
void bind_fields(JNIEnv *env, jobject obj, sqlite3_stmt *st, int param, const Field *fields, int count);
jobject new_object(JNIEnv *env, const char *cls);
void set_object(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject value);
jobject get_object(JNIEnv *env, jobject obj, const char *name, const char *sig);
/* The constant of enum cls at ordinal, or NULL. */
jobject enum_at(JNIEnv *env, const char *cls, int ordinal);

/* Steps st to its end, making an array of cls with one element per row; finalizes st. */
typedef jobject (*RowReader)(JNIEnv *env, sqlite3_stmt *st);
jobjectArray rows_array(JNIEnv *env, sqlite3_stmt *st, const char *cls, RowReader reader);

/* Finds DataManager.DispatchEventsCallback once; dispatch finds it itself if no init ran. */
void cache_callbacks(JNIEnv *env);
/* Sends event with the map built from the NULL-terminated key, value (jstring) pairs. */
void dispatch(JNIEnv *env, jstring event, ...);

/* The app setting name: the JVM system property of that name when set, else the string resource. */
jstring app_setting(JNIEnv *env, const char *name);

/* The LIB_server_url setting without a trailing "/" ("" when unset); free() it. */
char *server_url(JNIEnv *env);

/* Activities: the columns of an activity row, in the order read_activity reads them. */
#define ACTIVITY_COLUMNS "id, category, title, url, image_url, local_image_url, summary, published_at, " \
	"published_by, child_id, content_id, comment_count, has_fetched_content, html_offline, html, " \
	"is_high_fived, position_in_feed, type, child_activity, game_id, type_tag, description, time_created, " \
	"game_content_url, awarded_pin_id, created_artifact_id"
#define ACTIVITY_SELECT "SELECT " ACTIVITY_COLUMNS " FROM activity "
jobject read_activity(JNIEnv *env, sqlite3_stmt *st);

#pragma GCC visibility pop

#endif
