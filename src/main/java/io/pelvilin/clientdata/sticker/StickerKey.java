/*
 * Typed key for sticker rows; both constructors only pass through to EntityKey.
 */
package io.pelvilin.clientdata.sticker;

import io.pelvilin.clientdata.EntityKey;

public class StickerKey extends EntityKey {

    public StickerKey() {
        super();
    }

    public StickerKey(byte[] key) {
        super(key);
    }
}
