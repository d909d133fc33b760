/*
 * Typed key for sticker pack rows; both constructors only pass through to EntityKey.
 */
package io.pelvilin.clientdata.sticker;

import io.pelvilin.clientdata.EntityKey;

public class StickerPackKey extends EntityKey {

    public StickerPackKey() {
        super();
    }

    public StickerPackKey(byte[] key) {
        super(key);
    }
}
