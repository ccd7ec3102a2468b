/*
 * Packs bytes, shorts, ints, floats and length-prefixed ASCII strings into a fixed 32-byte
 * big-endian ByteBuffer and reads them back in the same order. A writer calls add for each value,
 * then prepareToSend, then getByteArray. A reader adds the received bytes one at a time, calls
 * prepareToRead, then calls the get methods in the order the values were written. clear resets
 * both the position and the size count for reuse.
 */
package com.evteria.cretilecommon;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class Buffer {
    static final int MAX_BUFFER_SIZE = 32;
    ByteBuffer byteBuffer;
    /**
     * Bytes written so far. Each add checks it against MAX_BUFFER_SIZE and skips, without error,
     * any value that would overflow; for example an int at 30 bytes is dropped because 30 + 4 >
     * 32.
     */
    int actualSize;

    public Buffer() {
        actualSize = 0;
        byteBuffer = ByteBuffer.allocate(MAX_BUFFER_SIZE);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
    }

    //Byte
    public void add(byte data) {
        if (actualSize + 1 <= MAX_BUFFER_SIZE) {
            byteBuffer.put(data);
            actualSize++;
        }
    }

    public byte getByte() {
        return byteBuffer.get();
    }

    //Short
    public void add(short data) {
        if (actualSize + 2 <= MAX_BUFFER_SIZE) {
            // Big-endian, so 0x0102 is written as 0x01 then 0x02.
            byteBuffer.putShort(data);
            actualSize += 2;
        }
    }

    public short getShort() {
        return byteBuffer.getShort();
    }

    //Int
    public void add(int data) {
        if (actualSize + 4 <= MAX_BUFFER_SIZE) {
            byteBuffer.putInt(data);
            actualSize += 4;
        }
    }

    public int getInt() {
        return byteBuffer.getInt();
    }

    //String
    public void add(String data) {
        // data.length() counts chars, and US-ASCII writes one byte per char, so "hi" takes 3
        // bytes: 0x02, 'h', 'i'. The longest string that fits an empty buffer has 31 chars.
        if (actualSize + data.length() + 1 <= MAX_BUFFER_SIZE) {
            byteBuffer.put((byte) data.length());
            byteBuffer.put(data.getBytes(StandardCharsets.US_ASCII));
            actualSize += data.length() + 1;
        }
    }

    public String getString() {
        byte length_byte = byteBuffer.get();
        int length_str = length_byte & 0xFF; //decimal value
        Log.d("Cretile_Buf_getString", "String length" + Integer.toString(length_str));
        byte data[] = new byte[length_str]; //create new buffer to get contents in
        byteBuffer.get(data); //copy from byte buffer
        return new String(data, StandardCharsets.US_ASCII); //convert to string and return
    }

    //Float
    public void add(float data) {
        if (actualSize + 4 <= MAX_BUFFER_SIZE) {
            byteBuffer.putFloat(data);
            actualSize += 4;
        }
    }

    public float getFloat() {
        return byteBuffer.getFloat();
    }

    /**
     * Flip sets the limit to the bytes written and the position to 0, so getByteArray returns
     * exactly what was added.
     */
    public void prepareToSend() {
        ((java.nio.Buffer) byteBuffer).flip();
    }

    public void clear() {
        ((java.nio.Buffer) byteBuffer).clear();
        actualSize = 0;
    }

    /**
     * The array is limit bytes long and is filled from the current position, so this must run
     * right after prepareToSend and before any get.
     */
    public byte[] getByteArray() {
        byte res[] = new byte[byteBuffer.limit()];
        byteBuffer.get(res, 0, res.length);
        return res;
    }

    public void prepareToRead() {
        ((java.nio.Buffer) byteBuffer).flip();
    }
}
