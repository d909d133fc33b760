/*
 * Describes the canvas table: an integer primary key, a uuid, a lock timestamp and the recipient
 * holding the lock. The Fields enum pairs each constant with its built column and reports canvas
 * as its table. getFields returns all four in declaration order.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldReference;
import io.pelvilin.clientdata.FieldType;
import io.pelvilin.clientdata.IdData;
import io.pelvilin.clientdata.recipient.RecipientData;

import java.sql.Connection;
import java.util.List;

public class CanvasData extends IdData<Void> {

    public static final String TABLE_NAME = "canvas";

    public enum Fields implements Field {
        ID(FieldBuilder.newField("_id", FieldType.INT).withPrimaryKey(true)),
        UUID(FieldBuilder.newField("uuid", FieldType.SHORT_STRING)),
        LOCKED_SINCE(FieldBuilder.newField("locked_since", FieldType.LONG)),
        /**
         * Built with a default of null and a reference to recipient's ID column using
         * OnDelete.SET_NULL. The test shows that deleting the locking recipient clears this column
         * and leaves the canvas and its entries.
         */
        LOCKED_BY_RECIPIENT_ID(FieldBuilder.newField("locked_by_recipient_id", FieldType.INT)
                .withDefaultNull()
                .withReference("recipient", RecipientData.Fields.ID, FieldReference.OnDelete.SET_NULL));

        public final Field field;

        /**
         * Runs once per constant at enum initialization, so each constant keeps one built column.
         */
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

    public CanvasData(Connection connection) {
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
