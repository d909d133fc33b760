/*
 * A channel's key paired with its recipient's key, as findAll reads them.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.recipient.RecipientRecord;

public record ChannelRecord(ChannelKey key, RecipientRecord recipient) {
}
