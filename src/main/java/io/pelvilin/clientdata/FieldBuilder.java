/*
 * Fluent, mutable builder for column descriptions: each with-method sets one option and returns
 * the same builder, and build() copies the current options into a new FieldImpl, taking the SQL
 * type text from the FieldType. Unset options give an included, nullable, non-key, non-unique
 * column with no DEFAULT clause and no table name.
 */
package io.pelvilin.clientdata;

public class FieldBuilder {

    private final String name;
    private final FieldType type;
    private boolean includeInCreateTable = true;
    private boolean primaryKey = false;
    private boolean nullable = true;
    private boolean unique = false;
    private String defaultValue = null;
    private String tableName = null;
    private FieldReference reference = null;

    private FieldBuilder(String name, FieldType type) {
        this.name = name;
        this.type = type;
    }

    public static FieldBuilder newField(String name, FieldType type) {
        return new FieldBuilder(name, type);
    }

    public FieldBuilder withIncludeInCreateTable(boolean includeInCreateTable) {
        this.includeInCreateTable = includeInCreateTable;
        return this;
    }

    public FieldBuilder withPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
        return this;
    }

    public FieldBuilder withNullable(boolean nullable) {
        this.nullable = nullable;
        return this;
    }

    public FieldBuilder withUnique(boolean unique) {
        this.unique = unique;
        return this;
    }

    /**
     * @param defaultValue a number or a boolean, written as SQL text
     */
    public FieldBuilder withDefaultValue(Object defaultValue) {
        // String.valueOf makes the SQL text, so 0 becomes "0" and false becomes "false"; a null
        // argument becomes the text "null", which still writes a DEFAULT clause, unlike leaving
        // the option unset.
        this.defaultValue = String.valueOf(defaultValue);
        return this;
    }

    /**
     * Writes an explicit DEFAULT NULL clause, whereas the unset field writes no DEFAULT clause at
     * all.
     */
    public FieldBuilder withDefaultNull() {
        this.defaultValue = "NULL";
        return this;
    }

    public FieldBuilder withTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public FieldBuilder withReference(String table, Field field, FieldReference.OnDelete onDelete) {
        this.reference = new FieldReference(table, field, onDelete);
        return this;
    }

    public Field build() {
        // Each call makes a fresh FieldImpl, so later with-calls on this builder don't change
        // fields built earlier.
        return new FieldImpl(name, type.sqlType, includeInCreateTable, primaryKey, nullable, unique, defaultValue, tableName, reference);
    }
}
