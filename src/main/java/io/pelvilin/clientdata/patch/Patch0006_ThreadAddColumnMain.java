/*
 * Patch that adds a required boolean main column to the thread table. The default of false gives
 * existing thread rows a value, which a non-null column added to a table that already has rows
 * needs.
 */
package io.pelvilin.clientdata.patch;

import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldType;

import java.sql.SQLException;

public class Patch0006_ThreadAddColumnMain implements Patch {

    @Override
    public void apply(DatabaseLayer databaseLayer) throws SQLException {
        databaseLayer.alterTable("thread")
                .addColumn(FieldBuilder.newField("main", FieldType.BOOLEAN)
                        .withNullable(false)
                        .withDefaultValue(false)
                        .build())
                .execute();
    }
}
