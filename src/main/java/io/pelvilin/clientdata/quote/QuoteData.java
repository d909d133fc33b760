/*
 * Describes the quote table for EntityKeyData: an integer primary key, an entity key blob, the
 * quoting message and the quoted message's id. Fields carries each column and its table name, and
 * getFields passes all four to the base class in declaration order.
 */
package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.EntityKeyData;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldReference;
import io.pelvilin.clientdata.FieldType;
import io.pelvilin.clientdata.message.MessageData;

import java.sql.Connection;
import java.util.List;

public class QuoteData extends EntityKeyData<Void, QuoteKey> {

    public static final String TABLE_NAME = "quote";

    public enum Fields implements Field {
        ID(FieldBuilder.newField("_id", FieldType.INT).withPrimaryKey(true)),
        ENTITY_KEY(FieldBuilder.newField("entity_key", FieldType.BLOB)),
        /**
         * Required link to message._id with the CASCADE delete option.
         */
        MESSAGE_ID(FieldBuilder.newField("message_id", FieldType.INT)
                .withNullable(false)
                .withReference("message", MessageData.Fields.ID, FieldReference.OnDelete.CASCADE)),
        /**
         * Plain integer with no reference declared, so the schema ties it to no message row.
         */
        QUOTED_MESSAGE_ID(FieldBuilder.newField("quoted_message_id", FieldType.INT));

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

    public QuoteData(Connection connection) {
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
