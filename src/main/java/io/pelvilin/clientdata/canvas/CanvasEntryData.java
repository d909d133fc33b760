/*
 * Schema of canvas_entry rows, each tied to one canvas and, optionally, to an authoring recipient.
 * It extends IdData directly rather than EntityKeyData and has no entity_key column, so rows are
 * identified only by their integer _id.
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

public class CanvasEntryData extends IdData<Void> {

    public static final String TABLE_NAME = "canvas_entry";

    public enum Fields implements Field {
        ID(FieldBuilder.newField("_id", FieldType.INT).withPrimaryKey(true)),
        /**
         * A required link to the canvas table's _id; with the cascade option, deleting a canvas
         * deletes its entries while SQLite foreign keys are on.
         */
        CANVAS_ID(FieldBuilder.newField("canvas_id", FieldType.INT)
                .withNullable(false)
                .withReference("canvas", CanvasData.Fields.ID, FieldReference.OnDelete.CASCADE)),
        DATE_MODIFIED(FieldBuilder.newField("date_modified", FieldType.LONG)),
        BODY(FieldBuilder.newField("body", FieldType.TEXT)),
        BODY_RANGES(FieldBuilder.newField("body_ranges", FieldType.TEXT)),
        /**
         * Left nullable, so an entry can have no author; when it has one, deleting that recipient
         * deletes the entry as well.
         */
        AUTHOR_RECIPIENT_ID(FieldBuilder.newField("author_recipient_id", FieldType.INT)
                .withReference("recipient", RecipientData.Fields.ID, FieldReference.OnDelete.CASCADE)),
        VERSION(FieldBuilder.newField("version", FieldType.INT)),
        /**
         * VARCHAR(255) is the declared type only; SQLite does not enforce the length.
         */
        TITLE(FieldBuilder.newField("title", FieldType.SHORT_STRING));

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

    public CanvasEntryData(Connection connection) {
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
