/*
 * Immutable column description that renders its own SQL definition. It is both the object the
 * Fields enums delegate to and the plain Field that ColumnInfo builds from a live table. The
 * constructor is package-private, so only code in this package creates one.
 */
package io.pelvilin.clientdata;

public class FieldImpl implements Field {

    private final String columnName;
    private final String sqlType;
    private final boolean includeInCreateTable;
    private final boolean primaryKey;
    private final boolean nullable;
    private final boolean unique;
    private final String defaultValue;
    private final String tableName;
    private final FieldReference reference;

    /**
     * @param sqlType      the column's type as SQLite reads it, empty for none
     * @param defaultValue the default as SQL text, null for no default
     */
    FieldImpl(String columnName, String sqlType, boolean includeInCreateTable, boolean primaryKey, boolean nullable,
              boolean unique, String defaultValue, String tableName, FieldReference reference) {
        this.columnName = columnName;
        this.sqlType = sqlType;
        this.includeInCreateTable = includeInCreateTable;
        this.primaryKey = primaryKey;
        this.nullable = nullable;
        this.unique = unique;
        this.defaultValue = defaultValue;
        this.tableName = tableName;
        this.reference = reference;
    }

    /**
     * Returning itself ends the delegation that the Fields enums start through getFieldImpl.
     */
    @Override
    public Field getFieldImpl() {
        return this;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public String getColumnName() {
        return columnName;
    }

    @Override
    public boolean includeInCreateTable() {
        return includeInCreateTable;
    }

    /**
     * Appends clauses in a fixed order: type, PRIMARY KEY, NOT NULL, UNIQUE, DEFAULT, then the
     * reference. For example, MessageData's flags field gives "flags INTEGER NOT NULL DEFAULT 0",
     * and an _id key field gives "_id INTEGER PRIMARY KEY". includeInCreateTable and tableName
     * never appear in the text.
     */
    @Override
    public String getColumnDefinition() {
        StringBuilder definition = new StringBuilder(columnName);
        if (!sqlType.isEmpty()) {
            definition.append(' ').append(sqlType);
        }
        if (primaryKey) {
            definition.append(" PRIMARY KEY");
        }
        if (!nullable) {
            definition.append(" NOT NULL");
        }
        if (unique) {
            definition.append(" UNIQUE");
        }
        if (defaultValue != null) {
            definition.append(" DEFAULT ").append(defaultValue);
        }
        if (reference != null) {
            definition.append(' ').append(reference);
        }
        return definition.toString();
    }
}
