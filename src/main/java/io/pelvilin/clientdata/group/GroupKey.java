/*
 * Key type for group rows; only another GroupKey with equal bytes equals it.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.EntityKey;

public class GroupKey extends EntityKey {

    public GroupKey() {
        super();
    }

    public GroupKey(byte[] key) {
        super(key);
    }
}
