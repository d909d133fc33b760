/*
 * Base for one table with an integer _id. Subclasses name the table and list its fields, and the
 * shared methods turn those into schema changes and column queries through a DatabaseLayer made
 * over the given connection. addColumn and dropColumn read the current columns first, so running
 * them again on a table that has already changed does nothing.
 */
package io.pelvilin.clientdata;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A table with an integer {@code _id}.
 *
 * @param <R> the record its rows are read into
 */
public abstract class IdData<R> {

    /**
     * Each instance makes its own DatabaseLayer over the connection it was given.
     */
    protected final DatabaseLayer databaseLayer;

    protected IdData(Connection connection) {
        this.databaseLayer = new DatabaseLayer(connection);
    }

    public abstract String getTableName();

    public abstract List<Field> getFields();

    public void createTable() throws SQLException {
        // Fields with includeInCreateTable turned off are left out of the new table and can be
        // added later through addColumn.
        databaseLayer.createTable(getTableName())
                .fields(getFields().stream()
                        .filter(Field::includeInCreateTable)
                        .collect(Collectors.toList())
                )
                .execute();
    }

    public void dropTable() throws SQLException {
        databaseLayer.dropTable(getTableName()).execute();
    }

    /**
     * Adds the column unless the table has it already.
     */
    public void addColumn(Field field) throws SQLException {
        // Each call queries the columns again and compares exact, case-sensitive names, so a
        // column stored as "Body" doesn't match a field named "body", and the ADD COLUMN would
        // still be tried.
        if (!getColumnNames().contains(field.getColumnName())) {
            databaseLayer.alterTable(getTableName()).addColumn(field).execute();
        }
    }

    /**
     * Drops the column if the table has it.
     */
    public void dropColumn(String columnName) throws SQLException {
        if (getColumnNames().contains(columnName)) {
            databaseLayer.alterTable(getTableName()).dropColumn(columnName).execute();
        }
    }

    public List<String> getColumnNames() throws SQLException {
        return getColumnsInfo().stream().map(ColumnInfo::name).toList();
    }

    public List<ColumnInfo> getColumnsInfo() throws SQLException {
        return databaseLayer.getColumnsInfo(getTableName());
    }

    /**
     * @return the field's column, null when the table has none
     */
    public ColumnInfo getColumnInfo(Field field) throws SQLException {
        return getColumnsInfo().stream()
                .filter(columnInfo -> columnInfo.name().equals(field.getColumnName()))
                .findFirst()
                .orElse(null);
    }

    public int count() throws SQLException {
        // COUNT(*) always yields exactly one row, reading 0 for an empty table, so a single next()
        // comes before the read.
        try (ResultSet result = databaseLayer.selectRaw(List.of("COUNT(*)")).from(getTableName()).execute()) {
            result.next();
            return result.getInt(1);
        }
    }
}
