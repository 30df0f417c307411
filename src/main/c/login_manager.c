/*
 * LoginManagerJNI: the signed-in parent. LogIn keeps the user as the session and as the offline
 * user that CheckForOfflineUser gives back; LogOut clears both.
 */
#include "core.h"

static const Field USER_FIELDS[] = {
	{ "Id", 'S' }, { "Name", 'S' }, { "Email", 'S' }, { "BearerToken", 'S' }, { "RefreshToken", 'S' }, { "ClientId", 'S' }
};

JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_jni_LoginManagerJNI_LogIn(JNIEnv *env, jclass cls, jobject user)
{
	sqlite3_stmt *st;
	store_lock(env);
	exec(env, "DELETE FROM user", "");
	st = query(env, "INSERT INTO user (id, name, email, bearer_token, refresh_token, client_id) VALUES (?, ?, ?, ?, ?, ?)", "");
	bind_fields(env, user, st, 1, USER_FIELDS, COUNT(USER_FIELDS));
	next_row(st);
	sqlite3_finalize(st);
	store_unlock();
}

JNIEXPORT jobject JNICALL Java_com_norbedor_iaparentapplib_jni_LoginManagerJNI_CheckForOfflineUser(JNIEnv *env, jclass cls)
{
	sqlite3_stmt *st;
	jobject user = NULL;
	store_lock(env);
	st = query(env, "SELECT id, name, email, bearer_token, refresh_token, client_id FROM user", "");
	if (next_row(st))
	{
		user = new_object(env, PKG "models/User");
		read_fields(env, user, st, 0, USER_FIELDS, COUNT(USER_FIELDS));
	}
	sqlite3_finalize(st);
	store_unlock();
	return user;
}

JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_jni_LoginManagerJNI_LogOut(JNIEnv *env, jclass cls)
{
	store_lock(env);
	exec(env, "DELETE FROM user", "");
	store_unlock();
}
