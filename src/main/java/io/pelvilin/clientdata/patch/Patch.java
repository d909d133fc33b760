package io.pelvilin.clientdata.patch;

import io.pelvilin.clientdata.DatabaseLayer;

import java.sql.SQLException;

/**
 * A steady patch: applied once, then recorded in the 'patches' table.
 */
public interface Patch {

    /**
     * @return the class name after 'Patch', e.g. '0001_MarkAllMessagesRead'
     */
    default String getIdentifier() {
        return getClass().getSimpleName().substring("Patch".length());
    }

    void apply(DatabaseLayer databaseLayer) throws SQLException;
}
