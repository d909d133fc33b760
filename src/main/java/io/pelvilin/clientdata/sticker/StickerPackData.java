/*
 * Describes the sticker_pack table for EntityKeyData: just an integer primary key and an entity
 * key blob. Fields supplies both columns with their table name, and getFields hands them to the
 * base class in declaration order.
 */
package io.pelvilin.clientdata.sticker;

import io.pelvilin.clientdata.EntityKeyData;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldType;

import java.sql.Connection;
import java.util.List;

public class StickerPackData extends EntityKeyData<Void, StickerPackKey> {

    public static final String TABLE_NAME = "sticker_pack";

    public enum Fields implements Field {
        ID(FieldBuilder.newField("_id", FieldType.INT).withPrimaryKey(true)),
        ENTITY_KEY(FieldBuilder.newField("entity_key", FieldType.BLOB));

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

    /**
     * Passes the connection to EntityKeyData; no other state is held here.
     */
    public StickerPackData(Connection connection) {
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
