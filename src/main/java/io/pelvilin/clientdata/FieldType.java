/*
 * SQL type text for column definitions; INT and LONG both render as INTEGER.
 */
package io.pelvilin.clientdata;

public enum FieldType {
    BOOLEAN("BOOLEAN"),
    INT("INTEGER"),
    LONG("INTEGER"),
    TEXT("TEXT"),
    SHORT_STRING("VARCHAR(255)"),
    BLOB("BLOB");

    public final String sqlType;

    FieldType(String sqlType) {
        this.sqlType = sqlType;
    }
}
