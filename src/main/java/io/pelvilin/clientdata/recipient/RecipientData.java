/*
 * Describes the recipient table for EntityKeyData, with RecipientRecord as its record type and
 * RecipientKey as its key type. The reaction and users tables reference its _id column, and
 * UserData joins on it to read the recipient's entity key.
 */
package io.pelvilin.clientdata.recipient;

import io.pelvilin.clientdata.EntityKeyData;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldType;

import java.sql.Connection;
import java.util.List;

public class RecipientData extends EntityKeyData<RecipientRecord, RecipientKey> {

    public static final String TABLE_NAME = "recipient";

    public enum Fields implements Field {
        ID(FieldBuilder.newField("_id", FieldType.INT).withPrimaryKey(true)),
        ENTITY_KEY(FieldBuilder.newField("entity_key", FieldType.BLOB)),
        /**
         * Required integer holding a RecipientRecord.Type code: 0 for ACCOUNT, 1 for CONTACT, 2
         * for GROUP.
         */
        TYPE(FieldBuilder.newField("type", FieldType.INT).withNullable(false)),
        /**
         * Required, with false as the default so rows inserted without it are not blocked.
         */
        BLOCKED(FieldBuilder.newField("blocked", FieldType.BOOLEAN).withNullable(false).withDefaultValue(false)),
        MUTE_UNTIL(FieldBuilder.newField("mute_until", FieldType.LONG)),
        UNREGISTERED_TIMESTAMP(FieldBuilder.newField("unregistered_timestamp", FieldType.LONG)),
        EXPIRE_TIMER_VERSION(FieldBuilder.newField("expire_timer_version", FieldType.INT));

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

    public RecipientData(Connection connection) {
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
