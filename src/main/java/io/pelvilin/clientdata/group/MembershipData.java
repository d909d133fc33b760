/*
 * Schema of group_membership rows linking a group to a user, with only an integer _id as row
 * identity.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldReference;
import io.pelvilin.clientdata.FieldType;
import io.pelvilin.clientdata.IdData;
import io.pelvilin.clientdata.user.UserData;

import java.sql.Connection;
import java.util.List;

public class MembershipData extends IdData<Void> {

    public static final String TABLE_NAME = "group_membership";

    public enum Fields implements Field {
        ID(FieldBuilder.newField("_id", FieldType.INT).withPrimaryKey(true)),
        /**
         * Required; deleting the group removes its memberships by cascade while SQLite foreign
         * keys are on.
         */
        GROUP_ID(FieldBuilder.newField("group_id", FieldType.INT)
                .withNullable(false)
                .withReference("groups", GroupData.Fields.ID, FieldReference.OnDelete.CASCADE)),
        /**
         * Nullable, unlike the group link; the reference names the table literally as "users",
         * which has to match the user table's actual name.
         */
        USER_ID(FieldBuilder.newField("user_id", FieldType.INT)
                .withReference("users", UserData.Fields.ID, FieldReference.OnDelete.CASCADE));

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
     * Made by GroupData rather than by SqliteStorageBean.
     */
    public MembershipData(Connection connection) {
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
