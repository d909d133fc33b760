/*
 * Key type for attachment rows; equals keeps it apart from the other key types.
 */
package io.pelvilin.clientdata.attachment;

import io.pelvilin.clientdata.EntityKey;

public class AttachmentKey extends EntityKey {

    public AttachmentKey() {
        super();
    }

    public AttachmentKey(byte[] key) {
        super(key);
    }
}
