/*
 * Channel table access: each channel row points to one recipient row and carries its own random
 * entity_key. findAll joins the two tables to return key pairs, and createForRecipient resolves a
 * recipient's entity key to its _id before it inserts a new channel.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.EntityKeyData;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldReference;
import io.pelvilin.clientdata.FieldType;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChannelData extends EntityKeyData<ChannelRecord, ChannelKey> {

    public static final String TABLE_NAME = "channel";

    public enum Fields implements Field {
        ID(FieldBuilder.newField("_id", FieldType.INT).withPrimaryKey(true)),
        RECIPIENT_ID(FieldBuilder.newField("recipient_id", FieldType.INT)
                .withNullable(false)
                .withReference("recipient", RecipientData.Fields.ID, FieldReference.OnDelete.CASCADE)),
        ENTITY_KEY(FieldBuilder.newField("entity_key", FieldType.BLOB)),
        LAST_READ(FieldBuilder.newField("last_read", FieldType.LONG));

        public final Field field;

        Fields(FieldBuilder builder) {
            this.field = builder.build();
        }

        @Override
        public Field getFieldImpl() {
            return field;
        }

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }
    }

    public ChannelData(Connection connection) {
        super(connection);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public List<Field> getFields() {
        return List.of(Fields.values());
    }

    /**
     * Selects the channel key and then the recipient key, and reads them back by positions 1 and
     * 2, so the select list and the getBytes indexes must change together. The inner join of
     * recipient _id to the channel's recipient_id leaves out any channel whose recipient row is
     * missing, and a NULL entity_key comes back as a key wrapping null.
     */
    public List<ChannelRecord> findAll() throws SQLException {
        final List<ChannelRecord> channels = new ArrayList<>();
        try (ResultSet result = databaseLayer.select(List.of(Fields.ENTITY_KEY, RecipientData.Fields.ENTITY_KEY))
                .from(TABLE_NAME)
                .innerJoin(RecipientData.Fields.ID, Fields.RECIPIENT_ID)
                .execute()) {
            while (result.next()) {
                channels.add(new ChannelRecord(new ChannelKey(result.getBytes(1)), new RecipientRecord(new RecipientKey(result.getBytes(2)))));
            }
        }
        return channels;
    }

    /**
     * Each call inserts a new channel with a fresh random ChannelKey, even when the recipient
     * already has a channel, and doesn't return that key; findAll is how to read it back.
     */
    public void createForRecipient(RecipientKey recipientKey) throws SQLException {
        try (ResultSet result = databaseLayer.select(List.of(RecipientData.Fields.ID))
                .from(RecipientData.TABLE_NAME)
                .where(List.of(new DatabaseLayer.BinaryOperandField(RecipientData.Fields.ENTITY_KEY, recipientKey.getKey())))
                .execute()) {
            // The insert runs while the lookup result is still open, using the recipient _id from
            // its first row.
            result.next();
            databaseLayer.insert(TABLE_NAME)
                    .values(Map.of(Fields.ENTITY_KEY, new ChannelKey().getKey(), Fields.RECIPIENT_ID, result.getInt(1)))
                    .execute();
        }
    }
}
