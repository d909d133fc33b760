/*
 * Key type for channel rows, distinct under equals from the other key types.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.EntityKey;

public class ChannelKey extends EntityKey {

    public ChannelKey() {
        super();
    }

    public ChannelKey(byte[] key) {
        super(key);
    }
}
