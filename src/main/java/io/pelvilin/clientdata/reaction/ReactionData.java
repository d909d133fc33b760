/*
 * Describes the reaction table for EntityKeyData, linking a reaction to the message it targets and
 * to a recipient. Fields gives each column's definition and table name, and getFields hands all
 * four to the base class in declaration order.
 */
package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.EntityKeyData;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldReference;
import io.pelvilin.clientdata.FieldType;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.recipient.RecipientData;

import java.sql.Connection;
import java.util.List;

public class ReactionData extends EntityKeyData<Void, ReactionKey> {

    public static final String TABLE_NAME = "reaction";

    public enum Fields implements Field {
        ID(FieldBuilder.newField("_id", FieldType.INT).withPrimaryKey(true)),
        ENTITY_KEY(FieldBuilder.newField("entity_key", FieldType.BLOB)),
        /**
         * Required; references message._id with the CASCADE delete option.
         */
        MESSAGE_ID(FieldBuilder.newField("message_id", FieldType.INT)
                .withNullable(false)
                .withReference("message", MessageData.Fields.ID, FieldReference.OnDelete.CASCADE)),
        /**
         * References recipient._id with the CASCADE delete option, the same column UserData joins
         * on; no non-null rule is set, unlike message_id.
         */
        RECIPIENT_ID(FieldBuilder.newField("recipient_id", FieldType.INT)
                .withReference("recipient", RecipientData.Fields.ID, FieldReference.OnDelete.CASCADE));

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

    public ReactionData(Connection connection) {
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
