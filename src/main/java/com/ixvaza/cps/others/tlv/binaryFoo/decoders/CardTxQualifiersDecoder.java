/*
 * Configures EmvBitStringDecoder with fields/card-tx-qualifiers.txt and the flag set to true.
 */
package com.ixvaza.cps.others.tlv.binaryFoo.decoders;

public final class CardTxQualifiersDecoder extends EmvBitStringDecoder {
    public CardTxQualifiersDecoder() {
        super("fields/card-tx-qualifiers.txt", true);
    }
}
