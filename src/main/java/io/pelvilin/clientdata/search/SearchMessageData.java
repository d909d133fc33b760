/*
 * Manages an SQLite FTS5 index over message bodies that stores no text of its own and reads it
 * from the message table. createTable builds the virtual table and three triggers on message, so
 * inserts, updates and deletes there flow into the index without callers touching it. dropTable
 * removes the table, the shadow tables FTS5 may create and the triggers.
 */
package io.pelvilin.clientdata.search;

import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldType;
import io.pelvilin.clientdata.message.MessageData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The full-text index over {@code message.body}, kept in sync by triggers.
 */
public class SearchMessageData {

    private final DatabaseLayer databaseLayer;
    public static final String TABLE_NAME = "search_fts";

    public enum Fields implements Field {
        /**
         * FTS5 supplies rowid itself, so this column is left out of the CREATE statement but kept
         * in getFields for the trigger column list.
         */
        ROWID(FieldBuilder.newField("ROWID", FieldType.LONG).withIncludeInCreateTable(false)),
        BODY(FieldBuilder.newField("body", FieldType.TEXT));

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

    public SearchMessageData(Connection connection) {
        this.databaseLayer = new DatabaseLayer(connection);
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
                .content(MessageData.TABLE_NAME, MessageData.Fields.ID.getColumnName())
                .fields(getFields().stream()
                        .filter(Field::includeInCreateTable)
                        .collect(Collectors.toList())
                )
                .execute();
        // Gives ROWID,body; that order must match the new and old value lists below, which put the
        // message id first and the body second.
        String columns = getFields().stream()
                .map(Field::getColumnName)
                .collect(Collectors.joining(","));
        String columnNamesForNew = String.format("new.%s,new.%s", MessageData.Fields.ID.getColumnName(), MessageData.Fields.BODY.getColumnName());
        String columnNamesForOld = String.format("old.%s,old.%s", MessageData.Fields.ID.getColumnName(), MessageData.Fields.BODY.getColumnName());

        // Triggers keep the external-content FTS index in sync with the message table
        databaseLayer.executeQuery(String.format(
                "CREATE TRIGGER IF NOT EXISTS message_ai AFTER INSERT ON %s BEGIN\n" +
                "    INSERT INTO %s(%s) VALUES (%s);\n" +
                "END;", MessageData.TABLE_NAME, getTableName(), columns, columnNamesForNew));
        // External content needs the old values to remove an entry: inserting 'delete' into the
        // column named after the table drops the old row's tokens, and only then is the new row
        // indexed.
        databaseLayer.executeQuery(String.format(
                "CREATE TRIGGER IF NOT EXISTS message_au AFTER UPDATE ON %s BEGIN\n" +
                "    INSERT INTO %s(%s, %s) VALUES ('delete', %s);\n" +
                "    INSERT INTO %s(%s) VALUES (%s);\n" +
                "END;", MessageData.TABLE_NAME, getTableName(), getTableName(), columns, columnNamesForOld, getTableName(), columns, columnNamesForNew));
        databaseLayer.executeQuery(String.format(
                "CREATE TRIGGER IF NOT EXISTS message_ad AFTER DELETE ON %s BEGIN\n" +
                "    INSERT INTO %s(%s, %s) VALUES ('delete', %s);\n" +
                "END;", MessageData.TABLE_NAME, getTableName(), getTableName(), columns, columnNamesForOld));
    }

    public void dropTable() throws SQLException {
        // The virtual table itself plus the shadow table names FTS5 can create for it.
        for (String suffix : List.of("", "_config", "_content", "_data", "_docsize", "_idx")) {
            databaseLayer.dropTable(getTableName() + suffix).execute();
        }
        for (String trigger : List.of("message_ai", "message_au", "message_ad")) {
            databaseLayer.executeQuery("DROP TRIGGER IF EXISTS " + trigger);
        }
    }
}
