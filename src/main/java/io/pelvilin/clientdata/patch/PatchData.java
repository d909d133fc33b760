/*
 * Keeps the record of applied schema patches in the patches table, one row holding an identifier
 * and an applied time. Rows are keyed by Patch.getIdentifier, the class simple name with its
 * leading Patch cut off. createTable must run before the other calls touch the table;
 * isPatchApplied reads a row and setPatchApplied writes one.
 */
package io.pelvilin.clientdata.patch;

import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Records which steady patches were applied, and when.
 */
public class PatchData {

    private final DatabaseLayer databaseLayer;
    public static final String TABLE_NAME = "patches";

    public enum Fields implements Field {
        /**
         * Stored as a short string, for example 0002_CreateTableThread for the class
         * Patch0002_CreateTableThread.
         */
        IDENTIFIER(FieldBuilder.newField("identifier", FieldType.SHORT_STRING).withNullable(false)),
        APPLIED_AT(FieldBuilder.newField("applied_at", FieldType.LONG).withNullable(false));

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

    public PatchData(Connection connection) {
        this.databaseLayer = new DatabaseLayer(connection);
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    public List<Field> getFields() {
        return List.of(Fields.values());
    }

    public void createTable() throws SQLException {
        databaseLayer.createTable(getTableName()).fields(getFields()).execute();
    }

    /**
     * @return when the patch was applied (ms), null when it was not
     */
    public Long isPatchApplied(Patch patch) throws SQLException {
        // Selects only applied_at, filtered on identifier equal to this patch's identifier.
        try (ResultSet result = databaseLayer.select(List.of(Fields.APPLIED_AT))
                .from(getTableName())
                .where(List.of(new DatabaseLayer.BinaryOperandField(Fields.IDENTIFIER, patch.getIdentifier())))
                .execute()) {
            // Only the first matching row is read; column 1 is applied_at, which is declared
            // non-null, so getLong's 0-for-SQL-null case does not arise for stored rows.
            return result.next() ? result.getLong(1) : null;
        }
    }

    /**
     * Inserts without checking for an existing row, and identifier carries no unique rule, so
     * calling this twice for one patch leaves two rows; isPatchApplied is the check to make first.
     */
    public void setPatchApplied(Patch patch) throws SQLException {
        databaseLayer.insert(getTableName())
                .values(Map.of(Fields.IDENTIFIER, patch.getIdentifier(), Fields.APPLIED_AT, System.currentTimeMillis()))
                .execute();
    }
}
