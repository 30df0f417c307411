/*
 * ChildDataManagerJNI: the signed-in parent's children with their activities, artifacts and pins,
 * the pin templates, the shop catalogue with entitlements and purchase states, and the settings.
 */
#include "core.h"

#include <stdlib.h>
#include <string.h>

#define SHOP_ITEM PKG "models/ShopItem"

static const Field CHILD_PROFILE_FIELDS[] = {
	{ "Id", 'S' }, { "FirstName", 'S' }, { "AvatarUrl", 'S' }, { "DateOfBirth", 'S' }, { "Gender", 'I' }
};
static const Field ARTIFACT_FIELDS[] = {
	{ "Id", 'S' }, { "ChildId", 'S' }, { "DisplayName", 'S' }, { "GameId", 'S' }, { "CreationType", 'S' },
	{ "ThumbnailUrl", 'S' }, { "CreationStep", 'I' }, { "TimeCreated", 'I' }
};
static const Field PIN_FIELDS[] = {
	{ "Id", 'S' }, { "TimeCreated", 'I' }, { "ChildId", 'S' }, { "GameId", 'S' }, { "TemplateId", 'S' }
};
static const Field TEMPLATE_FIELDS[] = { { "Id", 'S' }, { "Name", 'S' }, { "Description", 'S' } };
static const char *TEMPLATE_URLS[] = { "ThumbnailUrl", "LargeImageUrl", "FullSizeImageUrl" };
static const Field ID_NAME_FIELDS[] = { { "Id", 'S' }, { "Name", 'S' } };
static const Field ENTITLEMENT_FIELDS[] = { { "Id", 'S' }, { "HasEntitlement", 'Z' } };
static const Field SHOP_ITEM_FIELDS[] = {
	{ "Id", 'S' }, { "ProviderItemId", 'S' }, { "GameId", 'S' }, { "Title", 'S' }, { "Description", 'S' },
	{ "LongDescription", 'S' }, { "StartTime", 'J' }, { "EndTime", 'J' }
};

#define CHILD_PROFILE_SELECT "SELECT id, first_name, avatar_url, date_of_birth, gender FROM child_profile "
#define TEMPLATE_COLUMNS "id, name, description, thumbnail_url, large_image_url, full_size_image_url, " \
	"category_id, category_name, collection_id, collection_name"
#define PIN_SELECT "SELECT p.id, p.time_created, p.child_id, p.game_id, p.template_id, t.id, t.name, t.description, " \
	"t.thumbnail_url, t.large_image_url, t.full_size_image_url, t.category_id, t.category_name, t.collection_id, " \
	"t.collection_name FROM pin p LEFT JOIN pin_template t ON t.id = p.template_id "
/* The signed-in parent's id; NULL when signed out. */
#define PARENT "(SELECT id FROM user)"

static jobject read_child_profile(JNIEnv *env, sqlite3_stmt *st)
{
	jobject profile = new_object(env, PKG "models/ChildProfile");
	read_fields(env, profile, st, 0, CHILD_PROFILE_FIELDS, COUNT(CHILD_PROFILE_FIELDS));
	return profile;
}

static jobject read_artifact(JNIEnv *env, sqlite3_stmt *st)
{
	jobject artifact = new_object(env, PKG "models/Artifact");
	read_fields(env, artifact, st, 0, ARTIFACT_FIELDS, COUNT(ARTIFACT_FIELDS));
	return artifact;
}

/* A catalogue image path starting with "/" is on the server that LIB_server_url names. */
static jstring catalogue_url(JNIEnv *env, sqlite3_stmt *st, int col)
{
	const char *path = (const char *) sqlite3_column_text(st, col);
	char *base, *url;
	jstring result;
	if (!path || path[0] != '/')
		return column_string(env, st, col);
	base = server_url(env);
	url = malloc(strlen(base) + strlen(path) + 1);
	strcat(strcpy(url, base), path);
	result = (*env)->NewStringUTF(env, url);
	free(url);
	free(base);
	return result;
}

/* An id and name pair (PinCategory, PinCollection) at col, or NULL. */
static jobject read_id_name(JNIEnv *env, sqlite3_stmt *st, int col, const char *cls)
{
	jobject obj;
	if (sqlite3_column_type(st, col) == SQLITE_NULL)
		return NULL;
	obj = new_object(env, cls);
	read_fields(env, obj, st, col, ID_NAME_FIELDS, COUNT(ID_NAME_FIELDS));
	return obj;
}

/* A PinTemplate from the TEMPLATE_COLUMNS at col. */
static jobject read_template(JNIEnv *env, sqlite3_stmt *st, int col)
{
	jobject template = new_object(env, PKG "models/PinTemplate");
	jobject part;
	int i;
	read_fields(env, template, st, col, TEMPLATE_FIELDS, COUNT(TEMPLATE_FIELDS));
	for (i = 0; i < COUNT(TEMPLATE_URLS); i++)
	{
		part = catalogue_url(env, st, col + 3 + i);
		set_object(env, template, TEMPLATE_URLS[i], "Ljava/lang/String;", part);
		(*env)->DeleteLocalRef(env, part);
	}
	part = read_id_name(env, st, col + 6, PKG "models/PinCategory");
	set_object(env, template, "Category", "L" PKG "models/PinCategory;", part);
	(*env)->DeleteLocalRef(env, part);
	part = read_id_name(env, st, col + 8, PKG "models/PinCollection");
	set_object(env, template, "Collection", "L" PKG "models/PinCollection;", part);
	(*env)->DeleteLocalRef(env, part);
	return template;
}

static jobject read_pin(JNIEnv *env, sqlite3_stmt *st)
{
	jobject pin = new_object(env, PKG "models/Pin");
	read_fields(env, pin, st, 0, PIN_FIELDS, COUNT(PIN_FIELDS));
	if (sqlite3_column_type(st, 5) != SQLITE_NULL)
	{
		jobject template = read_template(env, st, 5);
		set_object(env, pin, "Template", "L" PKG "models/PinTemplate;", template);
		(*env)->DeleteLocalRef(env, template);
	}
	return pin;
}

static jobject read_entitlement(JNIEnv *env, sqlite3_stmt *st)
{
	jobject entitlement = new_object(env, PKG "models/Entitlement");
	read_fields(env, entitlement, st, 0, ENTITLEMENT_FIELDS, COUNT(ENTITLEMENT_FIELDS));
	return entitlement;
}

static jobject read_string(JNIEnv *env, sqlite3_stmt *st)
{
	return column_string(env, st, 0);
}

/* An instance of the inner class ShopItem$name, whose constructor takes the enclosing item. */
static jobject new_inner(JNIEnv *env, jobject item, const char *name)
{
	jclass cls = (*env)->FindClass(env, name);
	jobject obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(L" SHOP_ITEM ";)V"), item);
	(*env)->DeleteLocalRef(env, cls);
	return obj;
}

static void set_string(JNIEnv *env, jobject obj, const char *name, jstring value)
{
	set_object(env, obj, name, "Ljava/lang/String;", value);
	(*env)->DeleteLocalRef(env, value);
}

/* A shop item from id, provider_item_id, game_id, title, description, long_description,
 * start_time, end_time, google_sku, apple_store_link, apple_url_scheme. Prices come from the store. */
static jobject read_shop_item(JNIEnv *env, sqlite3_stmt *st)
{
	jobject item = new_object(env, SHOP_ITEM);
	jobject info;
	jstring id = column_string(env, st, 0);
	const char *lists[] = { "Entitlements", "RequiredEntitlements" };
	int required;
	read_fields(env, item, st, 0, SHOP_ITEM_FIELDS, COUNT(SHOP_ITEM_FIELDS));
	set_string(env, item, "CurrencyCode", (*env)->NewStringUTF(env, ""));
	set_string(env, item, "LocalizedCurrencyAmount", (*env)->NewStringUTF(env, ""));
	info = new_inner(env, item, SHOP_ITEM "$GoogleInfo");
	set_string(env, info, "Sku", column_string(env, st, 8));
	set_object(env, item, "Google", "L" SHOP_ITEM "$GoogleInfo;", info);
	(*env)->DeleteLocalRef(env, info);
	if (sqlite3_column_type(st, 9) != SQLITE_NULL)
	{
		info = new_inner(env, item, SHOP_ITEM "$AppleInfo");
		set_string(env, info, "AppStoreLink", column_string(env, st, 9));
		set_string(env, info, "URLSceme", column_string(env, st, 10));
		set_object(env, item, "Apple", "L" SHOP_ITEM "$AppleInfo;", info);
		(*env)->DeleteLocalRef(env, info);
	}
	for (required = 0; required < 2; required++)
	{
		info = rows_array(env, query(env, "SELECT entitlement_id FROM shop_item_entitlement "
			"WHERE shop_item_id = ? AND required = ? ORDER BY rowid", "si", id, required), "java/lang/String", read_string);
		set_object(env, item, lists[required], "[Ljava/lang/String;", info);
		(*env)->DeleteLocalRef(env, info);
	}
	(*env)->DeleteLocalRef(env, id);
	return item;
}

static jobjectArray rows(JNIEnv *env, sqlite3_stmt *st, const char *cls, RowReader reader)
{
	jobjectArray result = rows_array(env, st, cls, reader);
	store_unlock();
	return result;
}

static jobject first_row(JNIEnv *env, sqlite3_stmt *st, RowReader reader)
{
	jobject result = next_row(st) ? reader(env, st) : NULL;
	sqlite3_finalize(st);
	store_unlock();
	return result;
}

/* Sends the event that a caller hands in (its parameter is named as an id), with the map that
 * EVENT_CHILD_PROFILES_LOADED's listeners read. */
static void send_refresh(JNIEnv *env, jstring event, int succeeded, const char *type)
{
	dispatch(env, event, "RefreshSucceeded", (*env)->NewStringUTF(env, succeeded ? "true" : "false"),
		"RefreshType", (*env)->NewStringUTF(env, type), NULL);
}

JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_jni_ChildDataManagerJNI_RefreshData(JNIEnv *env, jclass cls, jstring event)
{
	sqlite3_stmt *st;
	int succeeded;
	store_lock(env);
	st = query(env, "SELECT COUNT(*) FROM child_profile WHERE parent_id = " PARENT, "");
	succeeded = next_row(st);
	sqlite3_finalize(st);
	store_unlock();
	send_refresh(env, event, succeeded, "all");
}

/* Creates or updates the profile under the signed-in parent, then sends the event handed in. */
JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_jni_ChildDataManagerJNI_SaveChildProfile(JNIEnv *env, jclass cls, jobject profile, jstring event)
{
	sqlite3_stmt *st;
	int succeeded = 0;
	store_lock(env);
	/* An existing child is updated in place, so it keeps its rowid and its place in GetChildProfiles. */
	st = query(env, "INSERT INTO child_profile (parent_id, id, first_name, avatar_url, date_of_birth, gender) "
		"VALUES (COALESCE(" PARENT ", ''), ?1, COALESCE(?2, ''), ?3, ?4, ?5) ON CONFLICT (id) DO UPDATE SET "
		"parent_id = excluded.parent_id, first_name = excluded.first_name, avatar_url = excluded.avatar_url, "
		"date_of_birth = excluded.date_of_birth, gender = excluded.gender", "");
	if (st)
	{
		bind_fields(env, profile, st, 1, CHILD_PROFILE_FIELDS, COUNT(CHILD_PROFILE_FIELDS));
		succeeded = sqlite3_step(st) == SQLITE_DONE;
	}
	sqlite3_finalize(st);
	store_unlock();
	send_refresh(env, event, succeeded, "children");
}

JNIEXPORT jobject JNICALL Java_com_norbedor_iaparentapplib_jni_ChildDataManagerJNI_GetChildProfile(JNIEnv *env, jclass cls, jstring id)
{
	store_lock(env);
	return first_row(env, query(env, CHILD_PROFILE_SELECT "WHERE id = ?", "s", id), read_child_profile);
}

JNIEXPORT jobjectArray JNICALL Java_com_norbedor_iaparentapplib_jni_ChildDataManagerJNI_GetChildProfiles(JNIEnv *env, jclass cls)
{
	store_lock(env);
	return rows(env, query(env, CHILD_PROFILE_SELECT "WHERE parent_id = " PARENT " ORDER BY rowid", ""),
		PKG "models/ChildProfile", read_child_profile);
}

/* numToReturn -1 gives all; lastReceived "" starts from the first. */
JNIEXPORT jobjectArray JNICALL Java_com_norbedor_iaparentapplib_jni_ChildDataManagerJNI_GetActivitiesForChild(JNIEnv *env, jclass cls, jstring childId, jint numToReturn, jstring lastReceived)
{
	store_lock(env);
	return rows(env, query(env, ACTIVITY_SELECT "WHERE list = 'store' AND child_id = ?1 AND pos > "
		"COALESCE((SELECT pos FROM activity WHERE list = 'store' AND id = ?3), -1) ORDER BY pos LIMIT ?2",
		"sis", childId, numToReturn, lastReceived), PKG "models/Activity", read_activity);
}

JNIEXPORT jboolean JNICALL Java_com_norbedor_iaparentapplib_jni_ChildDataManagerJNI_HasAwardedHigh5ForActivity(JNIEnv *env, jclass cls, jobject activity)
{
	jstring id = get_object(env, activity, "Id", "Ljava/lang/String;");
	return exists(env, "SELECT 1 FROM high_five WHERE activity_id = ?", id);
}

JNIEXPORT jobjectArray JNICALL Java_com_norbedor_iaparentapplib_jni_ChildDataManagerJNI_GetArtifactsForChild(JNIEnv *env, jclass cls, jstring childId, jint numToReturn, jstring lastReceived)
{
	store_lock(env);
	return rows(env, query(env, "SELECT id, child_id, display_name, game_id, creation_type, thumbnail_url, creation_step, "
		"time_created FROM artifact WHERE child_id = ?1 AND rowid > COALESCE((SELECT rowid FROM artifact WHERE id = ?3), 0) "
		"ORDER BY rowid LIMIT ?2", "sis", childId, numToReturn, lastReceived), PKG "models/Artifact", read_artifact);
}

JNIEXPORT jobjectArray JNICALL Java_com_norbedor_iaparentapplib_jni_ChildDataManagerJNI_GetPinsForChild(JNIEnv *env, jclass cls, jstring childId, jint numToReturn, jstring lastReceived)
{
	store_lock(env);
	return rows(env, query(env, PIN_SELECT "WHERE p.child_id = ?1 AND p.rowid > COALESCE((SELECT rowid FROM pin WHERE id = ?3), 0) "
		"ORDER BY p.rowid LIMIT ?2", "sis", childId, numToReturn, lastReceived), PKG "models/Pin", read_pin);
}

/* The signed-in parent's own pins (child_id ''). */
JNIEXPORT jobjectArray JNICALL Java_com_norbedor_iaparentapplib_jni_ChildDataManagerJNI_GetPinsForParent(JNIEnv *env, jclass cls, jint numToReturn, jstring lastReceived)
{
	store_lock(env);
	return rows(env, query(env, PIN_SELECT "WHERE p.child_id = '' AND p.parent_id = " PARENT " AND p.rowid > "
		"COALESCE((SELECT rowid FROM pin WHERE id = ?2), 0) ORDER BY p.rowid LIMIT ?1", "is", numToReturn, lastReceived),
		PKG "models/Pin", read_pin);
}

/* Never null: an unknown pin gives a template without an Id. */
JNIEXPORT jobject JNICALL Java_com_norbedor_iaparentapplib_jni_ChildDataManagerJNI_GetDetailsForPin(JNIEnv *env, jclass cls, jstring pinId)
{
	sqlite3_stmt *st;
	jobject template;
	store_lock(env);
	st = query(env, "SELECT " TEMPLATE_COLUMNS " FROM pin_template WHERE id = ?", "s", pinId);
	template = next_row(st) ? read_template(env, st, 0) : new_object(env, PKG "models/PinTemplate");
	sqlite3_finalize(st);
	store_unlock();
	return template;
}

JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_jni_ChildDataManagerJNI_ClaimPinForParentAndAllChildren(JNIEnv *env, jclass cls, jobject template)
{
	jstring id = get_object(env, template, "Id", "Ljava/lang/String;");
	store_lock(env);
	exec(env, "INSERT OR IGNORE INTO pin (id, parent_id, child_id, template_id, time_created) "
		"SELECT lower(hex(randomblob(16))), owner, child, ?1, CAST(strftime('%s', 'now') AS INTEGER) FROM "
		"(SELECT id AS owner, '' AS child FROM user UNION ALL "
		"SELECT parent_id, id FROM child_profile WHERE parent_id = " PARENT ")", "s", id);
	store_unlock();
}

JNIEXPORT jobjectArray JNICALL Java_com_norbedor_iaparentapplib_jni_ChildDataManagerJNI_GetEntitlements(JNIEnv *env, jclass cls)
{
	store_lock(env);
	return rows(env, query(env, "SELECT id, has_entitlement FROM entitlement ORDER BY rowid", ""),
		PKG "models/Entitlement", read_entitlement);
}

JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_jni_ChildDataManagerJNI_GiveEntitlement(JNIEnv *env, jclass cls, jstring id)
{
	store_lock(env);
	exec(env, "INSERT INTO entitlement VALUES (?, 1) ON CONFLICT (id) DO UPDATE SET has_entitlement = 1", "s", id);
	store_unlock();
}

JNIEXPORT jobjectArray JNICALL Java_com_norbedor_iaparentapplib_jni_ChildDataManagerJNI_GetShopItems(JNIEnv *env, jclass cls)
{
	store_lock(env);
	return rows(env, query(env, "SELECT id, provider_item_id, game_id, title, description, long_description, start_time, "
		"end_time, google_sku, apple_store_link, apple_url_scheme FROM shop_item ORDER BY rowid", ""), SHOP_ITEM, read_shop_item);
}

/* The state is a ShopItem.ShopItemPurchaseState ordinal, kept per provider item id. */
JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_jni_ChildDataManagerJNI_SaveRecordedPurchaseResponseForShopItem(JNIEnv *env, jclass cls, jstring providerItemId, jint state)
{
	store_lock(env);
	exec(env, "INSERT OR REPLACE INTO purchase_state VALUES (?, ?)", "si", providerItemId, state);
	store_unlock();
}

/* SHOP_ITEM_PURCHASE_STATE_NOT_SET when none was recorded. */
JNIEXPORT jobject JNICALL Java_com_norbedor_iaparentapplib_jni_ChildDataManagerJNI_GetRecordedPurchaseResponseForShopItem(JNIEnv *env, jclass cls, jstring providerItemId)
{
	sqlite3_stmt *st;
	int state = 3;
	store_lock(env);
	st = query(env, "SELECT state FROM purchase_state WHERE provider_item_id = ?", "s", providerItemId);
	if (next_row(st))
		state = sqlite3_column_int(st, 0);
	sqlite3_finalize(st);
	store_unlock();
	return enum_at(env, SHOP_ITEM "$ShopItemPurchaseState", state);
}

/* A stored setting's value in *value; 0 when the setting was never set. */
static int read_setting(JNIEnv *env, jstring name, int *value)
{
	sqlite3_stmt *st;
	int found;
	store_lock(env);
	st = query(env, "SELECT value FROM setting WHERE name = ?", "s", name);
	found = next_row(st);
	*value = found ? sqlite3_column_int(st, 0) : 0;
	sqlite3_finalize(st);
	store_unlock();
	return found;
}

static void write_setting(JNIEnv *env, jstring name, int value)
{
	store_lock(env);
	exec(env, "INSERT OR REPLACE INTO setting VALUES (?, ?)", "si", name, value);
	store_unlock();
}

JNIEXPORT jboolean JNICALL Java_com_norbedor_iaparentapplib_jni_ChildDataManagerJNI_GetBooleanSetting(JNIEnv *env, jclass cls, jstring name)
{
	int value;
	read_setting(env, name, &value);
	return value != 0;
}

JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_jni_ChildDataManagerJNI_SetBooleanSetting(JNIEnv *env, jclass cls, jstring name, jboolean value)
{
	write_setting(env, name, value ? 1 : 0);
}

JNIEXPORT jint JNICALL Java_com_norbedor_iaparentapplib_jni_ChildDataManagerJNI_GetIntSetting(JNIEnv *env, jclass cls, jstring name)
{
	int value;
	read_setting(env, name, &value);
	return value;
}

JNIEXPORT void JNICALL Java_com_norbedor_iaparentapplib_jni_ChildDataManagerJNI_SetIntSetting(JNIEnv *env, jclass cls, jstring name, jint value)
{
	write_setting(env, name, value);
}

/* 0 not set, 1 false, 2 true. */
JNIEXPORT jint JNICALL Java_com_norbedor_iaparentapplib_jni_ChildDataManagerJNI_GetTriStateBooleanSettingInternal(JNIEnv *env, jclass cls, jstring name)
{
	int value;
	if (!read_setting(env, name, &value))
		return 0;
	return value ? 2 : 1;
}
