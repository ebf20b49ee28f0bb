-- Schema and seed rows of the asset database src/main/assets/QuickMemo.sqlite, which
-- SQLiteManager.copyDatabase copies over the empty file on first open.
-- Generate the asset (python3):
--   python3 -c "import sqlite3; c = sqlite3.connect('src/main/assets/QuickMemo.sqlite'); c.executescript(open('src/main/db/QuickMemo.sql').read()); c.close()"
-- (delete the old asset first). Timestamps are Unix seconds (schema version 24).

CREATE TABLE MST_DB_STATUS(
    version INTEGER NOT NULL DEFAULT 0,
    password TEXT,
    uuid TEXT NOT NULL DEFAULT '',
    nickname TEXT NOT NULL DEFAULT ''
);

CREATE TABLE USER_CATEGORY(
    category_id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT DEFAULT '',
    sort INTEGER DEFAULT 0,
    deleted INTEGER DEFAULT 0,
    secret INTEGER DEFAULT 0
);

CREATE TABLE USER_NOTE(
    note_id INTEGER PRIMARY KEY AUTOINCREMENT,
    category_id INTEGER,
    name TEXT DEFAULT '',
    sort INTEGER DEFAULT 0,
    bg_no INTEGER DEFAULT 0,
    bg_type TEXT DEFAULT 'image',
    bg_fix INTEGER DEFAULT 0,
    last_page INTEGER DEFAULT 0,
    badge_count INTEGER DEFAULT 0,
    favorite INTEGER DEFAULT 0,
    secret INTEGER DEFAULT 0,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE USER_HUSEN(
    serial INTEGER PRIMARY KEY AUTOINCREMENT,
    note_id INTEGER,
    text TEXT DEFAULT '',
    width INTEGER,
    bg_type TEXT,
    bg_no INTEGER,
    bg_name TEXT DEFAULT '',
    text_color INTEGER,
    text_size INTEGER,
    x INTEGER,
    y INTEGER,
    page INTEGER DEFAULT 0,
    create_time INTEGER,
    update_time INTEGER,
    checked INTEGER DEFAULT 0,
    deleted INTEGER DEFAULT 0,
    depth INTEGER DEFAULT 0,
    depth_update_time INTEGER
);

CREATE TABLE USER_HUSEN_LOG(
    serial INTEGER,
    text TEXT,
    bg_no INTEGER,
    text_color INTEGER,
    text_size INTEGER,
    create_time INTEGER,
    bg_type TEXT,
    bg_name TEXT,
    width INTEGER,
    log_name TEXT
);

CREATE TABLE USER_HUSEN_LIST(
    note_id INTEGER,
    sort INTEGER,
    bg_type TEXT,
    bg_no INTEGER,
    bg_name TEXT
);

CREATE TABLE USER_TIMER(
    timer_id INTEGER PRIMARY KEY AUTOINCREMENT,
    serial INTEGER,
    alert_time INTEGER,
    repeat_type INTEGER DEFAULT 0,
    alarm_name TEXT DEFAULT ''
);

CREATE TABLE USER_PHOTO(
    photo_id INTEGER PRIMARY KEY AUTOINCREMENT,
    note_id INTEGER,
    a REAL,
    b REAL,
    c REAL,
    d REAL,
    tx REAL,
    ty REAL,
    x INTEGER,
    y INTEGER,
    width INTEGER,
    height INTEGER,
    object_x INTEGER,
    depth INTEGER DEFAULT 0,
    page INTEGER DEFAULT 0,
    asset_url TEXT,
    depth_update_time INTEGER
);

CREATE TABLE USER_IMG_HUSEN(
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    path TEXT DEFAULT '',
    server_path TEXT DEFAULT '',
    uploaded INTEGER DEFAULT 0,
    create_time INTEGER,
    server_id INTEGER DEFAULT 0
);

CREATE TABLE USER_ADDED_HUSEN(
    path TEXT,
    create_time INTEGER,
    sort INTEGER DEFAULT 0
);

CREATE TABLE USER_ADDED_IMG(
    id INTEGER
);

CREATE TABLE USER_FOLLOW(
    user_id INTEGER,
    create_time INTEGER
);

CREATE TABLE USER_MENU(
    menu_index INTEGER,
    name TEXT,
    status INTEGER DEFAULT 0
);

-- One status row: current schema version, no passcode.
INSERT INTO MST_DB_STATUS(version, password, uuid, nickname) VALUES(24, NULL, '', '');

-- The normal category and note 1, which PropertyDirector.getNoteId() opens by default
-- (badge_count 1 as INSERT_NOTE gives new notes; background mipmap bg0).
INSERT INTO USER_CATEGORY(category_id, name, sort, secret) VALUES(1, 'category', 0, 0);
INSERT INTO USER_NOTE(note_id, category_id, name, sort, bg_no, bg_type, bg_fix, last_page, badge_count, secret)
    VALUES(1, 1, 'note', 0, 0, 'image', 0, 0, 1, 0);

-- The secret category and note, as SQL.INSERT_NEW_SECRET_CATEGORY/NOTE recreate them.
INSERT INTO USER_CATEGORY(name, secret) VALUES('secret', 1);
INSERT INTO USER_NOTE(category_id, name, secret) VALUES((SELECT category_id FROM USER_CATEGORY WHERE secret = 1 limit 1), 'secret note', 1);

-- Canvas menu slots menuButton1..5 (names from CanvasMenuView.invokeFunc).
INSERT INTO USER_MENU(menu_index, name, status) VALUES(1, 'selecthusen', 0);
INSERT INTO USER_MENU(menu_index, name, status) VALUES(2, 'selectbg', 0);
INSERT INTO USER_MENU(menu_index, name, status) VALUES(3, 'plstrash', 0);
INSERT INTO USER_MENU(menu_index, name, status) VALUES(4, 'export', 0);
INSERT INTO USER_MENU(menu_index, name, status) VALUES(5, 'backup', 0);

-- SQLiteManager's helper version is 1: with 0 the reopen in copyDatabase would run onCreate again.
PRAGMA user_version = 1;
