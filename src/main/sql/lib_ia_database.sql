-- The parent portal core's store: the schema and catalogue rows of the database that ships as the
-- raw resource lib_ia_database (build/android.sh makes it with the sqlite3 CLI). On the first run
-- PlatformInterface_JNI.getOrCreateDatabase() copies it to <filesDir>/ia_database.db, which the
-- native core (src/main/c) then reads and writes.

-- Activities, one row per activity and list: 'store' (AddActivities), 'cache' (the offline feed
-- cache) and 'favourite' (a copy of each favourited activity). child_activity marks a ChildActivity.
CREATE TABLE activity (
	list TEXT NOT NULL, pos INTEGER NOT NULL, id TEXT NOT NULL, category TEXT, type INTEGER,
	title TEXT, url TEXT, image_url TEXT, local_image_url TEXT, summary TEXT, published_at TEXT,
	published_by TEXT, child_id TEXT, content_id TEXT, comment_count INTEGER, has_fetched_content INTEGER,
	html_offline TEXT, html TEXT, is_high_fived INTEGER, position_in_feed INTEGER,
	child_activity INTEGER NOT NULL DEFAULT 0, game_id TEXT, type_tag TEXT, description TEXT,
	time_created INTEGER, game_content_url TEXT, awarded_pin_id TEXT, created_artifact_id TEXT,
	PRIMARY KEY (list, id));
CREATE TABLE high_five (activity_id TEXT PRIMARY KEY);

-- Bool and int settings share one table; a row means the setting was set. The first-run flag is
-- the row 'FirstRunDone'.
CREATE TABLE setting (name TEXT PRIMARY KEY, value INTEGER NOT NULL);

-- The signed-in parent, kept for offline sign-in; at most one row.
CREATE TABLE user (id TEXT, name TEXT, email TEXT, bearer_token TEXT, refresh_token TEXT, client_id TEXT);

CREATE TABLE child_profile (id TEXT PRIMARY KEY, parent_id TEXT NOT NULL, first_name TEXT NOT NULL,
	avatar_url TEXT, date_of_birth TEXT, gender INTEGER NOT NULL DEFAULT 0);
CREATE TABLE artifact (id TEXT PRIMARY KEY, child_id TEXT NOT NULL, display_name TEXT, game_id TEXT,
	creation_type TEXT, thumbnail_url TEXT, creation_step INTEGER, time_created INTEGER);

-- Pins: the catalogue of templates, and the pins claimed by a parent (child_id '') and children.
-- Image urls that start with '/' are paths on the server that the LIB_server_url setting names.
CREATE TABLE pin_template (id TEXT PRIMARY KEY, name TEXT NOT NULL, description TEXT,
	thumbnail_url TEXT, large_image_url TEXT, full_size_image_url TEXT,
	category_id TEXT, category_name TEXT, collection_id TEXT, collection_name TEXT);
CREATE TABLE pin (id TEXT PRIMARY KEY, parent_id TEXT NOT NULL, child_id TEXT NOT NULL, game_id TEXT,
	template_id TEXT NOT NULL, time_created INTEGER, UNIQUE (parent_id, child_id, template_id));

-- The shop: items with their Google SKUs, the entitlements that each gives (required = 0) or needs
-- (required = 1), the entitlements owned, and the purchase state recorded per provider item id
-- (a ShopItem.ShopItemPurchaseState ordinal).
CREATE TABLE shop_item (id TEXT PRIMARY KEY, provider_item_id TEXT NOT NULL, google_sku TEXT NOT NULL,
	game_id TEXT, title TEXT, description TEXT, long_description TEXT, start_time INTEGER, end_time INTEGER,
	apple_store_link TEXT, apple_url_scheme TEXT);
CREATE TABLE shop_item_entitlement (shop_item_id TEXT NOT NULL, entitlement_id TEXT NOT NULL,
	required INTEGER NOT NULL DEFAULT 0);
CREATE TABLE entitlement (id TEXT PRIMARY KEY, has_entitlement INTEGER NOT NULL DEFAULT 0);
CREATE TABLE purchase_state (provider_item_id TEXT PRIMARY KEY, state INTEGER NOT NULL);

INSERT INTO pin_template VALUES
	('pin-1', 'Counting Star', 'Awarded to childName for counting to twenty.',
		'/images/pin-1.png', '/images/pin-1.png', '/images/pin-1.png',
		'numbers', 'Numbers', 'galaxy', 'Math Galaxy'),
	('pin-2', 'Shape Explorer', 'Awarded to childName for finding every shape on a planet.',
		'/images/pin-2.png', '/images/pin-2.png', '/images/pin-2.png',
		'shapes', 'Shapes', 'galaxy', 'Math Galaxy'),
	('pin-3', 'Addition Ace', 'Awarded to childName for adding up a whole rocket crew.',
		'/images/pin-3.png', '/images/pin-3.png', '/images/pin-3.png',
		'numbers', 'Numbers', 'galaxy', 'Math Galaxy'),
	('pin-4', 'Pattern Pilot', 'Awarded to childName for finishing a pattern trail.',
		'/images/pin-4.png', '/images/pin-4.png', '/images/pin-4.png',
		'patterns', 'Patterns', 'galaxy', 'Math Galaxy');

INSERT INTO shop_item VALUES
	('shop_planet_numbers', 'planet_numbers', 'com.pelvaza.mickeysmathgalaxy.planet_numbers', 'mickeysmathgalaxy',
		'Number Planet', 'Count and add on the Number Planet.', 'Twelve counting and adding games on the Number Planet.', 0, 0, NULL, NULL),
	('shop_planet_shapes', 'planet_shapes', 'com.pelvaza.mickeysmathgalaxy.planet_shapes', 'mickeysmathgalaxy',
		'Shape Planet', 'Find the shapes on the Shape Planet.', 'Twelve shape games on the Shape Planet.', 0, 0, NULL, NULL),
	('shop_planet_patterns', 'planet_patterns', 'com.pelvaza.mickeysmathgalaxy.planet_patterns', 'mickeysmathgalaxy',
		'Pattern Planet', 'Follow the trails on the Pattern Planet.', 'Twelve pattern games on the Pattern Planet.', 0, 0, NULL, NULL),
	('shop_all_planets', 'all_planets', 'com.pelvaza.mickeysmathgalaxy.all_planets', 'mickeysmathgalaxy',
		'All Planets', 'Every planet in the galaxy.', 'The Number, Shape and Pattern Planets together.', 0, 0, NULL, NULL);

INSERT INTO shop_item_entitlement VALUES
	('shop_planet_numbers', 'mmg_planet_numbers', 0),
	('shop_planet_shapes', 'mmg_planet_shapes', 0),
	('shop_planet_patterns', 'mmg_planet_patterns', 0),
	('shop_all_planets', 'mmg_planet_numbers', 0),
	('shop_all_planets', 'mmg_planet_shapes', 0),
	('shop_all_planets', 'mmg_planet_patterns', 0);

INSERT INTO entitlement (id) VALUES ('mmg_planet_numbers'), ('mmg_planet_shapes'), ('mmg_planet_patterns');
