/*
 * DataManagerJNI and IACommonJNI: the activity store, the offline feed cache, favourites,
 * high-fives and the first-run flag.
 */
#include "core.h"

#define ACTIVITY PKG "models/Activity"
#define CHILD_ACTIVITY PKG "models/ChildActivity"
#define ACTIVITY_TYPE PKG "models/Activity$ActivityType"

static const Field ACTIVITY_FIELDS[] = {
	{ "Id", 'S' }, { "Category", 'S' }, { "Title", 'S' }, { "URL", 'S' }, { "ImageUrl", 'S' },
	{ "LocalImageUrl", 'S' }, { "Summary", 'S' }, { "PublishedAt", 'S' }, { "PublishedBy", 'S' },
	{ "ChildId", 'S' }, { "ContentId", 'S' }, { "CommentCount", 'I' }, { "HasFetchedContent", 'Z' },
	{ "HtmlOffline", 'S' }, { "Html", 'S' }, { "IsHighFived", 'Z' }, { "PositionInFeed", 'I' }
};
static const Field CHILD_ACTIVITY_FIELDS[] = {
	{ "GameId", 'S' }, { "TypeTag", 'S' }, { "Description", 'S' }, { "TimeCreated", 'I' },
	{ "GameContentURL", 'S' }, { "AwardedPinId", 'S' }, { "CreatedArtifactId", 'S' }
};
/* Columns after ACTIVITY_FIELDS: the type's ordinal, the ChildActivity mark, then its own fields. */
#define TYPE_COLUMN 17
#define CHILD_COLUMN 18

jobject read_activity(JNIEnv *env, sqlite3_stmt *st)
{
	int child = sqlite3_column_int(st, CHILD_COLUMN);
	jobject activity = new_object(env, child ? CHILD_ACTIVITY : ACTIVITY);
	read_fields(env, activity, st, 0, ACTIVITY_FIELDS, COUNT(ACTIVITY_FIELDS));
	if (sqlite3_column_type(st, TYPE_COLUMN) != SQLITE_NULL)
	{
		jobject type = enum_at(env, ACTIVITY_TYPE, sqlite3_column_int(st, TYPE_COLUMN));
		set_object(env, activity, "Type", "L" ACTIVITY_TYPE ";", type);
		(*env)->DeleteLocalRef(env, type);
	}
	if (child)
		read_fields(env, activity, st, CHILD_COLUMN + 1, CHILD_ACTIVITY_FIELDS, COUNT(CHILD_ACTIVITY_FIELDS));
	return activity;
}

static void write_activity(JNIEnv *env, const char *list, int pos, jobject activity)
{
	jclass childClass = (*env)->FindClass(env, CHILD_ACTIVITY);
	int child = (*env)->IsInstanceOf(env, activity, childClass);
	jobject type = get_object(env, activity, "Type", "L" ACTIVITY_TYPE ";");
	sqlite3_stmt *st = query(env, "INSERT OR REPLACE INTO activity (list, pos, " ACTIVITY_COLUMNS ") VALUES "
		"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", "ci", list, pos);
	if (st)
	{
		bind_fields(env, activity, st, 3, ACTIVITY_FIELDS, COUNT(ACTIVITY_FIELDS));
		if (type)
		{
			jclass enumClass = (*env)->FindClass(env, "java/lang/Enum");
			sqlite3_bind_int(st, 3 + TYPE_COLUMN, (*env)->CallIntMethod(env, type, (*env)->GetMethodID(env, enumClass, "ordinal", "()I")));
			(*env)->DeleteLocalRef(env, enumClass);
		}
		sqlite3_bind_int(st, 3 + CHILD_COLUMN, child);
		if (child)
			bind_fields(env, activity, st, 4 + CHILD_COLUMN, CHILD_ACTIVITY_FIELDS, COUNT(CHILD_ACTIVITY_FIELDS));
		sqlite3_step(st);
	}
	sqlite3_finalize(st);
	(*env)->DeleteLocalRef(env, type);
	(*env)->DeleteLocalRef(env, childClass);
}

/* Adds the activities to the end of list, or with replace makes them the whole list. */
static void put_activities(JNIEnv *env, const char *list, jobjectArray activities, jboolean replace)
{
	sqlite3_stmt *st;
	int pos = 0, i, count = activities ? (*env)->GetArrayLength(env, activities) : 0;
	store_lock(env);
	exec(env, "BEGIN", "");
	if (replace)
		exec(env, "DELETE FROM activity WHERE list = ?", "c", list);
	st = query(env, "SELECT COALESCE(MAX(pos) + 1, 0) FROM activity WHERE list = ?", "c", list);
	if (next_row(st))
		pos = sqlite3_column_int(st, 0);
	sqlite3_finalize(st);
	for (i = 0; i < count; i++)
	{
		jobject activity = (*env)->GetObjectArrayElement(env, activities, i);
		if (activity)
			write_activity(env, list, pos + i, activity);
		(*env)->DeleteLocalRef(env, activity);
	}
	exec(env, "COMMIT", "");
	store_unlock();
}

static jobjectArray activities(JNIEnv *env, const char *sql, jstring param)
{
	jobjectArray result;
	store_lock(env);
	result = rows_array(env, query(env, sql, param ? "s" : "", param), ACTIVITY, read_activity);
	store_unlock();
	return result;
}

JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_jni_IACommonJNI_InitIACommonJNI(JNIEnv *env, jclass cls)
{
	store_lock(env);
	store_unlock();
}

JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_jni_DataManagerJNI_InitializeDataManagerJNI(JNIEnv *env, jclass cls)
{
	store_lock(env);
	store_unlock();
	cache_callbacks(env);
}

JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_jni_DataManagerJNI_AddActivities(JNIEnv *env, jclass cls, jobjectArray activities, jboolean replace)
{
	put_activities(env, "store", activities, replace);
}

JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_jni_DataManagerJNI_SetActivitiesToCache(JNIEnv *env, jclass cls, jobjectArray activities)
{
	put_activities(env, "cache", activities, JNI_TRUE);
}

JNIEXPORT jobjectArray JNICALL Java_com_norbedor_iaparentapplib_jni_DataManagerJNI_GetCachedActivities(JNIEnv *env, jclass cls)
{
	return activities(env, ACTIVITY_SELECT "WHERE list = 'cache' ORDER BY pos", NULL);
}

JNIEXPORT jobjectArray JNICALL Java_com_norbedor_iaparentapplib_jni_DataManagerJNI_GetActivities(JNIEnv *env, jclass cls, jstring category)
{
	return activities(env, ACTIVITY_SELECT "WHERE list = 'store' AND category = ? ORDER BY pos", category);
}

JNIEXPORT jobject JNICALL Java_com_norbedor_iaparentapplib_jni_DataManagerJNI_GetActivity(JNIEnv *env, jclass cls, jstring id)
{
	sqlite3_stmt *st;
	jobject activity = NULL;
	store_lock(env);
	st = query(env, ACTIVITY_SELECT "WHERE id = ? ORDER BY CASE list WHEN 'store' THEN 0 WHEN 'cache' THEN 1 ELSE 2 END LIMIT 1", "s", id);
	if (next_row(st))
		activity = read_activity(env, st);
	sqlite3_finalize(st);
	store_unlock();
	return activity;
}

JNIEXPORT jobjectArray JNICALL Java_com_norbedor_iaparentapplib_jni_DataManagerJNI_GetFavourites(JNIEnv *env, jclass cls)
{
	return activities(env, ACTIVITY_SELECT "WHERE list = 'favourite' ORDER BY pos", NULL);
}

JNIEXPORT jboolean JNICALL Java_com_norbedor_iaparentapplib_jni_DataManagerJNI_IsFavourited(JNIEnv *env, jclass cls, jstring id)
{
	return exists(env, "SELECT 1 FROM activity WHERE list = 'favourite' AND id = ?", id);
}

/* Flips the favourite, keeping a copy of the activity for GetFavourites, and sends FAVOURITE_UPDATE. */
JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_jni_DataManagerJNI_ToggleFavourited(JNIEnv *env, jclass cls, jstring id)
{
	int favourited = 0;
	if (store_lock(env) && exec(env, "DELETE FROM activity WHERE list = 'favourite' AND id = ?", "s", id) == 0)
	{
		favourited = 1;
		if (exec(env, "INSERT INTO activity (list, pos, " ACTIVITY_COLUMNS ") SELECT 'favourite', "
				"(SELECT COALESCE(MAX(pos) + 1, 0) FROM activity WHERE list = 'favourite'), " ACTIVITY_COLUMNS
				" FROM activity WHERE id = ?1 ORDER BY list = 'cache' LIMIT 1", "s", id) == 0)
			exec(env, "INSERT INTO activity (list, pos, id) SELECT 'favourite', COALESCE(MAX(pos) + 1, 0), ?1 "
				"FROM activity WHERE list = 'favourite'", "s", id);
	}
	store_unlock();
	dispatch(env, (*env)->NewStringUTF(env, "FAVOURITE_UPDATE"), "activityId", id,
		"isFavourited", (*env)->NewStringUTF(env, favourited ? "TRUE" : "FALSE"), NULL);
}

JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_jni_DataManagerJNI_SetAsHighFived(JNIEnv *env, jclass cls, jstring id)
{
	store_lock(env);
	exec(env, "INSERT OR IGNORE INTO high_five VALUES (?)", "s", id);
	exec(env, "UPDATE activity SET is_high_fived = 1 WHERE id = ?", "s", id);
	store_unlock();
	dispatch(env, (*env)->NewStringUTF(env, "EVENT_HIGH_FIVE_UPDATED"), "activityId", id, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_norbedor_iaparentapplib_jni_DataManagerJNI_IsFirstRun(JNIEnv *env, jclass cls)
{
	return !exists(env, "SELECT 1 FROM setting WHERE name = ?", (*env)->NewStringUTF(env, "FirstRunDone"));
}

JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_jni_DataManagerJNI_SetIsNotFirstRun(JNIEnv *env, jclass cls)
{
	store_lock(env);
	exec(env, "INSERT OR REPLACE INTO setting VALUES ('FirstRunDone', 1)", "");
	store_unlock();
}

/* Every Java event comes here; the core keeps no state that they change, and sends none back. */
JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_jni_DataManagerJNI_DispatchEvent(JNIEnv *env, jclass cls, jstring event, jobject parameters)
{
}
