/*
 * Group table access: each group row points to a recipient row and holds a random entity_key plus
 * key-material and avatar columns. The object also owns a MembershipData for group_membership over
 * the same connection. findAll pairs each group's key with its recipient's key through an inner
 * join.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.EntityKeyData;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldReference;
import io.pelvilin.clientdata.FieldType;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GroupData extends EntityKeyData<GroupRecord, GroupKey> {

    /**
     * MembershipData names this table by the literal "groups" in its reference, so a rename must
     * change both.
     */
    public static final String TABLE_NAME = "groups";

    public enum Fields implements Field {
        ID(FieldBuilder.newField("_id", FieldType.INT).withPrimaryKey(true)),
        /**
         * Required, and deleting the recipient cascades to the group while SQLite foreign keys are
         * on.
         */
        RECIPIENT_ID(FieldBuilder.newField("recipient_id", FieldType.INT)
                .withNullable(false)
                .withReference("recipient", RecipientData.Fields.ID, FieldReference.OnDelete.CASCADE)),
        ENTITY_KEY(FieldBuilder.newField("entity_key", FieldType.BLOB)),
        MASTER_KEY(FieldBuilder.newField("master_key", FieldType.BLOB)),
        GROUP_IDENTIFIER(FieldBuilder.newField("group_identifier", FieldType.BLOB)),
        PROFILE_AVATAR_FILE(FieldBuilder.newField("profile_avatar_file", FieldType.SHORT_STRING)),
        PROFILE_AVATAR_URL(FieldBuilder.newField("profile_avatar_url", FieldType.SHORT_STRING));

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
     * Built in the constructor over the same connection; SqliteStorageBean reaches memberships
     * only through this object.
     */
    private final MembershipData membershipData;

    public GroupData(Connection connection) {
        super(connection);
        this.membershipData = new MembershipData(connection);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public List<Field> getFields() {
        return List.of(Fields.values());
    }

    public MembershipData getMembershipData() {
        return membershipData;
    }

    /**
     * Reads the group key and the recipient key by positions 1 and 2, matching the order of the
     * select list; groups without a matching recipient row drop out of the inner join.
     */
    public List<GroupRecord> findAll() throws SQLException {
        final List<GroupRecord> groups = new ArrayList<>();
        try (ResultSet result = databaseLayer.select(List.of(Fields.ENTITY_KEY, RecipientData.Fields.ENTITY_KEY))
                .from(TABLE_NAME)
                .innerJoin(RecipientData.Fields.ID, Fields.RECIPIENT_ID)
                .execute()) {
            while (result.next()) {
                groups.add(new GroupRecord(new GroupKey(result.getBytes(1)), new RecipientRecord(new RecipientKey(result.getBytes(2)))));
            }
        }
        return groups;
    }
}
