/*
 * A group's key paired with its recipient's key, as findAll builds it.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.recipient.RecipientRecord;

public record GroupRecord(GroupKey key, RecipientRecord recipient) {
}
