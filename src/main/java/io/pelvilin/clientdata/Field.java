package io.pelvilin.clientdata;

/**
 * A column of a table. The {@code Fields} enums of the data classes implement {@link #getFieldImpl()} and
 * {@link #getTableName()}; everything else delegates to the {@link FieldImpl} that {@link FieldBuilder} built.
 */
public interface Field {

    Field getFieldImpl();

    String getTableName();

    default String getColumnName() {
        return getFieldImpl().getColumnName();
    }

    default boolean includeInCreateTable() {
        return getFieldImpl().includeInCreateTable();
    }

    /**
     * @return the column's definition as written in CREATE TABLE and ALTER TABLE ADD COLUMN
     */
    default String getColumnDefinition() {
        return getFieldImpl().getColumnDefinition();
    }
}
