/*
 * Typed key for receipt rows; both constructors only pass through to EntityKey.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.EntityKey;

public class ReceiptKey extends EntityKey {

    public ReceiptKey() {
        super();
    }

    public ReceiptKey(byte[] key) {
        super(key);
    }
}
