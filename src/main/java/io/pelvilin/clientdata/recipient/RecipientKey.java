/*
 * Typed key for recipient rows; both constructors only pass through to EntityKey.
 */
package io.pelvilin.clientdata.recipient;

import io.pelvilin.clientdata.EntityKey;

public class RecipientKey extends EntityKey {

    public RecipientKey() {
        super();
    }

    public RecipientKey(byte[] key) {
        super(key);
    }
}
