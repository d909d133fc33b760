/*
 * Tests how a SQLite client database is patched. Each test opens a new database file in a
 * temporary directory, and most first load a legacy schema and data from the legacy.sql resource
 * and then call PatchTablesBean.patchTables(). The nested LegacyUpgrade tests each run the upgrade
 * while capturing the bean's log records, then check columns, moved users, renumbered channels,
 * carried-over messages, dropped search tables, foreign-key behaviour and the patches table. The
 * outer tests cover a second run, a gap in recipient ids, patches marked applied in advance, and a
 * group with a valid master key.
 */
package io.pelvilin.clientdata;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class PatchTablesBeanTest {

    /**
     * Every patch identifier expected in the patches table after a full run, sorted as ORDER BY
     * identifier returns them.
     */
    private static final List<String> PATCH_IDENTIFIERS = List.of(
            "0001_MarkAllMessagesRead",
            "0002_CreateTableThread",
            "0003_ThreadAddColumnOriginalHash",
            "0004_ThreadAddColumns",
            "0005_AddIndexOnMessage",
            "0006_ThreadAddColumnMain"
    );

    /**
     * JUnit supplies a new empty directory for each test, so no database file carries over between
     * tests.
     */
    @TempDir
    Path directory;

    private Connection connection;
    private SqliteStorageBean storageBean;
    private PatchTablesBean patchTablesBean;

    /**
     * Runs before every test, including the nested ones, so each gets its own connection, storage
     * bean and patch bean.
     */
    @BeforeEach
    void openDatabase() throws SQLException {
        connection = DriverManager.getConnection("jdbc:sqlite:" + directory.resolve("client.db"));
        storageBean = new SqliteStorageBean(connection);
        patchTablesBean = new PatchTablesBean(storageBean);
    }

    @AfterEach
    void closeDatabase() throws SQLException {
        connection.close();
    }

    /**
     * Runs the whole resource script through one executeUpdate call on the test connection.
     */
    private void loadLegacyDatabase() throws SQLException, IOException {
        try (InputStream script = getClass().getResourceAsStream("/legacy.sql");
             Statement statement = connection.createStatement()) {
            statement.executeUpdate(new String(script.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads every row of a query into lists of column values from getObject, so assertions can
     * compare whole result sets with List.equals.
     */
    private List<List<Object>> rows(String sql) throws SQLException {
        final List<List<Object>> rows = new ArrayList<>();
        try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql)) {
            while (result.next()) {
                final List<Object> row = new ArrayList<>();
                for (int column = 1; column <= result.getMetaData().getColumnCount(); column++) {
                    row.add(result.getObject(column));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private List<String> columnNames(String table) throws SQLException {
        return rows("PRAGMA table_info(" + table + ")").stream().map(row -> (String) row.get(1)).toList();
    }

    @Nested
    class LegacyUpgrade {

        /**
         * Holds every record the patch bean logs during upgrade(), for the tests that check logged
         * errors.
         */
        private final List<LogRecord> logRecords = new ArrayList<>();

        /**
         * The handler is removed in finally so it can't outlive this test's upgrade, even when
         * patchTables throws.
         */
        @BeforeEach
        void upgrade() throws SQLException, IOException {
            loadLegacyDatabase();
            final Logger logger = Logger.getLogger(PatchTablesBean.class.getName());
            final Handler handler = new Handler() {
                @Override
                public void publish(LogRecord record) {
                    logRecords.add(record);
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            };
            logger.addHandler(handler);
            try {
                patchTablesBean.patchTables();
            } finally {
                logger.removeHandler(handler);
            }
        }

        @Test
        void everyTableHasItsCurrentColumns() throws SQLException {
            // Every data class listed must have each of its declared columns after the upgrade.
            for (IdData<?> data : List.of(storageBean.getRecipientData(), storageBean.getUserData(), storageBean.getGroupData(),
                    storageBean.getGroupData().getMembershipData(), storageBean.getChannelData(), storageBean.getMessageData(),
                    storageBean.getReceiptData(), storageBean.getAttachmentData(), storageBean.getQuoteData(), storageBean.getReactionData(),
                    storageBean.getDraftData(), storageBean.getStickerPackData(), storageBean.getStickerData(), storageBean.getCanvasData(),
                    storageBean.getCanvasEntryData(), storageBean.getCallData(), storageBean.getBadgeData(), storageBean.getDistributionListData(),
                    storageBean.getProxyData(), storageBean.getPollData(), storageBean.getPollVoteData())) {
                final List<String> columns = columnNames(data.getTableName());
                for (Field field : data.getFields()) {
                    assertTrue(columns.contains(field.getColumnName()), data.getTableName() + " lacks " + field.getColumnName());
                }
            }
            // Columns removed by the upgrade must be absent.
            assertFalse(columnNames("recipient").contains("username"));
            assertFalse(columnNames("message").contains("mentions"));
            assertFalse(columnNames("message").contains("channel_id"));
            assertFalse(columnNames("groups").contains("group_id"));
            // The thread table's columns must match exactly, in order, as the thread patches leave
            // them.
            assertEquals(List.of("_id", "message_id", "original_hash", "title", "date_modified", "main"), columnNames("thread"));
            assertEquals(1, rows("SELECT name FROM sqlite_master WHERE type = 'index' AND name = 'idx_message_parent_path'").size());
        }

        @Test
        void usersAreMovedOutOfRecipients() throws SQLException {
            // Accounts are moved first, then contacts
            assertEquals(List.of(
                    List.of(1, 2, 0, "me.00", "+15550000"),
                    List.of(2, 1, 1, "alice.01", "+15550001"),
                    List.of(3, 4, 1, "bob.02", "+15550002")
            ), rows("SELECT u._id, u.recipient_id, r.type, u.username, u.e164 FROM users u JOIN recipient r ON r._id = u.recipient_id ORDER BY u._id"));
            // Memberships now point at users rather than recipients, and keep the old string group
            // ids.
            assertEquals(List.of(
                    List.of("__signal_group__v2__!0a0b", "alice.01"),
                    List.of("__signal_group__v2__!0a0b", "bob.02"),
                    List.of("__signal_group__v2__!0c0d", "me.00")
            ), rows("SELECT m.group_id, u.username FROM group_membership m JOIN users u ON u._id = m.user_id ORDER BY m._id"));
        }

        @Test
        void channelsAndDraftsPointAtTheNewIds() throws SQLException {
            // Channels keyed by recipient 1 and 3 come first, then one for each group and user that had none
            assertEquals(List.of(List.of(1, 1), List.of(2, 3), List.of(3, 5), List.of(4, 2), List.of(5, 4)),
                    rows("SELECT _id, recipient_id FROM channel ORDER BY _id"));
            // Channel 2 belongs to recipient 3, which is group 1 below, so the group's draft moved
            // to the new channel id.
            assertEquals(List.of(List.of(2, "draft for the group")), rows("SELECT channel_id, text FROM draft"));
            assertEquals(List.of(List.of(1, 3), List.of(2, 5)), rows("SELECT _id, recipient_id FROM groups ORDER BY _id"));
            // Every channel ends up with last_read and entity_key filled in.
            assertEquals(List.of(List.of(0)), rows("SELECT COUNT(*) FROM channel WHERE last_read IS NULL OR entity_key IS NULL"));
        }

        @Test
        void messagesAndTheirRowsAreCarriedOver() throws SQLException {
            // Message 3 names 4 as its latest revision and message 4 names 3 as its original, so
            // that link survives the upgrade along with the body ranges.
            assertEquals(List.of(
                    Arrays.asList(1, 1, 2, null, null, "MENTION:0,5"),
                    Arrays.asList(2, 2, 3, null, null, "BOLD:0,5;MENTION:6,5"),
                    Arrays.asList(3, 2, 1, 4, null, null),
                    Arrays.asList(4, 2, 1, null, 3, null)
            ), rows("SELECT _id, from_recipient_id, to_recipient_id, latest_revision_id, original_message_id, body_ranges FROM message ORDER BY _id"));
            assertEquals(List.of(List.of("menu.png", "lunch today"), List.of("map.png", "see you later")),
                    rows("SELECT a.file_name, m.body FROM attachment a JOIN message m ON m._id = a.message_id ORDER BY a._id"));
            assertEquals(List.of(List.of("see you later", "hello there")),
                    rows("SELECT m.body, q.body FROM quote JOIN message m ON m._id = quote.message_id JOIN message q ON q._id = quote.quoted_message_id"));
            assertEquals(List.of(List.of("lunch today", 4)), rows("SELECT m.body, r.recipient_id FROM reaction r JOIN message m ON m._id = r.message_id"));
            assertEquals(List.of(List.of("Dogs", 0, "dog"), List.of("Cats", 0, "cat"), List.of("Dogs", 1, "puppy")),
                    rows("SELECT p.title, s.position, s.emoji FROM sticker s JOIN sticker_pack p ON p._id = s.pack_id ORDER BY s._id"));
            // The full-text index must find 'lunch' in message 2 after the upgrade.
            assertEquals(List.of(List.of(2)), rows("SELECT rowid FROM search_fts WHERE search_fts MATCH 'lunch'"));
        }

        @Test
        void oldRecipientSearchIsGone() throws SQLException {
            // In LIKE, _ matches exactly one character, so the second pattern covers any name of
            // that length with that prefix.
            assertEquals(List.of(), rows("SELECT name FROM sqlite_master WHERE name LIKE 'search_recipient_fts%' OR name LIKE 'recipient_a_'"));
        }

        @Test
        void deletingTheLockingRecipientOnlyClearsTheLock() throws SQLException {
            try (Statement statement = connection.createStatement()) {
                statement.execute("PRAGMA foreign_keys = ON");
                statement.executeUpdate("INSERT INTO recipient (_id, type) VALUES (9, 1)");
                statement.executeUpdate("INSERT INTO canvas (_id, locked_since, locked_by_recipient_id) VALUES (1, 1000, 9)");
                statement.executeUpdate("INSERT INTO canvas_entry (canvas_id, body) VALUES (1, 'plan')");
                statement.executeUpdate("DELETE FROM recipient WHERE _id = 9");
            }
            // The canvas and its entry remain; only the lock column was set to null.
            assertEquals(List.of(Arrays.asList(null, "plan")),
                    rows("SELECT c.locked_by_recipient_id, e.body FROM canvas c JOIN canvas_entry e ON e.canvas_id = c._id"));
        }

        @Test
        void groupWithInvalidMasterKeyIsLoggedAndSkipped() throws SQLException {
            // Each of the two SEVERE records must carry an InvalidInputException.
            final List<LogRecord> severe = logRecords.stream().filter(record -> record.getLevel() == Level.SEVERE).toList();
            assertEquals(2, severe.size());
            severe.forEach(record -> assertInstanceOf(InvalidInputException.class, record.getThrown()));
            // No group got an identifier, yet all six patches are still recorded, so a bad key
            // doesn't stop the run.
            assertEquals(List.of(List.of(0)), rows("SELECT COUNT(*) FROM groups WHERE group_identifier IS NOT NULL"));
            assertEquals(PATCH_IDENTIFIERS, rows("SELECT identifier FROM patches ORDER BY identifier").stream().map(row -> row.get(0)).toList());
        }
    }

    @Test
    void secondRunAppliesNothing() throws SQLException, IOException {
        loadLegacyDatabase();
        patchTablesBean.patchTables();
        // applied_at is read before the second run; an unchanged result afterwards shows nothing
        // was reapplied or re-recorded.
        final List<List<Object>> applied = rows("SELECT identifier, applied_at FROM patches ORDER BY identifier");

        patchTablesBean.patchTables();

        assertEquals(PATCH_IDENTIFIERS.size(), applied.size());
        assertEquals(applied, rows("SELECT identifier, applied_at FROM patches ORDER BY identifier"));
    }

    @Test
    void recipientsAfterAGapKeepTheirUsers() throws SQLException, IOException {
        loadLegacyDatabase();
        // Moving recipient 4 to 7 leaves a gap in the ids; the rows that point at it are moved too
        // so the data stays consistent.
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("UPDATE recipient SET _id = 7 WHERE _id = 4");
            statement.executeUpdate("UPDATE group_membership SET recipient_id = 7 WHERE recipient_id = 4");
            statement.executeUpdate("UPDATE reaction SET recipient_id = 7 WHERE recipient_id = 4");
        }

        patchTablesBean.patchTables();

        assertEquals(List.of(List.of("me.00", 0), List.of("alice.01", 1), List.of("bob.02", 1)),
                rows("SELECT u.username, r.type FROM users u JOIN recipient r ON r._id = u.recipient_id ORDER BY u._id"));
        // After the gap, bob.02 still owns the reaction and has exactly one channel.
        assertEquals(List.of(List.of("bob.02")), rows("SELECT u.username FROM reaction JOIN users u ON u.recipient_id = reaction.recipient_id"));
        assertEquals(List.of(List.of(1)), rows("SELECT COUNT(*) FROM channel c JOIN users u ON u.recipient_id = c.recipient_id WHERE u.username = 'bob.02'"));
    }

    @Test
    void patchesMarkedAppliedAreNotRun() throws SQLException {
        // The patches table must exist before markPatchesApplied writes to it.
        storageBean.getPatchData().createTable();

        patchTablesBean.markPatchesApplied();
        patchTablesBean.patchTables();

        assertEquals(PATCH_IDENTIFIERS, rows("SELECT identifier FROM patches ORDER BY identifier").stream().map(row -> row.get(0)).toList());
        // The thread table would come from a patch, so its absence shows that marked patches were
        // skipped.
        assertEquals(List.of(), rows("SELECT name FROM sqlite_master WHERE name = 'thread'"));
    }

    @Test
    void groupWithValidMasterKeyGetsItsIdentifier() throws Exception {
        // The test is skipped, not failed, on other architectures, since deriving the identifier
        // loads libsignal's native code.
        assumeTrue("amd64".equals(System.getProperty("os.arch")) || "x86_64".equals(System.getProperty("os.arch")),
                "libsignal's native library ships for x86_64 Linux only");
        loadLegacyDatabase();
        final byte[] masterKey = new byte[GroupMasterKey.SIZE];
        Arrays.fill(masterKey, (byte) 7);
        // The expected identifier is derived from the key with libsignal itself, and the group id
        // string is built from it with the same prefix the legacy rows use.
        final byte[] groupIdentifier = GroupSecretParams.deriveFromMasterKey(new GroupMasterKey(masterKey))
                .getPublicParams().getGroupIdentifier().serialize();
        final String groupId = "__signal_group__v2__!" + HexFormat.of().formatHex(groupIdentifier);
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("INSERT INTO recipient (_id, type) VALUES (6, 2)");
            statement.executeUpdate("INSERT INTO groups (recipient_id, group_id, master_key) VALUES (6, '" + groupId + "', x'"
                    + HexFormat.of().formatHex(masterKey) + "')");
            statement.executeUpdate("INSERT INTO group_membership (group_id, recipient_id) VALUES ('" + groupId + "', 1), ('" + groupId + "', 4)");
        }

        patchTablesBean.patchTables();

        final List<List<Object>> group = rows("SELECT _id, group_identifier FROM groups WHERE recipient_id = 6");
        // The new group follows the two legacy groups, so it gets _id 3, and its stored identifier
        // must equal the derived one.
        assertEquals(3, group.get(0).get(0));
        assertArrayEquals(groupIdentifier, (byte[]) group.get(0).get(1));
        // The memberships inserted for recipients 1 and 4 now resolve to alice.01 and bob.02.
        assertEquals(List.of(List.of("alice.01"), List.of("bob.02")),
                rows("SELECT u.username FROM group_membership m JOIN users u ON u._id = m.user_id WHERE m.group_id = 3 ORDER BY m._id"));
    }
}
