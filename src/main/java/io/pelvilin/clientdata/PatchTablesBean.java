/*
 * Brings an existing SQLite client database up to the current schema. patchTables first checks
 * whether a 'patches' bookkeeping table exists. When it does not, the method runs the long chain
 * of in-place legacy migrations in legacyPatchTables and then creates that table. After that, each
 * Patch in the patches list is applied in list order unless the bookkeeping table already records
 * its identifier, and each success is recorded straight away. Many legacy steps rebuild a table by
 * creating a *_tmp copy, copying the rows, dropping the original and renaming the copy, then
 * remapping foreign key values from old ROWIDs to new ids by way of each row's entity key.
 */
package io.pelvilin.clientdata;

import io.pelvilin.clientdata.attachment.AttachmentData;
import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.clientdata.canvas.CanvasData;
import io.pelvilin.clientdata.canvas.CanvasEntryData;
import io.pelvilin.clientdata.channel.ChannelData;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.draft.DraftData;
import io.pelvilin.clientdata.draft.DraftKey;
import io.pelvilin.clientdata.group.GroupData;
import io.pelvilin.clientdata.group.GroupKey;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.group.MembershipData;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptData;
import io.pelvilin.clientdata.patch.Patch;
import io.pelvilin.clientdata.patch.Patch0001_MarkAllMessagesRead;
import io.pelvilin.clientdata.patch.Patch0002_CreateTableThread;
import io.pelvilin.clientdata.patch.Patch0003_ThreadAddColumnOriginalHash;
import io.pelvilin.clientdata.patch.Patch0004_ThreadAddColumns;
import io.pelvilin.clientdata.patch.Patch0005_AddIndexOnMessage;
import io.pelvilin.clientdata.patch.Patch0006_ThreadAddColumnMain;
import io.pelvilin.clientdata.quote.QuoteData;
import io.pelvilin.clientdata.quote.QuoteKey;
import io.pelvilin.clientdata.reaction.ReactionData;
import io.pelvilin.clientdata.reaction.ReactionKey;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.search.SearchMessageData;
import io.pelvilin.clientdata.sticker.StickerData;
import io.pelvilin.clientdata.sticker.StickerKey;
import io.pelvilin.clientdata.sticker.StickerPackData;
import io.pelvilin.clientdata.sticker.StickerPackKey;
import io.pelvilin.clientdata.user.UserData;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;

/**
 * Its state is the storage bean, a DatabaseLayer over the bean's connection, and the fixed list of
 * numbered patches; both public methods walk that list in order.
 */
public class PatchTablesBean {

    private static final Logger LOG = Logger.getLogger(PatchTablesBean.class.getName());

    /**
     * Supplies the per-table data objects (channel, message, recipient, group, patch bookkeeping
     * and the rest) through which this class reads column names and table info, adds or drops
     * columns and creates or drops tables.
     */
    private final SqliteStorageBean storageBean;
    /**
     * Issues the raw statements (select, update, insert, create/drop/alter table, create index,
     * plain SQL) against the connection that the storage bean returned when this object was built.
     */
    private final DatabaseLayer databaseLayer;

    /**
     * The order of this list is the order of application, and each patch's identifier is the key
     * under which the bookkeeping table records it; an entry runs only while no record for its
     * identifier exists.
     */
    final List<Patch> patches = List.of(
            new Patch0001_MarkAllMessagesRead(),
            new Patch0002_CreateTableThread(),
            new Patch0003_ThreadAddColumnOriginalHash(),
            new Patch0004_ThreadAddColumns(),
            new Patch0005_AddIndexOnMessage(),
            new Patch0006_ThreadAddColumnMain()
    );

    /**
     * The connection is fetched once, here, and every later DatabaseLayer call made by this object
     * goes through it.
     */
    public PatchTablesBean(SqliteStorageBean storageBean) {
        this.storageBean = storageBean;
        this.databaseLayer = new DatabaseLayer(storageBean.getConnection());
    }

    /**
     * Records every listed patch as applied without calling apply, so a later patchTables call
     * only logs them as already applied and leaves the schema as it is. An SQLException part way
     * through ends the loop, with the earlier patches recorded and the later ones not.
     */
    public void markPatchesApplied() throws SQLException {
        for (Patch patch : patches) {
            LOG.info("Marking patch with id '" + patch.getIdentifier() + "' as applied.");
            storageBean.getPatchData().setPatchApplied(patch);
            LOG.info("Patch with id '" + patch.getIdentifier() + "' successfully marked as applied.");
        }
    }

    /**
     * Runs the legacy chain once per database, detected by the missing 'patches' table, and then
     * every listed patch that has no record yet. The record is written only after apply returns,
     * so a patch whose apply throws stays unrecorded and is tried again on the next call. Patches
     * that finished earlier in the same run stay recorded.
     */
    public void patchTables() throws SQLException {
        // The table names are read once, before any step changes the schema; here they are used
        // only to test for 'patches'.
        final List<String> tableNames = databaseLayer.getTableNames();

        // Databases without a 'patches' table still need the legacy patches
        if (!tableNames.contains("patches")) {
            // Runs before the bookkeeping table exists. If any legacy step throws, 'patches' is
            // still missing, and the next call enters the whole legacy chain again, including the
            // steps that already succeeded.
            legacyPatchTables();

            // Created only after the whole legacy chain has returned; from then on this branch is
            // skipped and only the listed patches are considered.
            storageBean.getPatchData().createTable();
        }

        // Run steady patches
        LOG.info("Applying patches.");
        for (Patch patch : patches) {
            LOG.info("Applying patch with id '" + patch.getIdentifier() + "'.");
            // A null result means no record exists for this identifier. A non-null result is the
            // recorded time, which the log line below turns into a Date as milliseconds since the
            // epoch.
            Long patchAppliedAt = storageBean.getPatchData().isPatchApplied(patch);
            if (patchAppliedAt == null) {
                patch.apply(databaseLayer);
                // Recorded right after each success rather than after the loop, so a later failing
                // patch does not cause the finished ones to run again.
                storageBean.getPatchData().setPatchApplied(patch);
                LOG.info("Patch with id '" + patch.getIdentifier() + "' applied successfully.");
            } else {
                LOG.info("Patch with id '" + patch.getIdentifier() + "' already applied at '" + new Date(patchAppliedAt) + "'.");
            }
        }
        LOG.info("All patches applied successfully.");
    }

    /**
     * Ordered chain of schema migrations for databases that predate patch bookkeeping. The order
     * carries dependencies. Entity key columns are added before the switchPrimaryKey steps, which
     * join old and new rows by entity key. The users table is created and filled before
     * memberships move to user ids. channel_switchPrimaryKey rewrites message.channel_id before
     * message_switchPrimaryKey rebuilds message. recipient_switchPrimaryKey expects
     * group_membership to hold groups and users ROWIDs, as the group and membership steps leave
     * them. Many steps first look for a column or table and do nothing if the change is already
     * present.
     */
    private void legacyPatchTables() throws SQLException {
        LOG.info("Applying legacy patches.");

        // Channel data - lastRead
        channelData_lastRead();

        // Message data - mention to body range conversion
        messageData_mergeMentionIntoBodyRange();

        // Creates the sticker pack and sticker tables only where they are missing; this runs ahead
        // of the sticker entity key and primary key steps, which need both tables.
        stickers_createTables();

        // Recipient data - phone number sharing and discovery
        // Introduces 'phone_number_sharing' and 'phone_number_discoverable'
        // to 'recipient' table
        recipientData_phonePrivacy();

        // Creates the draft table when it is missing, ahead of draftData_entityKey and
        // channel_switchPrimaryKey, which both work on it.
        draftData_createTable();

        // Channel data - add entity key column
        channelData_entityKey();

        // Sticker pack data - add entity key column
        stickerPackData_entityKey();

        // Sticker data - add entity key column
        stickerData_entityKey();

        // Quote data - add entity key column
        quoteData_entityKey();

        // Reaction data - add entity key column
        reactionData_entityKey();

        // Attachment data - add entity key column
        attachmentData_entityKey();

        // Draft data - add entity key column
        draftData_entityKey();

        // Message data - add entity key column
        messageData_entityKey();

        // Recipient data - add blocked column and entity key column
        recipientData_entityKey();

        // Group data - add entity key column, replace group ID by group identifier
        groupData_entityKey();

        // User data - create table
        userData_createTable();

        // Membership data - replace recipient ID by user ID
        membershipData_useUserIds();

        // Remove recipient search table triggers
        searchRecipientData_dropOldTriggers();

        // Group data - remove blocked column
        groupData_removeBlockedColumn();

        // Stickers - move from pack_id and position being a composite primary key to a
        //            synthetic ID and pack_id being an ordinary column
        stickers_switchPrimaryKey();

        // Channel - move from recipient_id being a primary key to an integer id and regular
        //           recipient_id column (with a foreign key restraint)
        channel_switchPrimaryKey();

        // Message - move from *_id's being primary keys to an integer id with proper foreign
        //           relationships on the other tables (attachment, quotes, reactions)
        message_switchPrimaryKey();

        // Recipient - move from recipient_id being a primary key to an integer id and regular
        //             recipient_id column (with a foreign key restraint)
        recipient_switchPrimaryKey();

        // Quote - quote.quoted_message_id should allow NULLs as the message may be deleted
        quoteData_quotedMessageIdNullable();

        // Message - remove the 'type' column
        messageData_removeTypeColumn();

        // SearchRecipient - drop search tables
        searchRecipientData_dropTables();

        // Call - create table
        callData_createTable();

        // Badge - create table
        badgeData_createTable();

        // Message - add flags column
        messageData_addFlagsColumn();

        // User - add 'nickGivenName', 'nickFamilyName'
        //        and 'nickNote' to store contact nickname data
        userData_addNickColumns();

        // Recipient - add 'muteUntil' to store mute status and temporary
        //             notification setting
        recipientData_addMuteUntil();

        // Receipt - create table
        receiptData_createTable();

        // Message - remove 'channel_id' column
        messageData_removeChannelIdColumn();

        // Distribution List - create table
        distributionListData_createTable();

        // Group - add 'profileAvatarFile' and 'profileAvatarUrl' columns
        //         to support group avatar/emoji
        groupData_addAvatarColumns();

        // Recipient - add unregistered timestamp
        //      to store timestamp at which the recipient becomes 'unregistered' aka invalid
        recipientData_addUnregisteredTimestampColumn();

        // Channel - create a channel for every group and user that doesn't have one yet

        channelData_createForAllUsers();

        // Add indices on the message related foreign keys

        addMessageFieldIndices();

        // Add unique index on the message entity key
        addMessageEntityIndex();

        // Attachment - add encryptedSize column
        attachmentData_addEncryptedSize();

        // Recipient - add expireTimerVersion column
        recipientData_addExpireTimerVersionColumn();

        // Message - add viewOnce column
        messageData_addViewOnceColumn();

        // Canvas - create table
        canvasData_createTable();

        // Canvas - add 'uuid' column
        canvasData_addUuidColumn();

        // Proxy - create table
        proxyData_createTable();

        // CanvasEntry - create table
        canvasData_introduceCanvasEntry();

        // Canvas - add lock columns
        canvasData_addLockColumns();

        // CanvasEntry - add title column
        canvasEntryData_addTitleColumn();

        // Message - add parent path column
        messageData_addParentPathColumn();

        // Message - add thread root column
        messageData_addThreadRootColumn();

        // Poll - create table
        pollData_createTable();

        // PollVote - create table
        pollVoteData_createTable();

        // Done
        LOG.info("All legacy patches applied.");
    }

    /**
     * Adds the last-read column with its current ChannelData definition; unlike the create-table
     * steps, no presence check is made here before adding.
     */
    private void channelData_lastRead() throws SQLException {
        storageBean.getChannelData().addColumn(ChannelData.Fields.LAST_READ);
    }

    /**
     * Folds the legacy 'mentions' column into the body ranges column and then drops it. When
     * 'mentions' is absent, the method does nothing at all, so a second run leaves the table
     * unchanged.
     */
    private void messageData_mergeMentionIntoBodyRange() throws SQLException {
        final List<String> columnNames = storageBean.getMessageData().getColumnNames();

        if (columnNames.contains("mentions")) {
            // Rows that hold both values get them joined with ';'; for example, body ranges 'A'
            // and mentions 'M' become 'A;M'. This update must come before the copy below. Once
            // that copy fills the empty body ranges from mentions, those rows would also meet this
            // condition and have their mentions appended a second time.
            databaseLayer.update("message")
                    .values(List.of(new DatabaseLayer.RawInsertableField(
                            MessageData.Fields.BODY_RANGES,
                            String.format(
                                    "%s || ';' || %s",
                                    MessageData.Fields.BODY_RANGES.getColumnName(),
                                    "mentions"
                            ))))
                    .where(String.format("mentions IS NOT NULL AND %s IS NOT NULL", MessageData.Fields.BODY_RANGES.getColumnName()))
                    .execute();
            // Rows with mentions but no body ranges take the mentions value as it is; rows without
            // mentions are left alone by both updates.
            databaseLayer.update("message")
                    .values(List.of(new DatabaseLayer.RawInsertableField(MessageData.Fields.BODY_RANGES, "mentions")))
                    .where(String.format("mentions IS NOT NULL AND %s IS NULL", MessageData.Fields.BODY_RANGES.getColumnName()))
                    .execute();
            // Dropped only after both updates, since both read the column.
            storageBean.getMessageData().dropColumn("mentions");
        }
    }

    /**
     * Each table is checked on its own, so a database holding only one of them gets just the
     * missing one; the name list is read once and not refreshed between the two checks.
     */
    private void stickers_createTables() throws SQLException {
        final List<String> tableNames = databaseLayer.getTableNames();

        if (!tableNames.contains(storageBean.getStickerPackData().getTableName())) {
            storageBean.getStickerPackData().createTable();
        }

        if (!tableNames.contains(storageBean.getStickerData().getTableName())) {
            storageBean.getStickerData().createTable();
        }
    }

    /**
     * Adds both phone number flags to recipient as booleans defaulting to false, so existing rows
     * read as neither sharing nor discoverable. userData_createTable later copies these columns to
     * users and removes them from recipient.
     */
    private void recipientData_phonePrivacy() throws SQLException {
        storageBean.getRecipientData().addColumn(FieldBuilder.newField("phone_number_sharing", FieldType.BOOLEAN)
                .withDefaultValue(false)
                .build());
        storageBean.getRecipientData().addColumn(FieldBuilder.newField("phone_number_discoverable", FieldType.BOOLEAN)
                .withDefaultValue(false)
                .build());
    }

    /**
     * Same presence test as the other create-table steps: the table is created only if its name is
     * missing from the current table list.
     */
    private void draftData_createTable() throws SQLException {
        final List<String> tableNames = databaseLayer.getTableNames();

        if (!tableNames.contains(storageBean.getDraftData().getTableName())) {
            storageBean.getDraftData().createTable();
        }
    }

    /**
     * Through addEntityKeyColumn, every channel row gets its own ChannelKey and the column gets a
     * unique index; the step is skipped when the column already exists.
     */
    private void channelData_entityKey() throws SQLException {
        addEntityKeyColumn(
                storageBean.getChannelData(),
                ChannelData.Fields.ENTITY_KEY,
                ChannelKey::new
        );
    }

    /**
     * Same entity key step for sticker packs, using StickerPackKey; stickers_switchPrimaryKey
     * later depends on these keys to link old pack ROWIDs to new ids.
     */
    private void stickerPackData_entityKey() throws SQLException {
        addEntityKeyColumn(
                storageBean.getStickerPackData(),
                StickerPackData.Fields.ENTITY_KEY,
                StickerPackKey::new
        );
    }

    /**
     * Sticker rows get StickerKey values in the same way; the step is skipped if the column is
     * already there.
     */
    private void stickerData_entityKey() throws SQLException {
        addEntityKeyColumn(
                storageBean.getStickerData(),
                StickerData.Fields.ENTITY_KEY,
                StickerKey::new
        );
    }

    /**
     * Quote rows get QuoteKey values through the shared entity key helper.
     */
    private void quoteData_entityKey() throws SQLException {
        addEntityKeyColumn(
                storageBean.getQuoteData(),
                QuoteData.Fields.ENTITY_KEY,
                QuoteKey::new
        );
    }

    /**
     * Reaction rows get ReactionKey values through the shared entity key helper.
     */
    private void reactionData_entityKey() throws SQLException {
        addEntityKeyColumn(
                storageBean.getReactionData(),
                ReactionData.Fields.ENTITY_KEY,
                ReactionKey::new
        );
    }

    /**
     * Attachment rows get AttachmentKey values through the shared entity key helper.
     */
    private void attachmentData_entityKey() throws SQLException {
        addEntityKeyColumn(
                storageBean.getAttachmentData(),
                AttachmentData.Fields.ENTITY_KEY,
                AttachmentKey::new
        );
    }

    /**
     * Draft rows get DraftKey values; the draft table exists at this point because
     * draftData_createTable runs earlier in the chain.
     */
    private void draftData_entityKey() throws SQLException {
        addEntityKeyColumn(
                storageBean.getDraftData(),
                DraftData.Fields.ENTITY_KEY,
                DraftKey::new
        );
    }

    /**
     * Message rows get MessageKey values; message_switchPrimaryKey later maps old message ROWIDs
     * to new ids through these keys.
     */
    private void messageData_entityKey() throws SQLException {
        addEntityKeyColumn(
                storageBean.getMessageData(),
                MessageData.Fields.ENTITY_KEY,
                MessageKey::new
        );
    }

    /**
     * The blocked column is added first and without a presence check, then the recipient entity
     * key, which has its own check inside addEntityKeyColumn.
     */
    private void recipientData_entityKey() throws SQLException {
        storageBean.getRecipientData().addColumn(RecipientData.Fields.BLOCKED);
        addEntityKeyColumn(
                storageBean.getRecipientData(),
                RecipientData.Fields.ENTITY_KEY,
                RecipientKey::new
        );
    }

    /**
     * Adds group entity keys. For tables still in the old layout, it also rebuilds 'groups'
     * without 'group_id' and 'storage_service_id' but with a group identifier column. It then
     * derives each group's identifier from its master key and rewrites group_membership.group_id
     * from the old text form to the group's row number.
     */
    private void groupData_entityKey() throws SQLException {
        // Captured before the entity key column is added; the list serves only to test for
        // 'group_id', which that addition does not change.
        final List<String> groupColumnNames = storageBean.getGroupData().getColumnNames();

        addEntityKeyColumn(
                storageBean.getGroupData(),
                GroupData.Fields.ENTITY_KEY,
                GroupKey::new
        );

        // 'group_id' marks the old layout; the rebuild below removes it, so repeat runs skip this
        // whole block.
        if (groupColumnNames.contains("group_id")) {
            // Recreate the table without 'group_id' and 'storage_service_id' and with the group identifier column,
            // then migrate all data over
            final List<String> columnsToExclude = List.of(
                    "group_id",
                    "storage_service_id"
            );
            // Definitions are recreated from the live column info, so columns such as the new
            // entity key carry over as they stand; the group identifier has no source column and
            // is appended last.
            final List<Field> fields = storageBean.getGroupData().getColumnsInfo().stream()
                    .filter(columnInfo -> !columnsToExclude.contains(columnInfo.name()))
                    .map(ColumnInfo::createField)
                    .collect(Collectors.toCollection(ArrayList::new));
            // Appended after all copied columns; it is filtered out of the copy list below and
            // filled row by row in the loop.
            fields.add(GroupData.Fields.GROUP_IDENTIFIER);

            // Create the modified table
            databaseLayer.dropTable("groups_tmp").execute();
            // The drop just above removes a 'groups_tmp' left by an earlier attempt, so this
            // create starts with a fresh table.
            databaseLayer.createTable("groups_tmp").fields(fields).execute();

            // Migrate over all data
            final String fieldsForInsert = fields.stream()
                    .filter(field -> field != GroupData.Fields.GROUP_IDENTIFIER)
                    .map(Field::getColumnName)
                    .collect(Collectors.joining(", "));
            // Copies each shared column by name. The identifier column is left out of both lists
            // and starts empty in every copied row. ROWID is not named, so the rebuilt table
            // numbers its rows itself.
            databaseLayer.executeQuery(String.format("INSERT INTO %s (%s) SELECT %s FROM %s", "groups_tmp", fieldsForInsert, fieldsForInsert, "groups"));

            // Drop original 'groups' table
            storageBean.getGroupData().dropTable();

            // Rename 'groups_tmp' to 'groups'
            databaseLayer.alterTable("groups_tmp").renameTo("groups").execute();

            // Migrate group-IDs in 'group_membership' table
            final Field groupIdField = FieldBuilder.newField("group_id", FieldType.LONG).build();
            // ROWID is read from the renamed table, so memberships end up pointing at each group's
            // row in the rebuilt 'groups'; the entity key addresses the identifier update for that
            // same row.
            try (ResultSet result = databaseLayer.selectRaw(List.of("ROWID", GroupData.Fields.ENTITY_KEY.getColumnName(), GroupData.Fields.MASTER_KEY.getColumnName())).from("groups").execute()) {
                while (result.next()) {
                    // Column 1 is the ROWID, column 2 the entity key and column 3 the master key
                    // bytes, following the order of the select list.
                    long groupId = result.getLong(1);
                    GroupKey groupKey = new GroupKey(result.getBytes(2));
                    byte[] masterKeyBytes = result.getBytes(3);

                    try {
                        // The identifier is derived with libsignal zkgroup: master key, then
                        // secret params, then public params, whose group identifier is serialized
                        // to bytes. A master key that the constructor rejects raises
                        // InvalidInputException.
                        GroupMasterKey masterKey = new GroupMasterKey(masterKeyBytes);
                        GroupSecretParams groupSecretParams = GroupSecretParams.deriveFromMasterKey(masterKey);
                        GroupIdentifier groupIdentifier = groupSecretParams.getPublicParams().getGroupIdentifier();
                        byte[] serializedGroupIdentifier = groupIdentifier.serialize();

                        // Write serialized group ID
                        databaseLayer
                                .update("groups")
                                .values(Map.of(GroupData.Fields.GROUP_IDENTIFIER, serializedGroupIdentifier))
                                .where(List.of(new DatabaseLayer.BinaryOperandField(GroupData.Fields.ENTITY_KEY, groupKey.getKey())))
                                .execute();

                        // Memberships still hold the old text id: the literal prefix
                        // '__signal_group__v2__!' followed by the identifier in lowercase hex (the
                        // HexFormat.of() default). For example, identifier bytes 0x0a, 0xff would
                        // match '__signal_group__v2__!0aff'. Matching rows get the group's ROWID,
                        // written through a locally built LONG 'group_id' field.
                        String groupIdentifierHexString = HexFormat.of().formatHex(serializedGroupIdentifier);
                        databaseLayer
                                .update("group_membership")
                                .values(Map.of(groupIdField, groupId))
                                .where(MembershipData.Fields.GROUP_ID.getColumnName() + " = '__signal_group__v2__!" + groupIdentifierHexString + "'")
                                .execute();
                    } catch (InvalidInputException ex) {
                        // A bad master key is logged and skipped. That group keeps an empty
                        // identifier, its memberships keep the old text id, and the loop moves on
                        // to the next group.
                        LOG.log(Level.SEVERE, "Invalid masterkeybytes in GroupRecord!", ex);
                    }
                }
            }
        }
    }

    /**
     * Creates 'users' and, where recipient still has the 'aci' column, fills it from account and
     * contact recipients. It then rebuilds recipient without the columns that moved. The recipient
     * column names are captured before any of these changes.
     */
    private void userData_createTable() throws SQLException {
        final List<String> recipientColumnNames = storageBean.getRecipientData().getColumnNames();

        // Create table
        final List<Field> userFields = storageBean.getUserData().getFields().stream()
                .filter(field -> field != UserData.Fields.ID && field != UserData.Fields.RECIPIENT_ID)
                .collect(Collectors.toCollection(ArrayList::new));
        // The generated id and recipient id fields are left out of the current definition and
        // replaced by a plain 'recipient_id' that is NOT NULL and UNIQUE, so every user row needs
        // a recipient and no recipient can back two users.
        userFields.add(FieldBuilder.newField("recipient_id", FieldType.LONG)
                .withNullable(false)
                .withUnique(true)
                .build());
        // Only fields flagged for CREATE TABLE are emitted, and no table-exists check is made
        // before this create.
        databaseLayer.createTable("users")
                .fields(userFields.stream().filter(Field::includeInCreateTable).toList())
                .execute();

        // 'aci' on recipient means the profile data has not been split off yet; the rebuild at the
        // end removes it, so later runs only reach the create above.
        if (recipientColumnNames.contains("aci")) {
            // Migrate existing data
            List<RecipientKey> accountRecipients = new ArrayList<>();
            // All keys are collected before any insert, so both reads are finished before 'users'
            // is written. Only recipients of type ACCOUNT or CONTACT are selected; other
            // recipients get no user row.
            try (ResultSet result = databaseLayer.select(List.of(RecipientData.Fields.ENTITY_KEY)).from("recipient").where(List.of(new DatabaseLayer.BinaryOperandField(RecipientData.Fields.TYPE, RecipientRecord.Type.ACCOUNT.type))).execute()) {
                while (result.next()) {
                    accountRecipients.add(new RecipientKey(result.getBytes(1)));
                }
            }

            // Contacts are gathered the same way; their user rows are inserted after all account
            // rows.
            List<RecipientKey> contactRecipients = new ArrayList<>();
            try (ResultSet result = databaseLayer.select(List.of(RecipientData.Fields.ENTITY_KEY)).from("recipient").where(List.of(new DatabaseLayer.BinaryOperandField(RecipientData.Fields.TYPE, RecipientRecord.Type.CONTACT.type))).execute()) {
                while (result.next()) {
                    contactRecipients.add(new RecipientKey(result.getBytes(1)));
                }
            }

            // Source columns on 'recipient', in the same order as the target columns listed in the
            // inserts below. The lists pair up by position after the leading key expression, so
            // any entry added or moved here must change in both places. ROWID becomes
            // users.recipient_id and is flagged out of CREATE TABLE.
            final List<Field> recipientFields = List.of(
                    FieldBuilder.newField("ROWID", FieldType.LONG)
                            .withIncludeInCreateTable(false)
                            .withPrimaryKey(true)
                            .withTableName("recipient")
                            .build(),

                    FieldBuilder.newField(UserData.Fields.E164.getColumnName(), FieldType.SHORT_STRING)
                            .withTableName("recipient")
                            .build(),
                    FieldBuilder.newField(UserData.Fields.ACI.getColumnName(), FieldType.SHORT_STRING)
                            .withTableName("recipient")
                            .build(),
                    FieldBuilder.newField(UserData.Fields.PNI.getColumnName(), FieldType.SHORT_STRING)
                            .withTableName("recipient")
                            .build(),
                    FieldBuilder.newField(UserData.Fields.PROFILE_KEY.getColumnName(), FieldType.BLOB)
                            .withTableName("recipient")
                            .build(),
                    FieldBuilder.newField(UserData.Fields.EXPIRING_PROFILE_KEY_CREDENTIAL.getColumnName(), FieldType.SHORT_STRING)
                            .withTableName("recipient")
                            .build(),
                    FieldBuilder.newField(UserData.Fields.SEALED_SENDER_MODE.getColumnName(), FieldType.INT)
                            .withTableName("recipient")
                            .build(),
                    FieldBuilder.newField(UserData.Fields.ABOUT.getColumnName(), FieldType.SHORT_STRING)
                            .withTableName("recipient")
                            .build(),
                    FieldBuilder.newField(UserData.Fields.ABOUT_EMOJI.getColumnName(), FieldType.SHORT_STRING)
                            .withTableName("recipient")
                            .build(),
                    FieldBuilder.newField(UserData.Fields.REGISTERED.getColumnName(), FieldType.INT)
                            .withTableName("recipient")
                            .build(),
                    FieldBuilder.newField(UserData.Fields.UNREGISTERED_TIMESTAMP.getColumnName(), FieldType.LONG)
                            .withTableName("recipient")
                            .build(),
                    FieldBuilder.newField(UserData.Fields.PROFILE_AVATAR_URL.getColumnName(), FieldType.SHORT_STRING)
                            .withTableName("recipient")
                            .build(),
                    FieldBuilder.newField(UserData.Fields.PROFILE_AVATAR_FILE.getColumnName(), FieldType.SHORT_STRING)
                            .withTableName("recipient")
                            .build(),
                    FieldBuilder.newField(UserData.Fields.PROFILE_GIVEN_NAME.getColumnName(), FieldType.SHORT_STRING)
                            .withTableName("recipient")
                            .build(),
                    FieldBuilder.newField(UserData.Fields.PROFILE_FAMILY_NAME.getColumnName(), FieldType.SHORT_STRING)
                            .withTableName("recipient")
                            .build(),
                    FieldBuilder.newField(UserData.Fields.SYSTEM_GIVEN_NAME.getColumnName(), FieldType.SHORT_STRING)
                            .withTableName("recipient")
                            .build(),
                    FieldBuilder.newField(UserData.Fields.SYSTEM_FAMILY_NAME.getColumnName(), FieldType.SHORT_STRING)
                            .withTableName("recipient")
                            .build(),
                    FieldBuilder.newField(UserData.Fields.USERNAME.getColumnName(), FieldType.SHORT_STRING)
                            .withTableName("recipient")
                            .build(),
                    FieldBuilder.newField(UserData.Fields.PHONE_NUMBER_SHARING.getColumnName(), FieldType.BOOLEAN)
                            .withTableName("recipient")
                            .build(),
                    FieldBuilder.newField(UserData.Fields.PHONE_NUMBER_DISCOVERABLE.getColumnName(), FieldType.BOOLEAN)
                            .withTableName("recipient")
                            .build()
            );

            // Each account recipient gets a new UserKey from the no-argument constructor. The key
            // is embedded in the select so that INSERT ... SELECT writes it as the entity key of
            // the copied row.
            for (RecipientKey recipientKey : accountRecipients) {
                final UserKey userKey = new UserKey();
                final List<String> selectFields = new ArrayList<>();
                // toSqliteHex turns the key into a blob literal such as x'0aff', which the SELECT
                // returns as a constant first column mapped to ENTITY_KEY.
                selectFields.add(toSqliteHex(userKey.getKey()));
                selectFields.addAll(recipientFields.stream().map(field -> field.getTableName() + "." + field.getColumnName()).toList());
                // Filtering on the recipient's entity key limits the select to that one recipient.
                // recipientData_entityKey gave that column a unique index earlier in the chain, so
                // each pass inserts at most one user.
                DatabaseLayer.ExecutableSelect selectRecipient = databaseLayer.selectRaw(selectFields).from("recipient").where(List.of(new DatabaseLayer.BinaryOperandField(RecipientData.Fields.ENTITY_KEY, recipientKey.getKey())));
                databaseLayer.insert("users")
                        .select(selectRecipient)
                        .columns(List.of(
                                UserData.Fields.ENTITY_KEY,
                                UserData.Fields.RECIPIENT_ID,

                                UserData.Fields.E164,
                                UserData.Fields.ACI,
                                UserData.Fields.PNI,
                                UserData.Fields.PROFILE_KEY,
                                UserData.Fields.EXPIRING_PROFILE_KEY_CREDENTIAL,
                                UserData.Fields.SEALED_SENDER_MODE,
                                UserData.Fields.ABOUT,
                                UserData.Fields.ABOUT_EMOJI,
                                UserData.Fields.REGISTERED,
                                UserData.Fields.UNREGISTERED_TIMESTAMP,
                                UserData.Fields.PROFILE_AVATAR_URL,
                                UserData.Fields.PROFILE_AVATAR_FILE,
                                UserData.Fields.PROFILE_GIVEN_NAME,
                                UserData.Fields.PROFILE_FAMILY_NAME,
                                UserData.Fields.SYSTEM_GIVEN_NAME,
                                UserData.Fields.SYSTEM_FAMILY_NAME,
                                UserData.Fields.USERNAME,
                                UserData.Fields.PHONE_NUMBER_SHARING,
                                UserData.Fields.PHONE_NUMBER_DISCOVERABLE
                        ))
                        .execute();
            }

            // Same copy as for accounts, now for contact recipients, each with its own new
            // UserKey.
            for (RecipientKey recipientKey : contactRecipients) {
                final UserKey userKey = new UserKey();
                final List<String> selectFields = new ArrayList<>();
                selectFields.add(toSqliteHex(userKey.getKey()));
                selectFields.addAll(recipientFields.stream().map(field -> field.getTableName() + "." + field.getColumnName()).toList());
                DatabaseLayer.ExecutableSelect selectRecipient = databaseLayer.selectRaw(selectFields).from("recipient").where(List.of(new DatabaseLayer.BinaryOperandField(RecipientData.Fields.ENTITY_KEY, recipientKey.getKey())));
                databaseLayer.insert("users")
                        .select(selectRecipient)
                        .columns(List.of(
                                UserData.Fields.ENTITY_KEY,
                                UserData.Fields.RECIPIENT_ID,

                                UserData.Fields.E164,
                                UserData.Fields.ACI,
                                UserData.Fields.PNI,
                                UserData.Fields.PROFILE_KEY,
                                UserData.Fields.EXPIRING_PROFILE_KEY_CREDENTIAL,
                                UserData.Fields.SEALED_SENDER_MODE,
                                UserData.Fields.ABOUT,
                                UserData.Fields.ABOUT_EMOJI,
                                UserData.Fields.REGISTERED,
                                UserData.Fields.UNREGISTERED_TIMESTAMP,
                                UserData.Fields.PROFILE_AVATAR_URL,
                                UserData.Fields.PROFILE_AVATAR_FILE,
                                UserData.Fields.PROFILE_GIVEN_NAME,
                                UserData.Fields.PROFILE_FAMILY_NAME,
                                UserData.Fields.SYSTEM_GIVEN_NAME,
                                UserData.Fields.SYSTEM_FAMILY_NAME,
                                UserData.Fields.USERNAME,
                                UserData.Fields.PHONE_NUMBER_SHARING,
                                UserData.Fields.PHONE_NUMBER_DISCOVERABLE
                        ))
                        .execute();
            }


            // Recreate the recipient table without the columns that moved to the users table and migrate all data over
            final List<String> columnsToExclude = List.of(
                    "_id",
                    "e164",
                    "aci",
                    "pni",
                    "profile_key",
                    "profile_key_credential",
                    "about",
                    "about_emoji",
                    "sealed_sender_mode",
                    "registered",
                    "unregistered_timestamp",
                    "profile_avatar_url",
                    "profile_avatar_file",
                    "profile_given_name",
                    "profile_family_name",
                    "system_given_name",
                    "system_family_name",
                    "username",
                    "phone_number_sharing",
                    "phone_number_discoverable"
            );
            // The kept columns come from the live table info, minus the moved ones and '_id'.
            // ROWID is not in this list; the copy below adds it by hand.
            final List<Field> newRecipientFields = storageBean.getRecipientData().getColumnsInfo().stream()
                    .filter(columnInfo -> !columnsToExclude.contains(columnInfo.name()))
                    .map(ColumnInfo::createField)
                    .collect(Collectors.toCollection(ArrayList::new));

            // Create the modified table
            databaseLayer.createTable("recipient_tmp").fields(newRecipientFields).execute();

            // Migrate over all data
            final String fieldsForInsert = newRecipientFields.stream()
                    .map(Field::getColumnName)
                    .collect(Collectors.joining(", "));
            // ROWID is copied explicitly so each recipient keeps its row number. The
            // users.recipient_id values written above are recipient ROWIDs, and they would
            // otherwise point at the wrong rows.
            databaseLayer.executeQuery(String.format("INSERT INTO %s (ROWID, %s) SELECT ROWID, %s FROM %s", "recipient_tmp", fieldsForInsert, fieldsForInsert, "recipient"));

            // Drop original 'recipient' table
            storageBean.getRecipientData().dropTable();

            // Rename 'recipient_tmp' to 'recipient'
            databaseLayer.alterTable("recipient_tmp").renameTo("recipient").execute();
        }
    }

    /**
     * Removes three recipient triggers by name; with IF EXISTS, each statement does nothing when
     * its trigger is already gone, so the step can repeat.
     */
    private void searchRecipientData_dropOldTriggers() throws SQLException {
        databaseLayer.executeQuery("DROP TRIGGER IF EXISTS recipient_ai");
        databaseLayer.executeQuery("DROP TRIGGER IF EXISTS recipient_au");
        databaseLayer.executeQuery("DROP TRIGGER IF EXISTS recipient_ad");
    }

    /**
     * Replaces group_membership.recipient_id with user_id by looking up the users row whose
     * recipient_id matches. It needs the users table that userData_createTable fills, which the
     * chain runs just before this step.
     */
    private void membershipData_useUserIds() throws SQLException {
        final MembershipData membershipData = storageBean.getGroupData().getMembershipData();
        final List<String> membershipColumnNames = membershipData.getColumnNames();

        if (membershipColumnNames.contains("recipient_id")) {
            // user_id is added before the loop so that each update below has a column to write
            // into.
            membershipData.addColumn(MembershipData.Fields.USER_ID);

            // Locally built LONG fields that name these columns by table for the select and update
            // builders: the membership ROWID, its recipient and user ids, and users.recipient_id.
            final Field membershipDataRowID = FieldBuilder.newField("ROWID", FieldType.LONG).withTableName("group_membership").build();
            final Field membershipDataRecipientId = FieldBuilder.newField("recipient_id", FieldType.LONG).withTableName("group_membership").build();
            final Field membershipDataUserId = FieldBuilder.newField("user_id", FieldType.LONG).withTableName("group_membership").build();
            final Field userDataRecipientId = FieldBuilder.newField("recipient_id", FieldType.LONG).withTableName("users").build();
            // The outer cursor stays open while the nested lookup and update for each membership
            // run on the same connection.
            try (ResultSet result = databaseLayer.select(List.of(membershipDataRowID, membershipDataRecipientId)).from("group_membership").execute()) {
                while (result.next()) {
                    Long membershipId = result.getLong(1);
                    // getLong returns 0 for an SQL NULL, so a membership without a recipient looks
                    // up recipient 0.
                    Long recipientId = result.getLong(2);
                    try (ResultSet userResult = databaseLayer.selectRaw(List.of("ROWID")).from("users").where(List.of(new DatabaseLayer.BinaryOperandField(userDataRecipientId, recipientId))).execute()) {
                        // When no user has this recipient id, this step writes no user_id for the
                        // membership. users.recipient_id is unique, so at most one row can match.
                        if (userResult.next()) {
                            Long userId = userResult.getLong(1);
                            databaseLayer.update("group_membership")
                                    .values(Map.of(membershipDataUserId, userId))
                                    .where(List.of(new DatabaseLayer.BinaryOperandField(membershipDataRowID, membershipId)))
                                    .execute();
                        }
                    }
                }
            }

            // Dropped only after the loop, because the loop reads it.
            membershipData.dropColumn("recipient_id");
        }
    }

    /**
     * Drops the old blocked column from groups only while it is still present; recipient received
     * its own blocked column in recipientData_entityKey.
     */
    private void groupData_removeBlockedColumn() throws SQLException {
        final GroupData groupData = storageBean.getGroupData();
        final List<String> groupColumnNames = groupData.getColumnNames();

        if (groupColumnNames.contains("blocked")) {
            groupData.dropColumn("blocked");
        }
    }

    /**
     * Gives sticker a synthetic id and turns pack_id into an ordinary column holding
     * sticker_pack's new id. The whole step is skipped when sticker already has the id column.
     */
    private void stickers_switchPrimaryKey() throws SQLException {
        LOG.info("Executing patch");
        final StickerData stickerData = storageBean.getStickerData();
        final StickerPackData stickerPackData = storageBean.getStickerPackData();
        final List<String> stickerColumnNames = stickerData.getColumnNames();
        final boolean idColumnExists = stickerColumnNames.contains(StickerData.Fields.ID.getColumnName());

        LOG.info("Column '" + StickerData.Fields.ID.getColumnName() +"' exists? " + idColumnExists);
        if (!idColumnExists) {
            // 1. Move "sticker" table over, making 'position' an ordinary field and adding ID and PACK_ID as two separate fields
            LOG.info("Updating sticker table");
            // pack_id is left out of the copied definitions and appended again after ID from the
            // current field constants, so the rebuilt table uses the new definitions for both.
            final List<String> stickerColumnsToExclude = List.of(
                    StickerData.Fields.PACK_ID.getColumnName()
            );
            final List<Field> stickerFields = stickerData.getColumnsInfo().stream()
                    .filter(columnInfo -> !stickerColumnsToExclude.contains(columnInfo.name()))
                    .map(ColumnInfo::createField)
                    .collect(Collectors.toCollection(ArrayList::new));
            stickerFields.add(StickerData.Fields.ID);
            stickerFields.add(StickerData.Fields.PACK_ID);

            // Create the modified table
            databaseLayer.createTable("sticker_tmp").fields(stickerFields).execute();
            // Migrate over all data
            final String stickerFieldsForInsert = stickerFields.stream()
                    .filter(field -> field != StickerData.Fields.ID)
                    .map(Field::getColumnName)
                    .collect(Collectors.joining(", "));
            // ID is not in the copy list, so the new table assigns ids. pack_id keeps its old
            // values, which the remap below treats as sticker_pack ROWIDs.
            databaseLayer.executeQuery(String.format("INSERT INTO %s (%s) SELECT %s FROM %s", "sticker_tmp", stickerFieldsForInsert, stickerFieldsForInsert, "sticker"));
            // Drop original table
            stickerData.dropTable();
            // Rename new table
            databaseLayer.alterTable("sticker_tmp").renameTo("sticker").execute();


            // 2. Move "sticker_pack" table over, adding ID as separate field
            LOG.info("Creating mapping for sticker pack ROWID's");
            // Captured before sticker_pack is rebuilt, because its copy does not carry ROWIDs
            // over; the entity key is what links each old ROWID to the new id.
            final Map<Long, StickerPackKey> stickerPackKeysByRowId = new HashMap<>();
            try (ResultSet result = databaseLayer.selectRaw(List.of("ROWID", StickerPackData.Fields.ENTITY_KEY.getColumnName())).from("sticker_pack").execute()) {
                while (result.next()) {
                    stickerPackKeysByRowId.put(result.getLong(1), new StickerPackKey(result.getBytes(2)));
                }
            }

            LOG.info("Updating sticker pack table");
            // All current pack columns are kept; only the synthetic ID is appended, and it is left
            // out of the copy so that it gets filled by the new table.
            final List<Field> stickerPackFields = stickerPackData.getColumnsInfo().stream()
                    .map(ColumnInfo::createField)
                    .collect(Collectors.toCollection(ArrayList::new));
            stickerPackFields.add(StickerPackData.Fields.ID);
            // Create the modified table
            databaseLayer.createTable("sticker_pack_tmp").fields(stickerPackFields).execute();
            // Migrate over all data
            final String stickerPackFieldsForInsert = stickerPackFields.stream()
                    .filter(field -> field != StickerPackData.Fields.ID)
                    .map(Field::getColumnName)
                    .collect(Collectors.joining(", "));
            databaseLayer.executeQuery(String.format("INSERT INTO %s (%s) SELECT %s FROM %s", "sticker_pack_tmp", stickerPackFieldsForInsert, stickerPackFieldsForInsert, "sticker_pack"));
            // Drop original table
            stickerPackData.dropTable();
            // Rename new table
            databaseLayer.alterTable("sticker_pack_tmp").renameTo("sticker_pack").execute();

            LOG.info("Creating mapping for sticker pack _id's");
            // Read after the rename: maps each pack's entity key to the id the rebuilt table gave
            // it.
            final Map<StickerPackKey, Integer> idsByStickerPackKey = new HashMap<>();
            try (ResultSet result = databaseLayer.select(List.of(StickerPackData.Fields.ID, StickerPackData.Fields.ENTITY_KEY)).from("sticker_pack").execute()) {
                while (result.next()) {
                    idsByStickerPackKey.put(new StickerPackKey(result.getBytes(2)), result.getInt(1));
                }
            }

            LOG.info("Updating mapping for sticker.pack_id with new sticker pack _id's");
            // For each old pack ROWID, the stickers pointing at it are repointed to that pack's
            // new id. For example, a pack at ROWID 7 that got id 3 turns every sticker with
            // pack_id 7 into pack_id 3. The ROWID is narrowed to int for the comparison.
            for (Map.Entry<Long, StickerPackKey> rowidEntry : stickerPackKeysByRowId.entrySet()) {
                databaseLayer.update("sticker")
                        .values(Map.of(StickerData.Fields.PACK_ID, idsByStickerPackKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.BinaryOperandField(StickerData.Fields.PACK_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }

        }

        LOG.info("Patch completed");
    }

    /**
     * Gives channel a synthetic id with recipient_id as an ordinary column, then remaps
     * draft.channel_id and message.channel_id from old channel ROWIDs to the new ids. Skipped when
     * channel already has the id column.
     */
    private void channel_switchPrimaryKey() throws SQLException {
        LOG.info("Executing patch");
        final ChannelData channelData = storageBean.getChannelData();
        final DraftData draftData = storageBean.getDraftData();
        final MessageData messageData = storageBean.getMessageData();
        final List<String> channelColumnNames = channelData.getColumnNames();
        final boolean idColumnExists = channelColumnNames.contains(ChannelData.Fields.ID.getColumnName());

        LOG.info("Column '" + ChannelData.Fields.ID.getColumnName() +"' exists? " + idColumnExists);
        if (!idColumnExists) {
            // 1. Move "draft" table over, making 'channel_id' an ordinary field and adding 'id' and 'channel_id' as separate fields
            LOG.info("Updating draft table");
            // Draft is rebuilt first so that channel_id takes its new definition; its values stay
            // as the old channel ROWIDs until the remap at the end.
            final List<String> draftColumnsToExclude = List.of(
                    DraftData.Fields.CHANNEL_ID.getColumnName()
            );
            final List<Field> draftFields = draftData.getColumnsInfo().stream()
                    .filter(columnInfo -> !draftColumnsToExclude.contains(columnInfo.name()))
                    .map(ColumnInfo::createField)
                    .collect(Collectors.toCollection(ArrayList::new));
            draftFields.add(DraftData.Fields.ID);
            draftFields.add(DraftData.Fields.CHANNEL_ID);

            // Create the modified table
            databaseLayer.createTable("draft_tmp").fields(draftFields).execute();
            // Migrate over all data
            final String draftFieldsForInsert = draftFields.stream()
                    .filter(field -> field != DraftData.Fields.ID)
                    .map(Field::getColumnName)
                    .collect(Collectors.joining(", "));
            // ID is left out of both column lists, so the draft rows get fresh ids while every
            // other value copies over unchanged.
            databaseLayer.executeQuery(String.format("INSERT INTO %s (%s) SELECT %s FROM %s", "draft_tmp", draftFieldsForInsert, draftFieldsForInsert, "draft"));
            // Drop original table
            draftData.dropTable();
            // Rename new table
            databaseLayer.alterTable("draft_tmp").renameTo("draft").execute();


            // 2. Move "channel" table over, adding 'id' and 'recipient_id' as separate fields
            LOG.info("Creating mapping for channel ROWID's");
            // Recorded before the channel copy, which numbers its rows anew; the entity keys link
            // each old ROWID to its new id.
            final Map<Long, ChannelKey> channelKeysByRowId = new HashMap<>();
            try (ResultSet result = databaseLayer.selectRaw(List.of("ROWID", ChannelData.Fields.ENTITY_KEY.getColumnName())).from("channel").execute()) {
                while (result.next()) {
                    channelKeysByRowId.put(result.getLong(1), new ChannelKey(result.getBytes(2)));
                }
            }

            LOG.info("Updating channel table");
            // recipient_id is appended after ID with its current definition. Its values copy over
            // unchanged and are remapped later by recipient_switchPrimaryKey.
            final List<String> channelColumnsToExclude = List.of(
                    ChannelData.Fields.RECIPIENT_ID.getColumnName()
            );
            final List<Field> channelFields = channelData.getColumnsInfo().stream()
                    .filter(columnInfo -> !channelColumnsToExclude.contains(columnInfo.name()))
                    .map(ColumnInfo::createField)
                    .collect(Collectors.toCollection(ArrayList::new));
            channelFields.add(ChannelData.Fields.ID);
            channelFields.add(ChannelData.Fields.RECIPIENT_ID);

            // Create the modified table
            databaseLayer.createTable("channel_tmp").fields(channelFields).execute();
            // Migrate over all data
            final String channelFieldsForInsert = channelFields.stream()
                    .filter(field -> field != ChannelData.Fields.ID)
                    .map(Field::getColumnName)
                    .collect(Collectors.joining(", "));
            databaseLayer.executeQuery(String.format("INSERT INTO %s (%s) SELECT %s FROM %s", "channel_tmp", channelFieldsForInsert, channelFieldsForInsert, "channel"));
            // Drop original table
            channelData.dropTable();
            // Rename new table
            databaseLayer.alterTable("channel_tmp").renameTo("channel").execute();

            LOG.info("Creating mapping for channel _id's");
            // Read from the renamed table: each channel's entity key mapped to its new id.
            final Map<ChannelKey, Integer> idsByChannelKey = new HashMap<>();
            try (ResultSet result = databaseLayer.select(List.of(ChannelData.Fields.ID, ChannelData.Fields.ENTITY_KEY)).from("channel").execute()) {
                while (result.next()) {
                    idsByChannelKey.put(new ChannelKey(result.getBytes(2)), result.getInt(1));
                }
            }

            LOG.info("Updating mapping for draft.channel_id with new channel _id's");
            // Drafts that pointed at an old channel ROWID are repointed to the new id of the
            // channel with the same entity key.
            for (Map.Entry<Long, ChannelKey> rowidEntry : channelKeysByRowId.entrySet()) {
                databaseLayer.update("draft")
                        .values(Map.of(DraftData.Fields.CHANNEL_ID, idsByChannelKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.BinaryOperandField(DraftData.Fields.CHANNEL_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }

            LOG.info("Updating mapping for message.channel_id with new channel _id's");
            // message has not been rebuilt yet, so its channel_id is addressed through a locally
            // built INT field by column name.
            final Field messageData_ChannelId = FieldBuilder.newField("channel_id", FieldType.INT).build();
            for (Map.Entry<Long, ChannelKey> rowidEntry : channelKeysByRowId.entrySet()) {
                databaseLayer.update("message")
                        .values(Map.of(messageData_ChannelId, idsByChannelKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.BinaryOperandField(messageData_ChannelId, rowidEntry.getKey().intValue())))
                        .execute();
            }
        }

        LOG.info("Patch completed");
    }

    /**
     * Moves attachment, quote and reaction onto their own ids and declares their message reference
     * columns anew. It then rebuilds message with a synthetic id and newly declared reference
     * columns, remaps every message reference from old ROWIDs to new ids, and rebuilds the message
     * full-text index. Skipped when message already has the id column.
     */
    private void message_switchPrimaryKey() throws SQLException {
        LOG.info("Executing patch");
        final AttachmentData attachmentData = storageBean.getAttachmentData();
        final MessageData messageData = storageBean.getMessageData();
        final QuoteData quoteData = storageBean.getQuoteData();
        final ReactionData reactionData = storageBean.getReactionData();
        final List<String> messageColumnNames = messageData.getColumnNames();
        final boolean idColumnExists = messageColumnNames.contains(MessageData.Fields.ID.getColumnName());

        LOG.info("Column '" + MessageData.Fields.ID.getColumnName() +"' exists? " + idColumnExists);
        if (!idColumnExists) {
            // 1. Move "attachment" table over, making 'message_id' an ordinary field and adding 'id' and 'message_id' as separate fields
            LOG.info("Updating attachment table");
            // Each child table is rebuilt before message so that its reference columns get the new
            // definitions; at this point their values are still old message ROWIDs.
            final List<String> attachmentColumnsToExclude = List.of(
                    AttachmentData.Fields.MESSAGE_ID.getColumnName()
            );
            final List<Field> attachmentFields = attachmentData.getColumnsInfo().stream()
                    .filter(columnInfo -> !attachmentColumnsToExclude.contains(columnInfo.name()))
                    .map(ColumnInfo::createField)
                    .collect(Collectors.toCollection(ArrayList::new));
            attachmentFields.add(AttachmentData.Fields.ID);
            attachmentFields.add(AttachmentData.Fields.MESSAGE_ID);

            // Create the modified table
            databaseLayer.createTable("attachment_tmp").fields(attachmentFields).execute();
            // Migrate over all data
            final String attachmentFieldsForInsert = attachmentFields.stream()
                    .filter(field -> field != AttachmentData.Fields.ID)
                    .map(Field::getColumnName)
                    .collect(Collectors.joining(", "));
            // ID is left out of the copy, so attachments get fresh ids; message_id is copied as is
            // and remapped after message is rebuilt.
            databaseLayer.executeQuery(String.format("INSERT INTO %s (%s) SELECT %s FROM %s", "attachment_tmp", attachmentFieldsForInsert, attachmentFieldsForInsert, "attachment"));
            // Drop original table
            attachmentData.dropTable();
            // Rename new table
            databaseLayer.alterTable("attachment_tmp").renameTo("attachment").execute();


            // 2. Move "quote" table over, making 'message_id' and 'quoted_message_id' ordinary fields and adding 'id' and 'message_id' and 'quoted_message_id' as separate fields
            LOG.info("Updating quote table");
            // Both message references on quote are excluded and appended again after ID, so both
            // take the current definitions and are remapped later.
            final List<String> quoteColumnsToExclude = List.of(
                    QuoteData.Fields.MESSAGE_ID.getColumnName(),
                    QuoteData.Fields.QUOTED_MESSAGE_ID.getColumnName()
            );
            final List<Field> quoteFields = quoteData.getColumnsInfo().stream()
                    .filter(columnInfo -> !quoteColumnsToExclude.contains(columnInfo.name()))
                    .map(ColumnInfo::createField)
                    .collect(Collectors.toCollection(ArrayList::new));
            quoteFields.add(QuoteData.Fields.ID);
            quoteFields.add(QuoteData.Fields.MESSAGE_ID);
            quoteFields.add(QuoteData.Fields.QUOTED_MESSAGE_ID);

            // Create the modified table
            databaseLayer.createTable("quote_tmp").fields(quoteFields).execute();
            // Migrate over all data
            final String quoteFieldsForInsert = quoteFields.stream()
                    .filter(field -> field != QuoteData.Fields.ID)
                    .map(Field::getColumnName)
                    .collect(Collectors.joining(", "));
            databaseLayer.executeQuery(String.format("INSERT INTO %s (%s) SELECT %s FROM %s", "quote_tmp", quoteFieldsForInsert, quoteFieldsForInsert, "quote"));
            // Drop original table
            quoteData.dropTable();
            // Rename new table
            databaseLayer.alterTable("quote_tmp").renameTo("quote").execute();


            // 3. Move "reaction" table over, making 'message_id' and 'recipient_id' ordinary fields and adding 'id', 'message_id' and 'recipient_id' as separate fields
            LOG.info("Updating reaction table");
            // reaction's recipient_id is declared anew here along with message_id; its values are
            // remapped later by recipient_switchPrimaryKey.
            final List<String> reactionColumnsToExclude = List.of(
                    ReactionData.Fields.MESSAGE_ID.getColumnName(),
                    ReactionData.Fields.RECIPIENT_ID.getColumnName()
            );
            final List<Field> reactionFields = reactionData.getColumnsInfo().stream()
                    .filter(columnInfo -> !reactionColumnsToExclude.contains(columnInfo.name()))
                    .map(ColumnInfo::createField)
                    .collect(Collectors.toCollection(ArrayList::new));
            reactionFields.add(ReactionData.Fields.ID);
            reactionFields.add(ReactionData.Fields.MESSAGE_ID);
            reactionFields.add(ReactionData.Fields.RECIPIENT_ID);

            // Create the modified table
            databaseLayer.createTable("reaction_tmp").fields(reactionFields).execute();
            // Migrate over all data
            final String reactionFieldsForInsert = reactionFields.stream()
                    .filter(field -> field != ReactionData.Fields.ID)
                    .map(Field::getColumnName)
                    .collect(Collectors.joining(", "));
            databaseLayer.executeQuery(String.format("INSERT INTO %s (%s) SELECT %s FROM %s", "reaction_tmp", reactionFieldsForInsert, reactionFieldsForInsert, "reaction"));
            // Drop original table
            reactionData.dropTable();
            // Rename new table
            databaseLayer.alterTable("reaction_tmp").renameTo("reaction").execute();


            // 4. Move "message" table over, making 'channel_id', 'from_recipient_id', 'to_recipient_id', 'original_message_id' and 'latest_revision_id' ordinary fields and adding 'id' and those not yet mentioned as separate fields
            LOG.info("Creating mapping for message ROWID's");
            // Taken before message is copied, since the copy gives its rows new ids; the entity
            // key is the link from old ROWID to new id.
            final Map<Long, MessageKey> messageKeysByRowId = new HashMap<>();
            try (ResultSet result = databaseLayer.selectRaw(List.of("ROWID", MessageData.Fields.ENTITY_KEY.getColumnName())).from("message").execute()) {
                while (result.next()) {
                    messageKeysByRowId.put(result.getLong(1), new MessageKey(result.getBytes(2)));
                }
            }

            LOG.info("Updating message table");
            // channel_id is defined here rather than taken from MessageData: it is NOT NULL and
            // references the channel ID column with ON DELETE CASCADE.
            // messageData_removeChannelIdColumn drops it later in the chain.
            final Field messageData_ChannelId = FieldBuilder.newField("channel_id", FieldType.INT)
                    .withNullable(false)
                    .withReference("channel", ChannelData.Fields.ID, FieldReference.OnDelete.CASCADE)
                    .build();
            // These five columns are left out of the copied definitions and appended again after
            // ID, so the rebuilt table takes the definitions listed below while their values copy
            // over unchanged.
            final List<String> messageColumnsToExclude = List.of(
                    messageData_ChannelId.getColumnName(),
                    MessageData.Fields.FROM_RECIPIENT_ID.getColumnName(),
                    MessageData.Fields.TO_RECIPIENT_ID.getColumnName(),
                    MessageData.Fields.LATEST_REVISION_ID.getColumnName(),
                    MessageData.Fields.ORIGINAL_MESSAGE_ID.getColumnName()
            );
            final List<Field> messageFields = messageData.getColumnsInfo().stream()
                    .filter(columnInfo -> !messageColumnsToExclude.contains(columnInfo.name()))
                    .map(ColumnInfo::createField)
                    .collect(Collectors.toCollection(ArrayList::new));
            messageFields.add(MessageData.Fields.ID);
            messageFields.add(messageData_ChannelId);
            messageFields.add(MessageData.Fields.FROM_RECIPIENT_ID);
            messageFields.add(MessageData.Fields.TO_RECIPIENT_ID);
            messageFields.add(MessageData.Fields.LATEST_REVISION_ID);
            messageFields.add(MessageData.Fields.ORIGINAL_MESSAGE_ID);

            // Create the modified table
            databaseLayer.createTable("message_tmp").fields(messageFields).execute();
            // Migrate over all data
            final String messageFieldsForInsert = messageFields.stream()
                    .filter(field -> field != MessageData.Fields.ID)
                    .map(Field::getColumnName)
                    .collect(Collectors.joining(", "));
            // Every column except ID is copied, so messages get new ids, and the reference columns
            // still hold old ROWIDs until the loops below.
            databaseLayer.executeQuery(String.format("INSERT INTO %s (%s) SELECT %s FROM %s", "message_tmp", messageFieldsForInsert, messageFieldsForInsert, "message"));
            // Drop original table
            messageData.dropTable();
            // Rename new table
            databaseLayer.alterTable("message_tmp").renameTo("message").execute();

            LOG.info("Creating mapping for message _id's");
            // Read from the renamed table: each message's entity key mapped to the id it now has.
            final Map<MessageKey, Integer> idsByMessageKey = new HashMap<>();
            try (ResultSet result = databaseLayer.select(List.of(MessageData.Fields.ID, MessageData.Fields.ENTITY_KEY)).from("message").execute()) {
                while (result.next()) {
                    idsByMessageKey.put(new MessageKey(result.getBytes(2)), result.getInt(1));
                }
            }

            LOG.info("Updating mapping for message.latest_revision_id with new message _id's");
            // Messages refer to other messages through latest_revision_id and original_message_id,
            // so message itself is remapped like the child tables. For example, a message at old
            // ROWID 12 that got id 4 turns every latest_revision_id of 12 into 4.
            for (Map.Entry<Long, MessageKey> rowidEntry : messageKeysByRowId.entrySet()) {
                databaseLayer.update("message")
                        .values(Map.of(MessageData.Fields.LATEST_REVISION_ID, idsByMessageKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.BinaryOperandField(MessageData.Fields.LATEST_REVISION_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }

            LOG.info("Updating mapping for message.original_message_id with new message _id's");
            // Same remap for original_message_id, using the same pair of maps.
            for (Map.Entry<Long, MessageKey> rowidEntry : messageKeysByRowId.entrySet()) {
                databaseLayer.update("message")
                        .values(Map.of(MessageData.Fields.ORIGINAL_MESSAGE_ID, idsByMessageKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.BinaryOperandField(MessageData.Fields.ORIGINAL_MESSAGE_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }

            LOG.info("Updating mapping for attachment.message_id with new message _id's");
            // Attachments pointing at an old message ROWID get the new id of the message with the
            // same entity key.
            for (Map.Entry<Long, MessageKey> rowidEntry : messageKeysByRowId.entrySet()) {
                databaseLayer.update("attachment")
                        .values(Map.of(AttachmentData.Fields.MESSAGE_ID, idsByMessageKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.BinaryOperandField(AttachmentData.Fields.MESSAGE_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }

            LOG.info("Updating mapping for quote.message_id with new message _id's");
            // quote.message_id is remapped through the same maps.
            for (Map.Entry<Long, MessageKey> rowidEntry : messageKeysByRowId.entrySet()) {
                databaseLayer.update("quote")
                        .values(Map.of(QuoteData.Fields.MESSAGE_ID, idsByMessageKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.BinaryOperandField(QuoteData.Fields.MESSAGE_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }

            LOG.info("Updating mapping for quote.quoted_message_id with new message _id's");
            // quoted_message_id is remapped too; a value that matches no old message ROWID is left
            // untouched, since each update only matches rows that hold an old ROWID.
            for (Map.Entry<Long, MessageKey> rowidEntry : messageKeysByRowId.entrySet()) {
                databaseLayer.update("quote")
                        .values(Map.of(QuoteData.Fields.QUOTED_MESSAGE_ID, idsByMessageKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.BinaryOperandField(QuoteData.Fields.QUOTED_MESSAGE_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }

            LOG.info("Updating mapping for reaction.message_id with new message _id's");
            // Last of the reference remaps: reaction.message_id.
            for (Map.Entry<Long, MessageKey> rowidEntry : messageKeysByRowId.entrySet()) {
                databaseLayer.update("reaction")
                        .values(Map.of(ReactionData.Fields.MESSAGE_ID, idsByMessageKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.BinaryOperandField(ReactionData.Fields.MESSAGE_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }


            // 5. Recreate and rebuild the 'search_fts' table
            LOG.info("Recreating search message FTS table");
            // The full-text table is dropped and created again after the message swap, so its
            // entries no longer refer to the replaced table's rows.
            databaseLayer.dropTable(storageBean.getSearchMessageData().getTableName()).execute();
            storageBean.getSearchMessageData().createTable();
            // SQLite's full-text 'rebuild' command: an insert naming the table as its own column
            // re-indexes everything from the configured content.
            databaseLayer.executeQuery(String.format("INSERT INTO %s(%s) VALUES ('rebuild')", SearchMessageData.TABLE_NAME, SearchMessageData.TABLE_NAME));
        }

        LOG.info("Patch completed");
    }

    /**
     * Gives group_membership, groups, users and recipient synthetic ids, then remaps every
     * reference to them from old ROWIDs to new ids by entity key. Skipped when recipient already
     * has the id column.
     */
    private void recipient_switchPrimaryKey() throws SQLException {
        LOG.info("Executing patch");
        final ChannelData channelData = storageBean.getChannelData();
        final GroupData groupData = storageBean.getGroupData();
        final MembershipData membershipData = groupData.getMembershipData();
        final MessageData messageData = storageBean.getMessageData();
        final ReactionData reactionData = storageBean.getReactionData();
        final RecipientData recipientData = storageBean.getRecipientData();
        final UserData userData = storageBean.getUserData();
        final List<String> recipientColumnNames = recipientData.getColumnNames();
        final boolean idColumnExists = recipientColumnNames.contains(RecipientData.Fields.ID.getColumnName());

        LOG.info("Column '" + RecipientData.Fields.ID.getColumnName() +"' exists? " + idColumnExists);
        if (!idColumnExists) {
            // 1. Move "membership" table over, making 'group_id' and 'user_id' ordinary fields and adding 'id' and 'group_id' and 'user_id' as separate fields
            LOG.info("Updating membership table");
            // group_id and user_id hold groups and users ROWIDs at this point, as set by
            // groupData_entityKey and membershipData_useUserIds; they are declared anew here and
            // remapped once groups and users have new ids.
            final List<String> membershipColumnsToExclude = List.of(
                    MembershipData.Fields.GROUP_ID.getColumnName(),
                    MembershipData.Fields.USER_ID.getColumnName()
            );
            final List<Field> membershipFields = membershipData.getColumnsInfo().stream()
                    .filter(columnInfo -> !membershipColumnsToExclude.contains(columnInfo.name()))
                    .map(ColumnInfo::createField)
                    .collect(Collectors.toCollection(ArrayList::new));
            membershipFields.add(MembershipData.Fields.ID);
            membershipFields.add(MembershipData.Fields.GROUP_ID);
            membershipFields.add(MembershipData.Fields.USER_ID);

            // Create the modified table
            databaseLayer.createTable("group_membership_tmp").fields(membershipFields).execute();
            // Migrate over all data
            final String membershipFieldsForInsert = membershipFields.stream()
                    .filter(field -> field != MembershipData.Fields.ID)
                    .map(Field::getColumnName)
                    .collect(Collectors.joining(", "));
            // ID is left out of the copy, so memberships get fresh ids while their group and user
            // values copy over unchanged.
            databaseLayer.executeQuery(String.format("INSERT INTO %s (%s) SELECT %s FROM %s", "group_membership_tmp", membershipFieldsForInsert, membershipFieldsForInsert, "group_membership"));
            // Drop original table
            membershipData.dropTable();
            // Rename new table
            databaseLayer.alterTable("group_membership_tmp").renameTo("group_membership").execute();


            // 2. Move "group" table over, making 'recipient_id' ordinary field and then adding 'id', 'recipient_id' as separate fields
            LOG.info("Creating mapping for group ROWID's");
            // Recorded before groups is rebuilt, because the copy numbers its rows anew.
            final Map<Long, GroupKey> groupKeysByRowId = new HashMap<>();
            try (ResultSet result = databaseLayer.selectRaw(List.of("ROWID", GroupData.Fields.ENTITY_KEY.getColumnName())).from("groups").execute()) {
                while (result.next()) {
                    groupKeysByRowId.put(result.getLong(1), new GroupKey(result.getBytes(2)));
                }
            }

            LOG.info("Updating group table");
            final List<String> groupColumnsToExclude = List.of(
                    GroupData.Fields.RECIPIENT_ID.getColumnName()
            );
            final List<Field> groupFields = groupData.getColumnsInfo().stream()
                    .filter(columnInfo -> !groupColumnsToExclude.contains(columnInfo.name()))
                    .map(ColumnInfo::createField)
                    .collect(Collectors.toCollection(ArrayList::new));
            // groups' recipient_id is appended after ID; its values stay as recipient ROWIDs until
            // step 3 remaps them.
            groupFields.add(GroupData.Fields.ID);
            groupFields.add(GroupData.Fields.RECIPIENT_ID);

            // Create the modified table
            databaseLayer.createTable("groups_tmp").fields(groupFields).execute();
            // Migrate over all data
            final String groupFieldsForInsert = groupFields.stream()
                    .filter(field -> field != GroupData.Fields.ID)
                    .map(Field::getColumnName)
                    .collect(Collectors.joining(", "));
            databaseLayer.executeQuery(String.format("INSERT INTO %s (%s) SELECT %s FROM %s", "groups_tmp", groupFieldsForInsert, groupFieldsForInsert, "groups"));
            // Drop original table
            groupData.dropTable();
            // Rename new table
            databaseLayer.alterTable("groups_tmp").renameTo("groups").execute();

            LOG.info("Creating mapping for group _id's");
            // Each group's entity key mapped to its new id, read after the rename.
            final Map<GroupKey, Integer> idsByGroupKey = new HashMap<>();
            try (ResultSet result = databaseLayer.select(List.of(GroupData.Fields.ID, GroupData.Fields.ENTITY_KEY)).from("groups").execute()) {
                while (result.next()) {
                    idsByGroupKey.put(new GroupKey(result.getBytes(2)), result.getInt(1));
                }
            }

            LOG.info("Creating mapping for user ROWID's");
            // Recorded before users is rebuilt, for the same reason as the group map.
            final Map<Long, UserKey> userKeysByRowId = new HashMap<>();
            try (ResultSet result = databaseLayer.selectRaw(List.of("ROWID", UserData.Fields.ENTITY_KEY.getColumnName())).from("users").execute()) {
                while (result.next()) {
                    userKeysByRowId.put(result.getLong(1), new UserKey(result.getBytes(2)));
                }
            }
            // users' recipient_id is appended after ID with its current definition; its values
            // stay as recipient ROWIDs until step 3.
            LOG.info("Updating user table");
            final List<String> userColumnsToExclude = List.of(
                    UserData.Fields.RECIPIENT_ID.getColumnName()
            );
            final List<Field> userFields = userData.getColumnsInfo().stream()
                    .filter(columnInfo -> !userColumnsToExclude.contains(columnInfo.name()))
                    .map(ColumnInfo::createField)
                    .collect(Collectors.toCollection(ArrayList::new));
            userFields.add(UserData.Fields.ID);
            userFields.add(UserData.Fields.RECIPIENT_ID);

            // Create the modified table
            databaseLayer.createTable("users_tmp").fields(userFields).execute();
            // Migrate over all data
            final String userFieldsForInsert = userFields.stream()
                    .filter(field -> field != UserData.Fields.ID)
                    .map(Field::getColumnName)
                    .collect(Collectors.joining(", "));
            databaseLayer.executeQuery(String.format("INSERT INTO %s (%s) SELECT %s FROM %s", "users_tmp", userFieldsForInsert, userFieldsForInsert, "users"));
            // Drop original table
            userData.dropTable();
            // Rename new table
            databaseLayer.alterTable("users_tmp").renameTo("users").execute();

            LOG.info("Creating mapping for user _id's");
            // Each user's entity key mapped to its new id in the renamed table.
            final Map<UserKey, Integer> idsByUserKey = new HashMap<>();
            try (ResultSet result = databaseLayer.select(List.of(UserData.Fields.ID, UserData.Fields.ENTITY_KEY)).from("users").execute()) {
                while (result.next()) {
                    idsByUserKey.put(new UserKey(result.getBytes(2)), result.getInt(1));
                }
            }

            LOG.info("Updating mapping for membership.group_id with new group _id's");
            // Same remap pattern as the other steps: for each old ROWID, rows that still hold it
            // get the new id of the row with the same entity key.
            for (Map.Entry<Long, GroupKey> rowidEntry : groupKeysByRowId.entrySet()) {
                databaseLayer.update("group_membership")
                        .values(Map.of(MembershipData.Fields.GROUP_ID, idsByGroupKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.BinaryOperandField(MembershipData.Fields.GROUP_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }

            LOG.info("Updating mapping for membership.user_id with new user _id's");
            // Membership user references move from users ROWIDs to the new user ids.
            for (Map.Entry<Long, UserKey> rowidEntry : userKeysByRowId.entrySet()) {
                databaseLayer.update("group_membership")
                        .values(Map.of(MembershipData.Fields.USER_ID, idsByUserKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.BinaryOperandField(MembershipData.Fields.USER_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }


            // 3. Move 'recipient' table over, adding 'id' as field
            LOG.info("Creating mapping for recipient ROWID's");
            // Taken before recipient is copied; recipient rows are the target of the most
            // references, all remapped below.
            final Map<Long, RecipientKey> recipientKeysByRowId = new HashMap<>();
            try (ResultSet result = databaseLayer.selectRaw(List.of("ROWID", RecipientData.Fields.ENTITY_KEY.getColumnName())).from("recipient").execute()) {
                while (result.next()) {
                    recipientKeysByRowId.put(result.getLong(1), new RecipientKey(result.getBytes(2)));
                }
            }

            LOG.info("Updating recipient table");
            // All current recipient columns are kept; only the synthetic ID is appended and left
            // to the new table to fill.
            final List<Field> recipientFields = recipientData.getColumnsInfo().stream()
                    .map(ColumnInfo::createField)
                    .collect(Collectors.toCollection(ArrayList::new));
            recipientFields.add(RecipientData.Fields.ID);

            // Create the modified table
            databaseLayer.createTable("recipient_tmp").fields(recipientFields).execute();
            // Migrate over all data
            final String recipientFieldsForInsert = recipientFields.stream()
                    .filter(field -> field != RecipientData.Fields.ID)
                    .map(Field::getColumnName)
                    .collect(Collectors.joining(", "));
            databaseLayer.executeQuery(String.format("INSERT INTO %s (%s) SELECT %s FROM %s", "recipient_tmp", recipientFieldsForInsert, recipientFieldsForInsert, "recipient"));
            // Drop original table
            recipientData.dropTable();
            // Rename new table
            databaseLayer.alterTable("recipient_tmp").renameTo("recipient").execute();

            LOG.info("Creating mapping for recipient _id's");
            // Each recipient's entity key mapped to its new id, read after the rename.
            final Map<RecipientKey, Integer> idsByRecipientKey = new HashMap<>();
            try (ResultSet result = databaseLayer.select(List.of(RecipientData.Fields.ID, RecipientData.Fields.ENTITY_KEY)).from("recipient").execute()) {
                while (result.next()) {
                    idsByRecipientKey.put(new RecipientKey(result.getBytes(2)), result.getInt(1));
                }
            }

            LOG.info("Updating mapping for channel.recipient_id with new recipient _id's");
            // Every table holding a recipient reference is remapped in turn: channel, groups,
            // message sender and receiver, reaction and users.
            for (Map.Entry<Long, RecipientKey> rowidEntry : recipientKeysByRowId.entrySet()) {
                databaseLayer.update("channel")
                        .values(Map.of(ChannelData.Fields.RECIPIENT_ID, idsByRecipientKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.BinaryOperandField(ChannelData.Fields.RECIPIENT_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
            LOG.info("Updating mapping for group.recipient_id with new recipient _id's");
            for (Map.Entry<Long, RecipientKey> rowidEntry : recipientKeysByRowId.entrySet()) {
                databaseLayer.update("groups")
                        .values(Map.of(GroupData.Fields.RECIPIENT_ID, idsByRecipientKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.BinaryOperandField(GroupData.Fields.RECIPIENT_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
            LOG.info("Updating mapping for message.from_recipient_id with new recipient _id's");
            for (Map.Entry<Long, RecipientKey> rowidEntry : recipientKeysByRowId.entrySet()) {
                databaseLayer.update("message")
                        .values(Map.of(MessageData.Fields.FROM_RECIPIENT_ID, idsByRecipientKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.BinaryOperandField(MessageData.Fields.FROM_RECIPIENT_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
            LOG.info("Updating mapping for message.to_recipient_id with new recipient _id's");
            for (Map.Entry<Long, RecipientKey> rowidEntry : recipientKeysByRowId.entrySet()) {
                databaseLayer.update("message")
                        .values(Map.of(MessageData.Fields.TO_RECIPIENT_ID, idsByRecipientKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.BinaryOperandField(MessageData.Fields.TO_RECIPIENT_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
            LOG.info("Updating mapping for reaction.recipient_id with new recipient _id's");
            for (Map.Entry<Long, RecipientKey> rowidEntry : recipientKeysByRowId.entrySet()) {
                databaseLayer.update("reaction")
                        .values(Map.of(ReactionData.Fields.RECIPIENT_ID, idsByRecipientKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.BinaryOperandField(ReactionData.Fields.RECIPIENT_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
            LOG.info("Updating mapping for user.recipient_id with new recipient _id's");
            for (Map.Entry<Long, RecipientKey> rowidEntry : recipientKeysByRowId.entrySet()) {
                databaseLayer.update("users")
                        .values(Map.of(UserData.Fields.RECIPIENT_ID, idsByRecipientKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.BinaryOperandField(UserData.Fields.RECIPIENT_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
        }

        LOG.info("Patch completed");
    }

    /**
     * Rebuilds quote so that quoted_message_id accepts NULL, but only when the column exists and
     * is declared NOT NULL; a null result from getColumnInfo means there is no such column, and
     * the step is skipped.
     */
    private void quoteData_quotedMessageIdNullable() throws SQLException {
        LOG.info("Executing patch");
        final QuoteData quoteData = storageBean.getQuoteData();
        final ColumnInfo columnInfoForQuotedMessageId = quoteData.getColumnInfo(QuoteData.Fields.QUOTED_MESSAGE_ID);

        if (columnInfoForQuotedMessageId != null && columnInfoForQuotedMessageId.notnull()) {
            LOG.info("Updating quote table");
            final List<String> columnsToExclude = List.of(
                    QuoteData.Fields.QUOTED_MESSAGE_ID.getColumnName()
            );
            // quoted_message_id is left out of the copied definitions and appended from the
            // QuoteData field constant, so its constraint comes from that field.
            final List<Field> quoteFields = quoteData.getColumnsInfo().stream()
                    .filter(columnInfo -> !columnsToExclude.contains(columnInfo.name()))
                    .map(ColumnInfo::createField)
                    .collect(Collectors.toCollection(ArrayList::new));

            // Re-add 'quoted_message_id' with its current definition so that the new table allows NULL values
            quoteFields.add(QuoteData.Fields.QUOTED_MESSAGE_ID);

            // Create the modified table
            databaseLayer.createTable("quote_tmp").fields(quoteFields).execute();

            // Migrate over all data
            final String quoteFieldsForInsert = quoteFields.stream()
                    .map(Field::getColumnName)
                    .collect(Collectors.joining(", "));
            // All columns are copied, id included, so quote ids and quoted_message_id values stay
            // exactly as they were.
            databaseLayer.executeQuery(String.format("INSERT INTO %s (%s) SELECT %s FROM %s", "quote_tmp", quoteFieldsForInsert, quoteFieldsForInsert, "quote"));

            // Drop original table
            quoteData.dropTable();

            // Rename new table
            databaseLayer.alterTable("quote_tmp").renameTo("quote").execute();
        }

        LOG.info("Patch completed");
    }

    /**
     * Drops message's 'type' column only while it exists, so later runs do nothing.
     */
    private void messageData_removeTypeColumn() throws SQLException {
        final MessageData messageData = storageBean.getMessageData();
        final List<String> messageColumnNames = messageData.getColumnNames();

        if (messageColumnNames.contains("type")) {
            messageData.dropColumn("type");
        }
    }

    /**
     * The presence of the main full-text table decides the whole step. The triggers named for
     * users are dropped before the tables. The five other tables are the shadow tables that SQLite
     * FTS5 keeps beside the virtual table: config, content, data, docsize and idx.
     */
    private void searchRecipientData_dropTables() throws SQLException {
        final List<String> tableNames = databaseLayer.getTableNames();
        // Drop the old 'search_recipient_fts'-table together with its triggers and shadow tables
        if (tableNames.contains("search_recipient_fts")) {
            databaseLayer.executeQuery("DROP TRIGGER IF EXISTS user_ai");
            databaseLayer.executeQuery("DROP TRIGGER IF EXISTS user_au");
            databaseLayer.executeQuery("DROP TRIGGER IF EXISTS user_ad");
            databaseLayer.dropTable("search_recipient_fts").execute();
            databaseLayer.dropTable("search_recipient_fts_config").execute();
            databaseLayer.dropTable("search_recipient_fts_content").execute();
            databaseLayer.dropTable("search_recipient_fts_data").execute();
            databaseLayer.dropTable("search_recipient_fts_docsize").execute();
            databaseLayer.dropTable("search_recipient_fts_idx").execute();
        }
    }

    /**
     * The call table is created only when missing, like the other create-table steps.
     */
    private void callData_createTable() throws SQLException {
        final List<String> tableNames = databaseLayer.getTableNames();
        if (!tableNames.contains(storageBean.getCallData().getTableName())) {
            storageBean.getCallData().createTable();
        }
    }

    /**
     * The badge table is created only when missing.
     */
    private void badgeData_createTable() throws SQLException {
        final List<String> tableNames = databaseLayer.getTableNames();
        if (!tableNames.contains(storageBean.getBadgeData().getTableName())) {
            storageBean.getBadgeData().createTable();
        }
    }

    /**
     * Adds the message flags column; as with the other plain column additions, no presence check
     * is made here.
     */
    private void messageData_addFlagsColumn() throws SQLException {
        storageBean.getMessageData().addColumn(MessageData.Fields.FLAGS);
    }

    /**
     * Three nickname columns are added to users one after another, each through its own addColumn
     * call.
     */
    private void userData_addNickColumns() throws SQLException {
        storageBean.getUserData().addColumn(UserData.Fields.NICK_GIVEN_NAME);
        storageBean.getUserData().addColumn(UserData.Fields.NICK_FAMILY_NAME);
        storageBean.getUserData().addColumn(UserData.Fields.NICK_NOTE);
    }

    private void recipientData_addMuteUntil() throws SQLException {
        storageBean.getRecipientData().addColumn(RecipientData.Fields.MUTE_UNTIL);
    }

    /**
     * Creates the receipt table when missing; addMessageFieldIndices further down the chain
     * indexes it, so it must come first.
     */
    private void receiptData_createTable() throws SQLException {
        final List<String> tableNames = databaseLayer.getTableNames();
        if (!tableNames.contains(storageBean.getReceiptData().getTableName())) {
            storageBean.getReceiptData().createTable();
        }
    }

    /**
     * Runs only while message still has channel_id, as added back by message_switchPrimaryKey. The
     * full-text table is dropped before the column, then created again and re-indexed, as at the
     * end of message_switchPrimaryKey.
     */
    private void messageData_removeChannelIdColumn() throws SQLException {
        final MessageData messageData = storageBean.getMessageData();
        final List<String> messageColumnNames = messageData.getColumnNames();

        if (messageColumnNames.contains("channel_id")) {
            // Delete dependent FTS virtual table first
            storageBean.getSearchMessageData().dropTable();
            // Drop 'channel_id' column
            messageData.dropColumn("channel_id");
            // Recreate FTS virtual table
            LOG.info("Recreating search message FTS table");
            storageBean.getSearchMessageData().createTable();
            // Repopulate FTS virtual table
            databaseLayer.executeQuery(String.format("INSERT INTO %s(%s) VALUES ('rebuild')", SearchMessageData.TABLE_NAME, SearchMessageData.TABLE_NAME));
        }
    }

    /**
     * The distribution list table is created only when missing.
     */
    private void distributionListData_createTable() throws SQLException {
        final List<String> tableNames = databaseLayer.getTableNames();
        if (!tableNames.contains(storageBean.getDistributionListData().getTableName())) {
            storageBean.getDistributionListData().createTable();
        }
    }

    /**
     * Adds both group avatar columns, the file column before the URL column.
     */
    private void groupData_addAvatarColumns() throws SQLException {
        storageBean.getGroupData().addColumn(GroupData.Fields.PROFILE_AVATAR_FILE);
        storageBean.getGroupData().addColumn(GroupData.Fields.PROFILE_AVATAR_URL);
    }

    private void recipientData_addUnregisteredTimestampColumn() throws SQLException {
        storageBean.getRecipientData().addColumn(RecipientData.Fields.UNREGISTERED_TIMESTAMP);
    }

    /**
     * Creates a channel for every group and every user whose recipient has none. The counts give a
     * quick exit: 3 groups, 5 users and 8 channels skip the scan, while 7 channels start it.
     * Existing channels are loaded once, before anything is created, and matched by recipient key.
     */
    private void channelData_createForAllUsers() throws SQLException {
        final int channelCount = storageBean.getChannelData().count();
        final int groupCount = storageBean.getGroupData().count();
        final int userCount = storageBean.getUserData().count();

        if (channelCount < groupCount + userCount) {
            List<ChannelRecord> channels = storageBean.getChannelData().findAll();
            for (GroupRecord group : storageBean.getGroupData().findAll()) {
                // A group counts as covered when some loaded channel's recipient key equals the
                // group's recipient key; each test scans the whole loaded list.
                if (channels.stream().noneMatch(channel -> channel.recipient().key().equals(group.recipient().key()))) {
                    storageBean.getChannelData().createForRecipient(group.recipient().key());
                }
            }
            for (UserDbRecord user : storageBean.getUserData().findAll()) {
                // Users are matched the same way through recipientKey(), against the same list
                // loaded before any new channel was created.
                if (channels.stream().noneMatch(channel -> channel.recipient().key().equals(user.recipientKey()))) {
                    storageBean.getChannelData().createForRecipient(user.recipientKey());
                }
            }
        }
    }

    /**
     * Non-unique indexes on the message reference column of reaction, receipt, attachment and
     * quote; this runs after the message rebuild and after receipt exists.
     */
    private void addMessageFieldIndices() throws SQLException {
        addIndexOnMessageField(storageBean.getReactionData(), ReactionData.Fields.MESSAGE_ID);
        addIndexOnMessageField(storageBean.getReceiptData(), ReceiptData.Fields.MESSAGE_ID);
        addIndexOnMessageField(storageBean.getAttachmentData(), AttachmentData.Fields.MESSAGE_ID);
        addIndexOnMessageField(storageBean.getQuoteData(), QuoteData.Fields.MESSAGE_ID);
    }

    /**
     * Index names follow idx_<table>_<column>; a table 'reaction' with a column 'message_id' gives
     * 'idx_reaction_message_id'. No check for an existing index is made here.
     */
    private void addIndexOnMessageField(EntityKeyData<?, ? extends EntityKey> data, Field messageField) throws SQLException {
        final String tableName = data.getTableName();
        databaseLayer.createIndex(tableName)
                .withUnique(false)
                .withName(String.format("idx_%s_%s", tableName, messageField.getColumnName()))
                .addColumn(messageField)
                .execute();
    }

    /**
     * Unique index on message entity keys under the idx_<table>_<column> name; SQLite refuses to
     * create it if two messages share a key.
     */
    private void addMessageEntityIndex() throws SQLException {
        MessageData messageData = storageBean.getMessageData();
        databaseLayer.createIndex(messageData.getTableName())
                .withUnique(true)
                .withName(String.format("idx_%s_%s", messageData.getTableName(), MessageData.Fields.ENTITY_KEY.getColumnName()))
                .addColumn(MessageData.Fields.ENTITY_KEY)
                .execute();
    }

    /**
     * The encrypted size column is added to attachment without a presence check.
     */
    private void attachmentData_addEncryptedSize() throws SQLException {
        storageBean.getAttachmentData().addColumn(AttachmentData.Fields.ENCRYPTED_SIZE);
    }

    /**
     * The expire timer version column is added to recipient without a presence check.
     */
    private void recipientData_addExpireTimerVersionColumn() throws SQLException {
        storageBean.getRecipientData().addColumn(RecipientData.Fields.EXPIRE_TIMER_VERSION);
    }

    /**
     * The view-once column is added to message without a presence check.
     */
    private void messageData_addViewOnceColumn() throws SQLException {
        storageBean.getMessageData().addColumn(MessageData.Fields.VIEW_ONCE);
    }

    /**
     * Comes after canvasData_createTable in the chain, so the canvas table is there to receive the
     * column.
     */
    private void canvasData_addUuidColumn() throws SQLException {
        storageBean.getCanvasData().addColumn(CanvasData.Fields.UUID);
    }

    /**
     * The canvas table is created only when missing.
     */
    private void canvasData_createTable() throws SQLException {
        final List<String> tableNames = databaseLayer.getTableNames();
        if (!tableNames.contains(storageBean.getCanvasData().getTableName())) {
            storageBean.getCanvasData().createTable();
        }
    }

    /**
     * The proxy table is created only when missing.
     */
    private void proxyData_createTable() throws SQLException {
        final List<String> tableNames = databaseLayer.getTableNames();
        if (!tableNames.contains(storageBean.getProxyData().getTableName())) {
            storageBean.getProxyData().createTable();
        }
    }

    /**
     * Runs only while the canvas entry table is missing. Existing canvas rows are deleted rather
     * than migrated, and only then are the five columns that moved to canvas entries dropped.
     * Their old contents are discarded, and canvas entries start out empty.
     */
    private void canvasData_introduceCanvasEntry() throws SQLException {
        final List<String> tableNames = databaseLayer.getTableNames();
        if (!tableNames.contains(storageBean.getCanvasEntryData().getTableName())) {
            // Create CanvasEntry table
            storageBean.getCanvasEntryData().createTable();

            // Reset existing canvasses
            databaseLayer.delete("canvas").execute();

            // Drop columns that are now on the canvas entry table
            storageBean.getCanvasData().dropColumn("date_modified");
            // Each moved column is dropped by its own call, in the order they appear here.
            storageBean.getCanvasData().dropColumn("body");
            storageBean.getCanvasData().dropColumn("body_ranges");
            storageBean.getCanvasData().dropColumn("author_recipient_id");
            storageBean.getCanvasData().dropColumn("version");
        }
    }

    /**
     * Both lock columns are added to canvas, the since-timestamp first, then the locking recipient
     * id.
     */
    private void canvasData_addLockColumns() throws SQLException {
        storageBean.getCanvasData().addColumn(CanvasData.Fields.LOCKED_SINCE);
        storageBean.getCanvasData().addColumn(CanvasData.Fields.LOCKED_BY_RECIPIENT_ID);
    }

    /**
     * Adds the title column to canvas entries; this runs after canvasData_introduceCanvasEntry,
     * which creates that table.
     */
    private void canvasEntryData_addTitleColumn() throws SQLException {
        storageBean.getCanvasEntryData().addColumn(CanvasEntryData.Fields.TITLE);
    }

    /**
     * Adds the parent path column to message from its MessageData definition.
     */
    private void messageData_addParentPathColumn() throws SQLException {
        storageBean.getMessageData().addColumn(MessageData.Fields.PARENT_PATH);
    }

    /**
     * thread_root_id is built inline. It is nullable with a NULL default and references the
     * message ID column with ON DELETE CASCADE, so where SQLite enforces foreign keys, deleting a
     * root message also deletes the rows pointing at it.
     */
    private void messageData_addThreadRootColumn() throws SQLException {
        storageBean.getMessageData().addColumn(
                FieldBuilder.newField("thread_root_id", FieldType.INT)
                        .withDefaultNull()
                        .withReference("message", MessageData.Fields.ID, FieldReference.OnDelete.CASCADE)
                        .build()
        );
    }

    /**
     * The poll table is created only when missing, before the vote table that follows it in the
     * chain.
     */
    private void pollData_createTable() throws SQLException {
        final List<String> tableNames = databaseLayer.getTableNames();
        if (!tableNames.contains(storageBean.getPollData().getTableName())) {
            storageBean.getPollData().createTable();
        }
    }

    /**
     * The poll vote table is created only when missing, as the chain's last step.
     */
    private void pollVoteData_createTable() throws SQLException {
        final List<String> tableNames = databaseLayer.getTableNames();
        if (!tableNames.contains(storageBean.getPollVoteData().getTableName())) {
            storageBean.getPollVoteData().createTable();
        }
    }

    /**
     * Adds an entity key column to a table that lacks one, gives every existing row its own key
     * from the supplier, and then puts a unique index on the column. Rows are addressed by ROWID,
     * which every rowid table in SQLite has. The index comes after the filling, when each row
     * holds a supplier value; SQLite would refuse it if two rows held the same value. When the
     * column already exists, nothing is done.
     */
    private void addEntityKeyColumn(
            IdData<?> data,
            Field entityKeyField,
            Supplier<? extends EntityKey> entityKeySupplier
    ) throws SQLException {
        final List<String> columnNames = data.getColumnNames();
        if (!columnNames.contains(entityKeyField.getColumnName())) {
            // Populate new entity key field for all already persisted data
            final Field primaryKeyField = FieldBuilder.newField("ROWID", FieldType.LONG).build();
            // The column is added before the rows are read, so each update below has somewhere to
            // write.
            data.addColumn(entityKeyField);
            // The ROWID cursor stays open while each row is updated; supplier.get() runs once per
            // row, so every row gets a key created for it alone.
            try (ResultSet result = databaseLayer.select(List.of(primaryKeyField)).from(data.getTableName()).execute()) {
                while (result.next()) {
                    final Long id = result.getLong(1);
                    databaseLayer.update(data.getTableName())
                            .values(Map.of(entityKeyField, entityKeySupplier.get().getKey()))
                            .where(List.of(new DatabaseLayer.BinaryOperandField(primaryKeyField, id)))
                            .execute();
                }
            }

            // Add unique index over new column
            databaseLayer.createIndex(data.getTableName())
                    .withUnique(true)
                    .withName(String.format("idx_%s_%s", data.getTableName(), entityKeyField.getColumnName()))
                    .addColumn(entityKeyField)
                    .execute();

        }
    }

    /**
     * Formats bytes as an SQLite blob literal, lowercase hex between x' and the closing quote; the
     * bytes 0x0a, 0xff give x'0aff'. The result is pasted straight into SQL text.
     */
    private String toSqliteHex(byte[] bytes) {
        return "x'" + HexFormat.of().formatHex(bytes) + "'";
    }

}
