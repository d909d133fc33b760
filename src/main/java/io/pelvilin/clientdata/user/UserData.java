/*
 * Describes the users table and reads user rows joined with their recipient. findAll and findByKey
 * both start from select, which names eight columns from users and recipient and joins the two
 * tables, then pass it to find, which runs the query and turns each row into a UserDbRecord by
 * column position. The column list in select and the index reads in find must stay in the same
 * order.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.EntityKeyData;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldReference;
import io.pelvilin.clientdata.FieldType;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserData extends EntityKeyData<UserDbRecord, UserKey> {

    public static final String TABLE_NAME = "users";

    public enum Fields implements Field {
        ID(FieldBuilder.newField("_id", FieldType.INT).withPrimaryKey(true)),
        /**
         * Required and unique, so each recipient maps to at most one user row; it references
         * recipient._id with the CASCADE delete option.
         */
        RECIPIENT_ID(FieldBuilder.newField("recipient_id", FieldType.INT)
                .withNullable(false)
                .withUnique(true)
                .withReference("recipient", RecipientData.Fields.ID, FieldReference.OnDelete.CASCADE)),
        ENTITY_KEY(FieldBuilder.newField("entity_key", FieldType.BLOB)),
        E164(FieldBuilder.newField("e164", FieldType.SHORT_STRING)),
        ACI(FieldBuilder.newField("aci", FieldType.SHORT_STRING)),
        PNI(FieldBuilder.newField("pni", FieldType.SHORT_STRING)),
        PROFILE_KEY(FieldBuilder.newField("profile_key", FieldType.BLOB)),
        /**
         * The column name is profile_key_credential, not the constant's name; SQL built from this
         * field uses the column name.
         */
        EXPIRING_PROFILE_KEY_CREDENTIAL(FieldBuilder.newField("profile_key_credential", FieldType.SHORT_STRING)),
        SEALED_SENDER_MODE(FieldBuilder.newField("sealed_sender_mode", FieldType.INT)),
        ABOUT(FieldBuilder.newField("about", FieldType.SHORT_STRING)),
        ABOUT_EMOJI(FieldBuilder.newField("about_emoji", FieldType.SHORT_STRING)),
        REGISTERED(FieldBuilder.newField("registered", FieldType.INT)),
        UNREGISTERED_TIMESTAMP(FieldBuilder.newField("unregistered_timestamp", FieldType.LONG)),
        PROFILE_AVATAR_URL(FieldBuilder.newField("profile_avatar_url", FieldType.SHORT_STRING)),
        PROFILE_AVATAR_FILE(FieldBuilder.newField("profile_avatar_file", FieldType.SHORT_STRING)),
        PROFILE_GIVEN_NAME(FieldBuilder.newField("profile_given_name", FieldType.SHORT_STRING)),
        PROFILE_FAMILY_NAME(FieldBuilder.newField("profile_family_name", FieldType.SHORT_STRING)),
        SYSTEM_GIVEN_NAME(FieldBuilder.newField("system_given_name", FieldType.SHORT_STRING)),
        SYSTEM_FAMILY_NAME(FieldBuilder.newField("system_family_name", FieldType.SHORT_STRING)),
        USERNAME(FieldBuilder.newField("username", FieldType.SHORT_STRING)),
        /**
         * Both sharing flags default to false when an insert leaves them out.
         */
        PHONE_NUMBER_SHARING(FieldBuilder.newField("phone_number_sharing", FieldType.BOOLEAN).withDefaultValue(false)),
        PHONE_NUMBER_DISCOVERABLE(FieldBuilder.newField("phone_number_discoverable", FieldType.BOOLEAN)
                .withDefaultValue(false)),
        NICK_GIVEN_NAME(FieldBuilder.newField("nick_given_name", FieldType.SHORT_STRING)),
        NICK_FAMILY_NAME(FieldBuilder.newField("nick_family_name", FieldType.SHORT_STRING)),
        NICK_NOTE(FieldBuilder.newField("nick_note", FieldType.SHORT_STRING));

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

    public UserData(Connection connection) {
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

    /**
     * Every user that has a matching recipient row, in the order the database returns them; empty
     * when none do.
     */
    public List<UserDbRecord> findAll() throws SQLException {
        return find(select());
    }

    /**
     * @return the user, null when none has the key
     */
    public UserDbRecord findByKey(UserKey key) throws SQLException {
        // Matches entity_key exactly against the key's bytes.
        final List<UserDbRecord> users = find(select()
                .where(List.of(new DatabaseLayer.BinaryOperandField(Fields.ENTITY_KEY, key.getKey()))));
        // If several rows shared the key, only the first returned is kept.
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * Builds the shared query; the inner join on recipient._id = users.recipient_id drops users
     * whose recipient row is missing.
     */
    private DatabaseLayer.ExecutableSelect select() {
        // Columns 1 and 2 are the user and recipient entity keys, 3 to 8 the phone, username and
        // four name fields, in the order find reads them.
        return databaseLayer.select(List.of(
                        Fields.ENTITY_KEY,
                        RecipientData.Fields.ENTITY_KEY,
                        Fields.E164,
                        Fields.USERNAME,
                        Fields.PROFILE_GIVEN_NAME,
                        Fields.PROFILE_FAMILY_NAME,
                        Fields.SYSTEM_GIVEN_NAME,
                        Fields.SYSTEM_FAMILY_NAME
                ))
                .from(TABLE_NAME)
                .innerJoin(RecipientData.Fields.ID, Fields.RECIPIENT_ID);
    }

    /**
     * Runs the query, closing the result set even on failure, and maps rows by position.
     */
    private List<UserDbRecord> find(DatabaseLayer.ExecutableSelect select) throws SQLException {
        final List<UserDbRecord> users = new ArrayList<>();
        try (ResultSet result = select.execute()) {
            while (result.next()) {
                // getString returns null for SQL NULL, so any of the six text fields may be null
                // in the record.
                users.add(new UserDbRecord(
                        new UserKey(result.getBytes(1)),
                        new RecipientKey(result.getBytes(2)),
                        result.getString(3),
                        result.getString(4),
                        result.getString(5),
                        result.getString(6),
                        result.getString(7),
                        result.getString(8)
                ));
            }
        }
        // Empty, not null, when no row matches.
        return users;
    }
}
