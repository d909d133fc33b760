/*
 * Patch that adds an original_hash blob column to the thread table, so it depends on Patch0002
 * having created that table.
 */
package io.pelvilin.clientdata.patch;

import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldType;

import java.sql.SQLException;

public class Patch0003_ThreadAddColumnOriginalHash implements Patch {

    @Override
    public void apply(DatabaseLayer databaseLayer) throws SQLException {
        databaseLayer.alterTable("thread")
                .addColumn(FieldBuilder.newField("original_hash", FieldType.BLOB).build())
                .execute();
    }
}
