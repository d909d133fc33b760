/*
 * Patch that adds a non-unique index named idx_message_parent_path on the message table's
 * parent_path column, so several messages may share a path.
 */
package io.pelvilin.clientdata.patch;

import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.message.MessageData;

import java.sql.SQLException;

public class Patch0005_AddIndexOnMessage implements Patch {

    @Override
    public void apply(DatabaseLayer databaseLayer) throws SQLException {
        databaseLayer.createIndex(MessageData.TABLE_NAME)
                .withUnique(false)
                .withName("idx_message_parent_path")
                .addColumn(MessageData.Fields.PARENT_PATH)
                .execute();
    }
}
