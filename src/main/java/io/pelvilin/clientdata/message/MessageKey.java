/*
 * Typed key for message rows; both constructors only pass through to EntityKey.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.EntityKey;

public class MessageKey extends EntityKey {

    public MessageKey() {
        super();
    }

    public MessageKey(byte[] key) {
        super(key);
    }
}
