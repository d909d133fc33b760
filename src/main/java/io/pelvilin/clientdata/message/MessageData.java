/*
 * Schema of message rows: each has a random entity_key, body text with its ranges, optional sender
 * and receiver recipients, and an optional link to another message. Its flag columns always hold a
 * value because of NOT NULL defaults.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.EntityKeyData;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldReference;
import io.pelvilin.clientdata.FieldType;
import io.pelvilin.clientdata.recipient.RecipientData;

import java.sql.Connection;
import java.util.List;

public class MessageData extends EntityKeyData<Void, MessageKey> {

    public static final String TABLE_NAME = "message";

    public enum Fields implements Field {
        ID(FieldBuilder.newField("_id", FieldType.INT).withPrimaryKey(true)),
        ENTITY_KEY(FieldBuilder.newField("entity_key", FieldType.BLOB)),
        BODY(FieldBuilder.newField("body", FieldType.TEXT)),
        BODY_RANGES(FieldBuilder.newField("body_ranges", FieldType.TEXT)),
        /**
         * Both recipient links are nullable; deleting either recipient deletes the message by
         * cascade while SQLite foreign keys are on.
         */
        FROM_RECIPIENT_ID(FieldBuilder.newField("from_recipient_id", FieldType.INT)
                .withReference("recipient", RecipientData.Fields.ID, FieldReference.OnDelete.CASCADE)),
        TO_RECIPIENT_ID(FieldBuilder.newField("to_recipient_id", FieldType.INT)
                .withReference("recipient", RecipientData.Fields.ID, FieldReference.OnDelete.CASCADE)),
        /**
         * A plain integer with no reference, unlike original_message_id, so nothing cascades
         * through it.
         */
        LATEST_REVISION_ID(FieldBuilder.newField("latest_revision_id", FieldType.INT)),
        /**
         * Refers to Fields.ID of this same enum, which works only because ID is declared first; a
         * constant placed before ID would see null there, since enum constants initialize in
         * order.
         */
        ORIGINAL_MESSAGE_ID(FieldBuilder.newField("original_message_id", FieldType.INT)
                .withReference("message", Fields.ID, FieldReference.OnDelete.CASCADE)),
        /**
         * Renders as "flags INTEGER NOT NULL DEFAULT 0", so inserts that omit it store 0.
         */
        FLAGS(FieldBuilder.newField("flags", FieldType.INT).withNullable(false).withDefaultValue(0)),
        /**
         * Renders as "view_once BOOLEAN NOT NULL DEFAULT false", the default being the text that
         * String.valueOf made from the Boolean.
         */
        VIEW_ONCE(FieldBuilder.newField("view_once", FieldType.BOOLEAN).withNullable(false).withDefaultValue(false)),
        PARENT_PATH(FieldBuilder.newField("parent_path", FieldType.TEXT));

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

    public MessageData(Connection connection) {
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
}
