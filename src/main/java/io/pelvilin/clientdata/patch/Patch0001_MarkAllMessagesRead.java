/*
 * Patch that writes the current time in epoch milliseconds into last_read of channel rows; the
 * update adds no condition, so no subset of rows is picked out.
 */
package io.pelvilin.clientdata.patch;

import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.channel.ChannelData;

import java.sql.SQLException;
import java.util.Map;

public class Patch0001_MarkAllMessagesRead implements Patch {

    @Override
    public void apply(DatabaseLayer databaseLayer) throws SQLException {
        databaseLayer.update(ChannelData.TABLE_NAME)
                .values(Map.of(ChannelData.Fields.LAST_READ, System.currentTimeMillis()))
                .execute();
    }
}
