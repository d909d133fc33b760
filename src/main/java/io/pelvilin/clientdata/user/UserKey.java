/*
 * Typed key for user rows; constructors only pass through to EntityKey.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.EntityKey;

public class UserKey extends EntityKey {

    public UserKey() {
        super();
    }

    public UserKey(byte[] key) {
        super(key);
    }
}
