/*
 * Holds one shared INSTANCE whose getPRIMITIVE returns the same static NullDecoder on every call.
 */
package com.ixvaza.cps.others.tlv.binaryFoo.decoders;

import v1.FieldDecoder;

public final class Decoders {

    public static final Decoders INSTANCE = new Decoders();

    private static final FieldDecoder primitiveDecoder = new NullDecoder();


    private Decoders() {
    }


    public final FieldDecoder getPRIMITIVE() {
        return primitiveDecoder;
    }

}
