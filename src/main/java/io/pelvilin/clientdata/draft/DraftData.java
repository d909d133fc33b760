/*
 * Schema of draft rows, each with a random entity_key and a required channel.
 */
package io.pelvilin.clientdata.draft;

import io.pelvilin.clientdata.EntityKeyData;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldReference;
import io.pelvilin.clientdata.FieldType;
import io.pelvilin.clientdata.channel.ChannelData;

import java.sql.Connection;
import java.util.List;

public class DraftData extends EntityKeyData<Void, DraftKey> {

    public static final String TABLE_NAME = "draft";

    public enum Fields implements Field {
        ID(FieldBuilder.newField("_id", FieldType.INT).withPrimaryKey(true)),
        ENTITY_KEY(FieldBuilder.newField("entity_key", FieldType.BLOB)),
        /**
         * Linked to channel._id with the cascade option. A channel also cascades from its
         * recipient, so deleting a recipient can remove its channels and then their drafts, while
         * SQLite foreign keys are on.
         */
        CHANNEL_ID(FieldBuilder.newField("channel_id", FieldType.INT)
                .withNullable(false)
                .withReference("channel", ChannelData.Fields.ID, FieldReference.OnDelete.CASCADE));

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

    public DraftData(Connection connection) {
        super(connection);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Lists every constant in declaration order, which is also the column order that createTable
     * uses.
     */
    @Override
    public List<Field> getFields() {
        return List.of(Fields.values());
    }
}
