/*
 * Holds one instance of each table data class, all built over the single connection passed in, and
 * hands them out through getters so that callers share that connection and its transaction state.
 * The bean opens and closes nothing: whoever supplied the connection closes it, as Example does
 * with try-with-resources. Group memberships have no field here; they are reached through the
 * group data object, which makes its own MembershipData.
 */
package io.pelvilin.clientdata;

import io.pelvilin.clientdata.attachment.AttachmentData;
import io.pelvilin.clientdata.badge.BadgeData;
import io.pelvilin.clientdata.call.CallData;
import io.pelvilin.clientdata.canvas.CanvasData;
import io.pelvilin.clientdata.canvas.CanvasEntryData;
import io.pelvilin.clientdata.channel.ChannelData;
import io.pelvilin.clientdata.distributionlist.DistributionListData;
import io.pelvilin.clientdata.draft.DraftData;
import io.pelvilin.clientdata.group.GroupData;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.ReceiptData;
import io.pelvilin.clientdata.patch.PatchData;
import io.pelvilin.clientdata.poll.PollData;
import io.pelvilin.clientdata.poll.PollVoteData;
import io.pelvilin.clientdata.proxy.ProxyData;
import io.pelvilin.clientdata.quote.QuoteData;
import io.pelvilin.clientdata.reaction.ReactionData;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.search.SearchMessageData;
import io.pelvilin.clientdata.sticker.StickerData;
import io.pelvilin.clientdata.sticker.StickerPackData;
import io.pelvilin.clientdata.user.UserData;

import java.sql.Connection;

/**
 * Every data class of the storage layer, over one connection.
 */
public class SqliteStorageBean {

    /**
     * Kept for work outside the data classes; every data object below received this same instance.
     */
    private final Connection connection;
    private final PatchData patchData;
    private final ChannelData channelData;
    private final MessageData messageData;
    private final StickerPackData stickerPackData;
    private final StickerData stickerData;
    private final RecipientData recipientData;
    private final DraftData draftData;
    private final QuoteData quoteData;
    private final ReactionData reactionData;
    private final AttachmentData attachmentData;
    private final GroupData groupData;
    private final UserData userData;
    private final SearchMessageData searchMessageData;
    private final CallData callData;
    private final BadgeData badgeData;
    private final ReceiptData receiptData;
    private final DistributionListData distributionListData;
    private final CanvasData canvasData;
    private final ProxyData proxyData;
    private final CanvasEntryData canvasEntryData;
    private final PollData pollData;
    private final PollVoteData pollVoteData;

    /**
     * For each data class whose constructor is shown, building it only wraps the connection in a
     * DatabaseLayer and runs no SQL. Making the bean therefore doesn't need the tables to exist
     * yet; creating or patching them is left to callers, such as Example's call to patchTables
     * straight after construction.
     */
    public SqliteStorageBean(Connection connection) {
        this.connection = connection;
        this.patchData = new PatchData(connection);
        this.channelData = new ChannelData(connection);
        this.messageData = new MessageData(connection);
        this.stickerPackData = new StickerPackData(connection);
        this.stickerData = new StickerData(connection);
        this.recipientData = new RecipientData(connection);
        this.draftData = new DraftData(connection);
        this.quoteData = new QuoteData(connection);
        this.reactionData = new ReactionData(connection);
        this.attachmentData = new AttachmentData(connection);
        this.groupData = new GroupData(connection);
        this.userData = new UserData(connection);
        this.searchMessageData = new SearchMessageData(connection);
        this.callData = new CallData(connection);
        this.badgeData = new BadgeData(connection);
        this.receiptData = new ReceiptData(connection);
        this.distributionListData = new DistributionListData(connection);
        this.canvasData = new CanvasData(connection);
        this.proxyData = new ProxyData(connection);
        this.canvasEntryData = new CanvasEntryData(connection);
        this.pollData = new PollData(connection);
        this.pollVoteData = new PollVoteData(connection);
    }

    /**
     * Returns the live connection itself, so statements run on it share state with every data
     * object here.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Each getter returns the one instance built in the constructor, so repeated calls give the
     * same object.
     */
    public PatchData getPatchData() {
        return patchData;
    }

    public ChannelData getChannelData() {
        return channelData;
    }

    public MessageData getMessageData() {
        return messageData;
    }

    public StickerPackData getStickerPackData() {
        return stickerPackData;
    }

    public StickerData getStickerData() {
        return stickerData;
    }

    public RecipientData getRecipientData() {
        return recipientData;
    }

    public DraftData getDraftData() {
        return draftData;
    }

    public QuoteData getQuoteData() {
        return quoteData;
    }

    public ReactionData getReactionData() {
        return reactionData;
    }

    public AttachmentData getAttachmentData() {
        return attachmentData;
    }

    /**
     * Memberships come from getGroupData().getMembershipData(), which runs over the same
     * connection.
     */
    public GroupData getGroupData() {
        return groupData;
    }

    public UserData getUserData() {
        return userData;
    }

    public SearchMessageData getSearchMessageData() {
        return searchMessageData;
    }

    public CallData getCallData() {
        return callData;
    }

    public BadgeData getBadgeData() {
        return badgeData;
    }

    public ReceiptData getReceiptData() {
        return receiptData;
    }

    public DistributionListData getDistributionListData() {
        return distributionListData;
    }

    public CanvasData getCanvasData() {
        return canvasData;
    }

    public ProxyData getProxyData() {
        return proxyData;
    }

    public CanvasEntryData getCanvasEntryData() {
        return canvasEntryData;
    }

    public PollData getPollData() {
        return pollData;
    }

    public PollVoteData getPollVoteData() {
        return pollVoteData;
    }
}
