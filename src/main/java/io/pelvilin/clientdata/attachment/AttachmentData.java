/*
 * Schema of the attachment table. Each Fields constant builds its column once when the enum
 * initializes, and getFields lists them in declaration order, which becomes the column order of
 * CREATE TABLE. Rows carry a random entity_key and hang off a message row.
 */
package io.pelvilin.clientdata.attachment;

import io.pelvilin.clientdata.EntityKeyData;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldReference;
import io.pelvilin.clientdata.FieldType;
import io.pelvilin.clientdata.message.MessageData;

import java.sql.Connection;
import java.util.List;

public class AttachmentData extends EntityKeyData<Void, AttachmentKey> {

    public static final String TABLE_NAME = "attachment";

    public enum Fields implements Field {
        ID(FieldBuilder.newField("_id", FieldType.INT).withPrimaryKey(true)),
        ENTITY_KEY(FieldBuilder.newField("entity_key", FieldType.BLOB)),
        /**
         * A required link to message._id with the cascade option, so while SQLite foreign keys are
         * on, deleting a message removes its attachments.
         */
        MESSAGE_ID(FieldBuilder.newField("message_id", FieldType.INT)
                .withNullable(false)
                .withReference("message", MessageData.Fields.ID, FieldReference.OnDelete.CASCADE)),
        /**
         * LONG renders as INTEGER, the same SQL type as the INT columns.
         */
        ENCRYPTED_SIZE(FieldBuilder.newField("encrypted_size", FieldType.LONG));

        public final Field field;

        Fields(FieldBuilder builder) {
            this.field = builder.build();
        }

        @Override
        public Field getFieldImpl() {
            return field;
        }

        /**
         * Answers with the table constant rather than the built field's table name, which the
         * builder left null.
         */
        @Override
        public String getTableName() {
            return TABLE_NAME;
        }
    }

    public AttachmentData(Connection connection) {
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
