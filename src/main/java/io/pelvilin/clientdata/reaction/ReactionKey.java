/*
 * An EntityKey subclass whose two constructors pass straight to EntityKey's own.
 */
package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.EntityKey;

public class ReactionKey extends EntityKey {

    public ReactionKey() {
        super();
    }

    public ReactionKey(byte[] key) {
        super(key);
    }
}
