/*
 * Tests the user search against a real SQLite file. Before each test, the recipient, user and
 * search tables are built on a fresh connection, and one group recipient and three users are
 * inserted with raw SQL. The tests compare searchUsers results with UserDbRecord values built from
 * the same inserted columns. Edits made straight to the users table must show up in later
 * searches, and dropTable must leave no index tables or user triggers behind.
 */
package io.pelvilin.clientdata.search;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class SearchRecipientDataTest {

    /**
     * JUnit gives each test its own directory, so every test starts from an empty client.db.
     */
    @TempDir
    Path directory;

    private Connection connection;
    private SearchRecipientData searchRecipientData;
    private UserDbRecord alice;
    private UserDbRecord bob;

    @BeforeEach
    void createTables() throws SQLException {
        connection = DriverManager.getConnection("jdbc:sqlite:" + directory.resolve("client.db"));
        final SqliteStorageBean storageBean = new SqliteStorageBean(connection);
        storageBean.getRecipientData().createTable();
        storageBean.getUserData().createTable();
        searchRecipientData = new SearchRecipientData(connection, storageBean.getRecipientData(), storageBean.getUserData());
        // The search table is created last, after the two tables whose data objects it is given.
        searchRecipientData.createTable();

        // A group recipient first, so that each user's _id differs from its recipient_id
        addRecipient(RecipientRecord.Type.GROUP);
        alice = addUser("+15550001", "alice.01", "Alice", "Smith", null, null);
        bob = addUser("+15550002", "bob.02", "Robert", null, "Alistair", "Jones");
        addUser("+15550003", "carol.03", "Carol", null, null, null);
    }

    @AfterEach
    void closeDatabase() throws SQLException {
        connection.close();
    }

    /**
     * Returns the new row's _id, read with last_insert_rowid on the same connection that did the
     * insert; the entity key is a fresh RecipientKey.
     */
    private long addRecipient(RecipientRecord.Type type) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO recipient (entity_key, type) VALUES (?, ?)")) {
            statement.setBytes(1, new RecipientKey().getKey());
            statement.setInt(2, type.type);
            statement.executeUpdate();
        }
        try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery("SELECT last_insert_rowid()")) {
            return result.getLong(1);
        }
    }

    /**
     * Each user gets its own CONTACT recipient, and that recipient's entity_key is read back so
     * the expected record holds the same recipient key the search returns.
     */
    private UserDbRecord addUser(String e164, String username, String profileGivenName, String profileFamilyName,
                                 String systemGivenName, String systemFamilyName) throws SQLException {
        final long recipientId = addRecipient(RecipientRecord.Type.CONTACT);
        final UserKey userKey = new UserKey();
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO users (recipient_id, entity_key, e164, username, "
                + "profile_given_name, profile_family_name, system_given_name, system_family_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            statement.setLong(1, recipientId);
            statement.setBytes(2, userKey.getKey());
            statement.setString(3, e164);
            statement.setString(4, username);
            statement.setString(5, profileGivenName);
            statement.setString(6, profileFamilyName);
            statement.setString(7, systemGivenName);
            statement.setString(8, systemFamilyName);
            statement.executeUpdate();
        }
        try (PreparedStatement statement = connection.prepareStatement("SELECT entity_key FROM recipient WHERE _id = ?")) {
            statement.setLong(1, recipientId);
            try (ResultSet result = statement.executeQuery()) {
                return new UserDbRecord(userKey, new RecipientKey(result.getBytes(1)), e164, username, profileGivenName, profileFamilyName,
                        systemGivenName, systemFamilyName);
            }
        }
    }

    private void execute(String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    @Test
    void findsUsersByTheStartOfAWord() {
        // Ordered by username, descending
        assertEquals(List.of(bob, alice), searchRecipientData.searchUsers("ali"));
        // Only Robert starts with rob, so a match in the middle of a word would add no one here.
        assertEquals(List.of(bob), searchRecipientData.searchUsers("rob"));
        // The e164 is stored with a leading '+', yet the bare digits are expected to match it.
        assertEquals(List.of(bob), searchRecipientData.searchUsers("15550002"));
        // A double quote is searched as text
        assertEquals(List.of(bob, alice), searchRecipientData.searchUsers("\"ali"));
        // The whole input is expected to be taken as one piece of text, so OR does not join two
        // searches and carol is not returned.
        assertEquals(List.of(), searchRecipientData.searchUsers("ali\" OR \"carol"));
    }

    @Test
    void followsUpdatesAndDeletes() throws SQLException {
        execute("UPDATE users SET username = 'zora.01', profile_given_name = 'Zora' WHERE username = 'alice.01'");
        execute("DELETE FROM users WHERE username = 'bob.02'");

        // The old username and given name no longer match alice's row, and bob's Alistair left
        // with his deleted row, so ali finds nothing.
        assertEquals(List.of(), searchRecipientData.searchUsers("ali"));
        // The expected record keeps the original keys, e164 and family name, so the hit must be
        // the updated row rather than a new one.
        assertEquals(List.of(new UserDbRecord(alice.key(), alice.recipientKey(), alice.e164(), "zora.01", "Zora", "Smith", null, null)),
                searchRecipientData.searchUsers("zor"));
    }

    @Test
    void dropTableRemovesTheIndexAndItsTriggers() throws SQLException {
        searchRecipientData.dropTable();

        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT name FROM sqlite_master WHERE name LIKE 'search_recipient_fts%' OR name LIKE 'user_a_'")) {
            // Any row left here would be a leftover index table or user trigger.
            assertFalse(result.next());
        }
        // Without the triggers, users are written without touching the index
        addUser("+15550004", "dave.04", "Dave", null, null, null);
    }
}
