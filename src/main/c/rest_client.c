/*
 * RESTClient_JNI: the server the portal talks to, from app settings (a string resource that a JVM
 * system property of the same name overrides):
 *   LIB_server_url                   base url, e.g. http://127.0.0.1:8765
 *   LIB_server_auth                  the Authorization value sent with each request
 *   LIB_certificate_pinning_enabled  "true" or "false"
 *   LIB_pin_sets                     "CN|SubjectHash|CertificateHash|PinningMode" entries, split by ";"
 */
#include "core.h"

#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL Java_com_norbedor_iaparentapplib_jni_RESTClient_1JNI_getServerUrl(JNIEnv *env, jclass cls)
{
	char *url = server_url(env);
	jstring result = (*env)->NewStringUTF(env, url);
	free(url);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_norbedor_iaparentapplib_jni_RESTClient_1JNI_getServerAuth(JNIEnv *env, jclass cls)
{
	return app_setting(env, "LIB_server_auth");
}

JNIEXPORT jboolean JNICALL Java_com_norbedor_iaparentapplib_jni_RESTClient_1JNI_isCertificatePinningEnabled(JNIEnv *env, jclass cls)
{
	jstring value = app_setting(env, "LIB_certificate_pinning_enabled");
	const char *chars;
	jboolean enabled;
	if (!value)
		return JNI_FALSE;
	chars = (*env)->GetStringUTFChars(env, value, NULL);
	enabled = strcasecmp(chars, "true") == 0;
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return enabled;
}

static jobject new_map(JNIEnv *env, jclass map)
{
	return (*env)->NewObject(env, map, (*env)->GetMethodID(env, map, "<init>", "()V"));
}

static void put(JNIEnv *env, jobject map, jmethodID method, jobject key, jobject value)
{
	(*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, method, key, value));
	(*env)->DeleteLocalRef(env, key);
	(*env)->DeleteLocalRef(env, value);
}

/* Certificate CN -> {SubjectHash, CertificateHash, PinningMode}, as PinningTrustManager reads them. */
JNIEXPORT jobject JNICALL Java_com_norbedor_iaparentapplib_jni_RESTClient_1JNI_getPinSets(JNIEnv *env, jclass cls)
{
	static const char *KEYS[] = { "SubjectHash", "CertificateHash", "PinningMode" };
	jclass map = (*env)->FindClass(env, "java/util/HashMap");
	jmethodID method = (*env)->GetMethodID(env, map, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	jobject pinSets = new_map(env, map);
	jstring value = app_setting(env, "LIB_pin_sets");
	const char *chars;
	char *text, *entry, *entries, *part, *parts;
	if (!value)
		return pinSets;
	chars = (*env)->GetStringUTFChars(env, value, NULL);
	text = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	for (entry = strtok_r(text, ";", &entries); entry; entry = strtok_r(NULL, ";", &entries))
	{
		char *fields[4];
		int count = 0, i;
		for (part = strtok_r(entry, "|", &parts); part && count < 4; part = strtok_r(NULL, "|", &parts))
			fields[count++] = part;
		if (count == 4)
		{
			jobject pins = new_map(env, map);
			for (i = 0; i < 3; i++)
				put(env, pins, method, (*env)->NewStringUTF(env, KEYS[i]), (*env)->NewStringUTF(env, fields[i + 1]));
			put(env, pinSets, method, (*env)->NewStringUTF(env, fields[0]), pins);
		}
	}
	free(text);
	return pinSets;
}
