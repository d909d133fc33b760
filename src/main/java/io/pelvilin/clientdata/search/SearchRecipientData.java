/*
 * Maintains an FTS5 full-text index over user name and number columns and searches it. createTable
 * builds an external-content virtual table that reads from the users table, with the users
 * recipient id as its rowid, and installs three triggers that copy every insert, update and delete
 * on the user table into the index. dropTable removes the virtual table, its shadow tables and
 * those triggers. searchUsers runs a prefix phrase MATCH, joins hits to the recipient table on
 * rowid and loads each full record through UserData by entity key, so createTable must have run
 * first.
 */
package io.pelvilin.clientdata.search;

import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldType;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.user.UserData;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class SearchRecipientData {

    private final static Logger LOG = Logger.getLogger(SearchRecipientData.class.getName());
    
    private static final String SNIPPET_WRAP = "...";

    private final DatabaseLayer databaseLayer;
    private final RecipientData recipientData;
    private final UserData userData;
    public static final String TABLE_NAME = "search_recipient_fts";

    /**
     * Columns of the index; Fields.values() order is also the column order used by the triggers,
     * so reordering constants changes which value lands in which column.
     */
    public enum Fields implements Field {
        /**
         * Left out of CREATE because the virtual table already has an implicit rowid; it is still
         * listed so triggers can write it and searches can join on it.
         */
        ROWID(FieldBuilder.newField("ROWID", FieldType.LONG).withIncludeInCreateTable(false)),
        ENTITY_KEY(FieldBuilder.newField("entity_key", FieldType.BLOB)),
        USERNAME(FieldBuilder.newField("username", FieldType.TEXT)),
        E164(FieldBuilder.newField("e164", FieldType.TEXT)),
        PROFILE_GIVEN_NAME(FieldBuilder.newField("profile_given_name", FieldType.TEXT)),
        PROFILE_FAMILY_NAME(FieldBuilder.newField("profile_family_name", FieldType.TEXT)),
        SYSTEM_GIVEN_NAME(FieldBuilder.newField("system_given_name", FieldType.TEXT)),
        SYSTEM_FAMILY_NAME(FieldBuilder.newField("system_family_name", FieldType.TEXT));

        public final Field field;

        Fields(FieldBuilder builder) {
            this.field = builder.build();
        }

        @Override
        public Field getFieldImpl() {
            return field;
        }

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }
    }

    /**
     * The search table gets its own DatabaseLayer on the shared connection; RecipientData supplies
     * the join table, UserData the trigger source table and the record lookup.
     */
    public SearchRecipientData(Connection connection, RecipientData recipientData, UserData userData) {
        this.databaseLayer = new DatabaseLayer(connection);
        this.recipientData = recipientData;
        this.userData = userData;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    public List<Field> getFields() {
        return List.of(Fields.values());
    }

    public void createTable() throws SQLException {
        databaseLayer
                .createVirtualTable(getTableName())
                .using("fts5")
                .content("users", UserData.Fields.RECIPIENT_ID.getColumnName())
                .fields(getFields().stream()
                        .filter(Field::includeInCreateTable)
                        .collect(Collectors.toList())
                )
                .execute();
        // Yields all eight names starting with ROWID, matching position by position the eight user
        // columns below, where the recipient id is first and so fills ROWID.
        String columns = getFields().stream()
                .map(Field::getColumnName)
                .collect(Collectors.joining(","));

        List<Field> recipientFields = List.of(
                UserData.Fields.RECIPIENT_ID,
                UserData.Fields.ENTITY_KEY,
                UserData.Fields.USERNAME,
                UserData.Fields.E164,
                UserData.Fields.PROFILE_GIVEN_NAME,
                UserData.Fields.PROFILE_FAMILY_NAME,
                UserData.Fields.SYSTEM_GIVEN_NAME,
                UserData.Fields.SYSTEM_FAMILY_NAME
        );
        // Both value lists keep the recipientFields order, which must stay aligned with the
        // columns list.
        String columnNamesForNew = recipientFields.stream()
                .map(Field::getColumnName)
                .map(name -> String.format("new.%s", name))
                .collect(Collectors.joining(","));

        String columnNamesForOld = recipientFields.stream()
                .map(Field::getColumnName)
                .map(name -> String.format("old.%s", name))
                .collect(Collectors.joining(","));

        // Triggers keep the external-content FTS index in sync with the users table
        String triggerAfterInsert =
                "CREATE TRIGGER IF NOT EXISTS user_ai AFTER INSERT ON %s BEGIN\n" +
                "    INSERT INTO %s(%s) VALUES (%s);\n" +
                "END;";

        // An external-content index cannot look up the tokens of a changed row itself, so the
        // update first issues the special delete command with the old values, then indexes the new
        // ones.
        String triggerAfterUpdate =
                "CREATE TRIGGER IF NOT EXISTS user_au AFTER UPDATE ON %s BEGIN\n" +
                "    INSERT INTO %s(%s, %s) VALUES ('delete', %s);\n" +
                "    INSERT INTO %s(%s) VALUES (%s);\n" +
                "END;";

        String triggerAfterDelete =
                "CREATE TRIGGER IF NOT EXISTS user_ad AFTER DELETE ON %s BEGIN\n" +
                "    INSERT INTO %s(%s, %s) VALUES ('delete', %s);\n" +
                "END;";


        // Arguments follow placeholder order: source table, index table, column list, values.
        databaseLayer.executeQuery(String.format(triggerAfterInsert, userData.getTableName(), getTableName(), columns, columnNamesForNew));
        // The index table name appears twice per delete statement because FTS5 takes commands
        // written into a column named after the table.
        databaseLayer.executeQuery(String.format(triggerAfterUpdate, userData.getTableName(), getTableName(), getTableName(), columns, columnNamesForOld, getTableName(), columns, columnNamesForNew));
        databaseLayer.executeQuery(String.format(triggerAfterDelete, userData.getTableName(), getTableName(), getTableName(), columns, columnNamesForOld));
    }

    /**
     * Besides the virtual table, drops the shadow tables FTS5 names with these suffixes, then the
     * triggers.
     */
    public void dropTable() throws SQLException {
        databaseLayer.dropTable(getTableName()).execute();
        databaseLayer.dropTable(getTableName() + "_config").execute();
        databaseLayer.dropTable(getTableName() + "_content").execute();
        databaseLayer.dropTable(getTableName() + "_data").execute();
        databaseLayer.dropTable(getTableName() + "_docsize").execute();
        databaseLayer.dropTable(getTableName() + "_idx").execute();

        databaseLayer.executeQuery("DROP TRIGGER IF EXISTS user_ai");
        databaseLayer.executeQuery("DROP TRIGGER IF EXISTS user_au");
        databaseLayer.executeQuery("DROP TRIGGER IF EXISTS user_ad");
    }

    /**
     * The input becomes a quoted phrase with a trailing star, a prefix match; for ab"c the bound
     * value is "ab""c"*, and a null query is formatted as the text null.
     */
    public List<UserDbRecord> searchUsers(String query) {
        String whereClause = String.format("%s MATCH ?", getTableName());
        // Quotes are doubled so the query stays a single FTS5 phrase
        return searchUsers(whereClause, statement -> statement.setString(1, String.format("\"%s\"*",
                query == null ? null : query.replace("\"", "\"\""))));
    }

    /**
     * Selects only entity_key, ordered by username descending, and makes one findByKey lookup per
     * hit; no hits give an empty list, and an SQLException is logged and rethrown unchecked as
     * IllegalArgumentException.
     */
    private List<UserDbRecord> searchUsers(String whereClause, DatabaseLayer.TryConsumer<PreparedStatement> statementConsumer) {
        List<String> fields = List.of(String.format("%s.%s", getTableName(), Fields.ENTITY_KEY.getColumnName()));
        List<UserDbRecord> records = new LinkedList<>();
        try {
            try (ResultSet result = databaseLayer.selectRaw(fields)
                    .from(recipientData.getTableName())
                    .innerJoin(Fields.ROWID, RecipientData.Fields.ID)
                    .where(whereClause, statementConsumer)
                    .orderBy(Fields.USERNAME, DatabaseLayer.Order.DESC)
                    .execute()) {
                while (result.next()) {
                    // Column 1 is the only selected column, the entity key bytes.
                    records.add(userData.findByKey(new UserKey(result.getBytes(1))));
                }
            }
            return records;
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }

    }

}
