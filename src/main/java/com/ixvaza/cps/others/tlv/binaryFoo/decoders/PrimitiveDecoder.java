/*
 * Turns a data string into a decoded string; HEX holds a shared NullPrimitiveDecoder.
 */
package com.ixvaza.cps.others.tlv.binaryFoo.decoders;

public interface PrimitiveDecoder {
    PrimitiveDecoder HEX = new NullPrimitiveDecoder();

    String decode(String data);
}
