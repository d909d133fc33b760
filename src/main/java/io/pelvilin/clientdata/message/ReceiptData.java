/*
 * Describes the receipt table for EntityKeyData: an integer primary key, an entity key blob and a
 * link to a message row. The Fields enum supplies each column's definition and its table name, and
 * getFields hands all three to the base class in declaration order.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.EntityKeyData;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldReference;
import io.pelvilin.clientdata.FieldType;

import java.sql.Connection;
import java.util.List;

public class ReceiptData extends EntityKeyData<Void, ReceiptKey> {

    public static final String TABLE_NAME = "receipt";

    public enum Fields implements Field {
        ID(FieldBuilder.newField("_id", FieldType.INT).withPrimaryKey(true)),
        ENTITY_KEY(FieldBuilder.newField("entity_key", FieldType.BLOB)),
        /**
         * Points at message._id with the CASCADE delete option; unlike quote and reaction, no
         * non-null rule is set here.
         */
        MESSAGE_ID(FieldBuilder.newField("message_id", FieldType.INT)
                .withReference("message", MessageData.Fields.ID, FieldReference.OnDelete.CASCADE));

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

    public ReceiptData(Connection connection) {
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
