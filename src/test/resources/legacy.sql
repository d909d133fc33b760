-- A database of the oldest layout that PatchTablesBean's legacy patches upgrade.
-- Load it with: sqlite3 legacy.db < src/test/resources/legacy.sql
CREATE TABLE recipient (
    _id INTEGER PRIMARY KEY,
    type INTEGER NOT NULL,
    e164 VARCHAR(255),
    aci VARCHAR(255),
    pni VARCHAR(255),
    profile_key BLOB,
    profile_key_credential VARCHAR(255),
    sealed_sender_mode INTEGER,
    about VARCHAR(255),
    about_emoji VARCHAR(255),
    registered INTEGER,
    unregistered_timestamp INTEGER,
    profile_avatar_url VARCHAR(255),
    profile_avatar_file VARCHAR(255),
    profile_given_name VARCHAR(255),
    profile_family_name VARCHAR(255),
    system_given_name VARCHAR(255),
    system_family_name VARCHAR(255),
    username VARCHAR(255)
);
CREATE VIRTUAL TABLE search_recipient_fts USING fts5(username, e164, profile_given_name, content='recipient', content_rowid='_id');
CREATE TRIGGER recipient_ai AFTER INSERT ON recipient BEGIN
    INSERT INTO search_recipient_fts(rowid, username, e164, profile_given_name) VALUES (new._id, new.username, new.e164, new.profile_given_name);
END;
CREATE TRIGGER recipient_au AFTER UPDATE ON recipient BEGIN
    INSERT INTO search_recipient_fts(search_recipient_fts, rowid, username, e164, profile_given_name) VALUES ('delete', old._id, old.username, old.e164, old.profile_given_name);
    INSERT INTO search_recipient_fts(rowid, username, e164, profile_given_name) VALUES (new._id, new.username, new.e164, new.profile_given_name);
END;
CREATE TRIGGER recipient_ad AFTER DELETE ON recipient BEGIN
    INSERT INTO search_recipient_fts(search_recipient_fts, rowid, username, e164, profile_given_name) VALUES ('delete', old._id, old.username, old.e164, old.profile_given_name);
END;

CREATE TABLE groups (
    recipient_id INTEGER PRIMARY KEY,
    group_id VARCHAR(255) NOT NULL,
    storage_service_id BLOB,
    master_key BLOB NOT NULL,
    blocked BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE group_membership (group_id TEXT NOT NULL, recipient_id INTEGER NOT NULL);
CREATE TABLE channel (recipient_id INTEGER PRIMARY KEY);
CREATE TABLE draft (channel_id INTEGER PRIMARY KEY, text TEXT);

CREATE TABLE message (
    channel_id INTEGER NOT NULL,
    from_recipient_id INTEGER,
    to_recipient_id INTEGER,
    latest_revision_id INTEGER,
    original_message_id INTEGER,
    type INTEGER NOT NULL,
    body TEXT,
    body_ranges TEXT,
    mentions TEXT
);
CREATE VIRTUAL TABLE search_fts USING fts5(body, content='message');
CREATE TRIGGER message_ai AFTER INSERT ON message BEGIN
    INSERT INTO search_fts(rowid, body) VALUES (new.rowid, new.body);
END;
CREATE TRIGGER message_au AFTER UPDATE ON message BEGIN
    INSERT INTO search_fts(search_fts, rowid, body) VALUES ('delete', old.rowid, old.body);
    INSERT INTO search_fts(rowid, body) VALUES (new.rowid, new.body);
END;
CREATE TRIGGER message_ad AFTER DELETE ON message BEGIN
    INSERT INTO search_fts(search_fts, rowid, body) VALUES ('delete', old.rowid, old.body);
END;
CREATE TABLE attachment (message_id INTEGER NOT NULL, file_name TEXT);
CREATE TABLE quote (message_id INTEGER NOT NULL, quoted_message_id INTEGER NOT NULL);
CREATE TABLE reaction (message_id INTEGER NOT NULL, recipient_id INTEGER NOT NULL, emoji TEXT);
CREATE TABLE sticker_pack (pack_id BLOB, title TEXT);
CREATE TABLE sticker (pack_id INTEGER NOT NULL, position INTEGER NOT NULL, emoji TEXT, PRIMARY KEY (pack_id, position));

-- type: 0 account, 1 contact, 2 group
INSERT INTO recipient (_id, type, e164, aci, username, profile_given_name, profile_family_name, system_given_name, system_family_name) VALUES
    (1, 1, '+15550001', 'aci-alice', 'alice.01', 'Alice', 'Smith', 'Ali', NULL),
    (2, 0, '+15550000', 'aci-me', 'me.00', 'Me', NULL, NULL, NULL),
    (3, 2, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
    (4, 1, '+15550002', 'aci-bob', 'bob.02', 'Bob', 'Jones', NULL, NULL),
    (5, 2, NULL, NULL, NULL, NULL, NULL, NULL, NULL);
-- master keys that are not 32 bytes long are not valid
INSERT INTO groups (recipient_id, group_id, storage_service_id, master_key) VALUES
    (3, '__signal_group__v2__!0a0b', x'01', x'0102'),
    (5, '__signal_group__v2__!0c0d', x'02', x'0304');
INSERT INTO group_membership (group_id, recipient_id) VALUES
    ('__signal_group__v2__!0a0b', 1),
    ('__signal_group__v2__!0a0b', 4),
    ('__signal_group__v2__!0c0d', 2);
INSERT INTO channel (recipient_id) VALUES (1), (3);
INSERT INTO draft (channel_id, text) VALUES (3, 'draft for the group');
INSERT INTO message (channel_id, from_recipient_id, to_recipient_id, latest_revision_id, original_message_id, type, body, body_ranges, mentions) VALUES
    (1, 1, 2, NULL, NULL, 0, 'hello there', NULL, 'MENTION:0,5'),
    (3, 2, 3, NULL, NULL, 1, 'lunch today', 'BOLD:0,5', 'MENTION:6,5'),
    (1, 2, 1, 4, NULL, 1, 'see you soon', NULL, NULL),
    (1, 2, 1, NULL, 3, 1, 'see you later', NULL, NULL);
INSERT INTO attachment (message_id, file_name) VALUES (2, 'menu.png'), (4, 'map.png');
INSERT INTO quote (message_id, quoted_message_id) VALUES (4, 1);
INSERT INTO reaction (message_id, recipient_id, emoji) VALUES (2, 4, '+1');
INSERT INTO sticker_pack (pack_id, title) VALUES (x'aa', 'Cats'), (x'bb', 'Dogs');
INSERT INTO sticker (pack_id, position, emoji) VALUES (2, 0, 'dog'), (1, 0, 'cat'), (2, 1, 'puppy');
