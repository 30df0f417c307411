/*
 * PPAppNativeHelper: the engine side of the library. Each callback goes to the game engine as
 * UnityPlayer.UnitySendMessage("ParentApp", "<callback name>", message):
 *   IsShopAvailableCallback   "1" or "0"
 *   ArtifactViewerCallback    the artifact id
 *   ShopViewerCallback        ""
 *   ParentAPICloseCallback    ""
 *   PurchaseShopItemCallback  the ShopItem.ShopItemPurchaseState ordinal, e.g. "1" for purchased
 *   RestorePurchasesCallback  "1" or "0"
 */
#include "core.h"

#include <stdio.h>

static void send_to_engine(JNIEnv *env, const char *method, jstring message)
{
	jclass player = (*env)->FindClass(env, "com/unity3d/player/UnityPlayer");
	if (!player)
		return;
	(*env)->CallStaticVoidMethod(env, player, (*env)->GetStaticMethodID(env, player, "UnitySendMessage",
		"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"), (*env)->NewStringUTF(env, "ParentApp"),
		(*env)->NewStringUTF(env, method), message ? message : (*env)->NewStringUTF(env, ""));
}

static void send_int(JNIEnv *env, const char *method, int value)
{
	char text[16];
	snprintf(text, sizeof(text), "%d", value);
	send_to_engine(env, method, (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_helpers_PPAppNativeHelper_IsShopAvailableCallback(JNIEnv *env, jclass cls, jboolean available)
{
	send_int(env, "IsShopAvailableCallback", available != 0);
}

JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_helpers_PPAppNativeHelper_ArtifactViewerCallback(JNIEnv *env, jclass cls, jstring artifactId)
{
	send_to_engine(env, "ArtifactViewerCallback", artifactId);
}

JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_helpers_PPAppNativeHelper_ShopViewerCallback(JNIEnv *env, jclass cls)
{
	send_to_engine(env, "ShopViewerCallback", NULL);
}

JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_helpers_PPAppNativeHelper_ParentAPICloseCallback(JNIEnv *env, jclass cls)
{
	send_to_engine(env, "ParentAPICloseCallback", NULL);
}

JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_helpers_PPAppNativeHelper_PurchaseShopItemCallback(JNIEnv *env, jclass cls, jint state)
{
	send_int(env, "PurchaseShopItemCallback", state);
}

JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_helpers_PPAppNativeHelper_RestorePurchasesCallback(JNIEnv *env, jclass cls, jboolean finishedSuccessfully)
{
	send_int(env, "RestorePurchasesCallback", finishedSuccessfully != 0);
}
