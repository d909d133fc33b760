/*
 * Describes the poll table for IdData, which holds only an integer primary key; getFields exposes
 * that single column.
 */
package io.pelvilin.clientdata.poll;

import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldType;
import io.pelvilin.clientdata.IdData;

import java.sql.Connection;
import java.util.List;

public class PollData extends IdData<Void> {

    public static final String TABLE_NAME = "poll";

    public enum Fields implements Field {
        /**
         * The lone column, marked primary key; IdData receives just this one via getFields.
         */
        ID(FieldBuilder.newField("_id", FieldType.INT).withPrimaryKey(true));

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
     * Hands the connection to IdData; no other state is held here.
     */
    public PollData(Connection connection) {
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
