/*
 * Record carrying one recipient key, plus the Type enum that maps each recipient kind to its
 * stored integer code.
 */
package io.pelvilin.clientdata.recipient;

public record RecipientRecord(RecipientKey key) {

    public enum Type {
        ACCOUNT(0),
        CONTACT(1),
        GROUP(2);

        /**
         * The value in {@code recipient.type}
         */
        public final int type;

        Type(int type) {
            this.type = type;
        }
    }
}
