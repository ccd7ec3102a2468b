/*
 * Builds an outgoing frame. add byte-stuffs each value, turning DELIM into ESC DCHAR and ESC into
 * ESC ESC. prepareToSend then prepends DELIM and the stuffed length, so RxBuffer can find and size
 * the frame.
 */
package com.evteria.cretilecommon;

import java.util.ArrayList;

public class TxBuffer {

    ArrayList<Byte> txBuffer; //actual serialized data to send

    public TxBuffer (){
        txBuffer = new ArrayList<>();
    }


    public boolean add (byte b) {
        int c = b & 0xFF;
        if (c == (Markers.DELIM & 0xFF)) {
            txBuffer.add(Markers.ESC);
            txBuffer.add(Markers.DCHAR);
        } else if ( c == (Markers.ESC & 0xFF)){
            txBuffer.add(Markers.ESC);
            txBuffer.add(Markers.ESC);
        } else {
            txBuffer.add(b);
        }
        return true;
    }

    public byte get (int index) {
        return txBuffer.get(index);
    }

    public void clear() {
        txBuffer.clear();
    }

    public int length(){
        return txBuffer.size() ;
    }

    public void prepareToSend() {
        // The length counts stuffed bytes and keeps only the low 8 bits. Call this once, since a
        // second call prepends another header.
        byte txSize = (byte)txBuffer.size();
        txBuffer.add(0, txSize);
        txBuffer.add(0, Markers.DELIM);
    }

    public byte [] toByteArray() {
        return toPrimitives(txBuffer);
    }

    public byte [] toPrimitives(ArrayList<Byte> oBytes)
    {
        byte[] bytes = new byte[oBytes.size()];
        for(int i = 0, size = oBytes.size(); i < size; i++) {
            bytes[i] = oBytes.get(i);
        }
        return bytes;
    }

}
