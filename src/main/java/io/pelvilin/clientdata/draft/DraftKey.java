/*
 * Key type for draft rows; a wrapped array keeps whatever length it had.
 */
package io.pelvilin.clientdata.draft;

import io.pelvilin.clientdata.EntityKey;

public class DraftKey extends EntityKey {

    public DraftKey() {
        super();
    }

    public DraftKey(byte[] key) {
        super(key);
    }
}
