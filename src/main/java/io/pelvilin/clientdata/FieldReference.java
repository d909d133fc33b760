/*
 * Holds a foreign-key target and writes it as a REFERENCES clause; an underscore in the ON DELETE
 * action becomes a space.
 */
package io.pelvilin.clientdata;

public record FieldReference(String table, Field field, OnDelete onDelete) {

    public enum OnDelete {
        CASCADE,
        SET_NULL
    }

    @Override
    public String toString() {
        return String.format("REFERENCES %s(%s) ON DELETE %s", table, field.getColumnName(), onDelete.name().replace('_', ' '));
    }
}
