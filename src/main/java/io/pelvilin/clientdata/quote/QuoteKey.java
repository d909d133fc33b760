/*
 * An EntityKey subclass whose two constructors pass straight to EntityKey's own.
 */
package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.EntityKey;

public class QuoteKey extends EntityKey {

    public QuoteKey() {
        super();
    }

    public QuoteKey(byte[] key) {
        super(key);
    }
}
