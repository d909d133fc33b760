package io.pelvilin.clientdata;

/**
 * One row of {@code PRAGMA table_info}.
 *
 * @param defaultValue the column's default as SQL text, null for none
 * @param pk           0 for no primary key, else the column's position in the primary key
 */
public record ColumnInfo(String name, String type, boolean notnull, String defaultValue, int pk) {

    /**
     * @return the column as it stands; a later column of a composite primary key comes back as an ordinary column
     */
    public Field createField() {
        return new FieldImpl(name, type, true, pk == 1, !notnull, false, defaultValue, null, null);
    }
}
