/*
 * Record of one user row as UserData.find reads it: user and recipient keys, phone number,
 * username and four name fields.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.recipient.RecipientKey;

public record UserDbRecord(
        UserKey key,
        RecipientKey recipientKey,
        String e164,
        String username,
        String profileGivenName,
        String profileFamilyName,
        String systemGivenName,
        String systemFamilyName
) {
}
