/*
 * Patch that adds two columns to the thread table: title as a short string and date_modified as a
 * long.
 */
package io.pelvilin.clientdata.patch;

import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldType;

import java.sql.SQLException;

public class Patch0004_ThreadAddColumns implements Patch {

    @Override
    public void apply(DatabaseLayer databaseLayer) throws SQLException {
        databaseLayer.alterTable("thread")
                .addColumn(FieldBuilder.newField("title", FieldType.SHORT_STRING).build())
                .execute();
        // Each column gets its own alterTable call and execute, one column per statement.
        databaseLayer.alterTable("thread")
                .addColumn(FieldBuilder.newField("date_modified", FieldType.LONG).build())
                .execute();
    }
}
