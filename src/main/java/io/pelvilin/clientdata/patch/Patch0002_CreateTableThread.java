/*
 * Patch that creates the thread table, whose rows tie a thread to a message. Each row has an
 * integer primary key and a required message id.
 */
package io.pelvilin.clientdata.patch;

import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldReference;
import io.pelvilin.clientdata.FieldType;
import io.pelvilin.clientdata.message.MessageData;

import java.sql.SQLException;
import java.util.List;

public class Patch0002_CreateTableThread implements Patch {

    @Override
    public void apply(DatabaseLayer databaseLayer) throws SQLException {
        // The message_id column references message._id with the CASCADE delete option, and patches
        // 0003, 0004 and 0006 alter this table, so it must exist before they run.
        databaseLayer.createTable("thread")
                .fields(List.of(
                        FieldBuilder.newField("_id", FieldType.INT)
                                .withPrimaryKey(true)
                                .build(),
                        // The thread's root message
                        FieldBuilder.newField("message_id", FieldType.INT)
                                .withNullable(false)
                                .withReference(MessageData.TABLE_NAME, MessageData.Fields.ID, FieldReference.OnDelete.CASCADE)
                                .build()
                ))
                .execute();
    }
}
