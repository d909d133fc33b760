/*
 * Random row identity: the no-argument constructor fills 16 bytes from one shared SecureRandom,
 * and the other wraps bytes read back from the database.
 */
package io.pelvilin.clientdata;

import java.security.SecureRandom;
import java.util.Arrays;

public abstract class EntityKey {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int KEY_LENGTH = 16;

    private final byte[] key;

    protected EntityKey() {
        this.key = new byte[KEY_LENGTH];
        RANDOM.nextBytes(this.key);
    }

    protected EntityKey(byte[] key) {
        this.key = key;
    }

    public byte[] getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        // The exact classes must match too, so a ChannelKey never equals a GroupKey that holds the
        // same bytes.
        return other != null && other.getClass() == getClass() && Arrays.equals(key, ((EntityKey) other).key);
    }

    @Override
    public int hashCode() {
        return 31 * getClass().hashCode() + Arrays.hashCode(key);
    }
}
