package com.evteria.cretilecommon;

/**
 * Framing bytes shared by TxBuffer and RxBuffer, so both sides must agree on them.
 */
public class Markers {
    public static final byte DELIM = (byte)0xFF; //prefixed before length
    public static final byte DCHAR = (byte)0xFD; //follows ESC in place of a DELIM value
    public static final byte ESC = (byte)0xFE; //escape code : following byte is value thats different
}
