/*
 * Decodes, one byte at a time, the stream that TxBuffer frames: a DELIM, a length byte counting
 * the stuffed payload bytes, then the payload with DELIM sent as ESC DCHAR and ESC sent as ESC
 * ESC. process runs a state machine over input_start, delim_recieved and esc_recieved, appending
 * unescaped bytes to rxBuffer until the raw count reaches the length, at which point isComplete
 * turns true. The caller then reads toByteArray and must call clear, which is the only reset of
 * input_end and the decoded bytes; otherwise the next frame's bytes append to the old ones.
 */
package com.evteria.cretilecommon;

import java.util.ArrayList;

public class RxBuffer {
    ArrayList<Byte> rxBuffer; //actual serialized data
    boolean esc_recieved, delim_recieved, input_start, input_end; //for implementing byte stuffing
    /**
     * Counts every raw payload byte, ESC bytes included, so it matches the length TxBuffer wrote
     * after stuffing.
     */
    int cur_raw_length; //raw length including byte stuffing bytes
    int raw_length;

    public RxBuffer() {
        rxBuffer = new ArrayList<>();
        esc_recieved = false;
        delim_recieved = false;
        input_start = false;
        input_end = false;
        clear();
    }

    public void clear() {
        input_start = false;
        input_end = false;
        esc_recieved = false;
        delim_recieved = false;
        raw_length = 0;
        cur_raw_length = 0;
        rxBuffer.clear();
    }

    public byte [] toPrimitives(ArrayList<Byte> oBytes)
    {
        byte[] bytes = new byte[oBytes.size()];
        for(int i = 0; i < oBytes.size(); i++) {
            bytes[i] = oBytes.get(i);
        }
        return bytes;
    }

    public byte[] toByteArray() {
        return toPrimitives(rxBuffer);
    }

    public void process(byte c) {
        if(input_start){
            if (c == Markers.DELIM) { //not possible to have delim like this
                //abs error clear and start again
                clear();
                delim_recieved = true;
                return;
            } else if ((c == Markers.ESC) && (!esc_recieved)) {
                esc_recieved = true;
            } else {
                //process
                if (esc_recieved) {
                    if (c == Markers.DCHAR) {
                        rxBuffer.add(Markers.DELIM);
                    } else if (c == Markers.ESC) {
                        rxBuffer.add(Markers.ESC);
                    } else {
                        rxBuffer.add(c); //shouldnt happen
                    }
                    esc_recieved = false;
                } else {
                    rxBuffer.add(c); //text is straight away added
                }

                esc_recieved = false;
            }

            //check for buffer end
            cur_raw_length++;
            // Example: FF 03 41 FE FD gives length 3; the bytes 41, FE and FD bring the count to
            // 3, and rxBuffer holds 41 FF.
            if (cur_raw_length == raw_length) {
                //end of buffer
                input_end = true;
                input_start = false;
                delim_recieved = false;
            }

        } else {
            //waiting for start of new packet
            if (c == Markers.DELIM) {
                delim_recieved = true;
            } else {
                if (delim_recieved) {
                    input_start = true;
                    // A length of 255 cannot arrive, because that byte is DELIM and keeps the
                    // machine waiting. A length of 0 never matches the count, which is already 1
                    // when it is first checked.
                    raw_length = c & 0xFF; //decimal value
                }

                delim_recieved = false;
            }
        }
    }

    public boolean isComplete() {
        return input_end;
    }

    public int length() {
        return rxBuffer.size();
    }

    public boolean inProgress() {
        return (input_start || delim_recieved);
    }
}
