/*
 * Serialises values into a fixed 32-byte big-endian ByteBuffer and reads them back. add, addShort,
 * addInt, addString and addFloat append values; prepareToSend and getByteArray then produce the
 * bytes, while prepareToRead followed by get calls in write order decodes them. A value that would
 * pass 32 bytes is dropped without error, and a string is a length byte followed by its US-ASCII
 * bytes.
 */
package com.evteria.cretilemqttcommon;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class Buffer {
    static final int MAX_BUFFER_SIZE = 32;
    ByteBuffer byteBuffer;
    /**
     * Count of bytes written, reset by clear along with the position; for example, after addInt
     * and addShort it is 6.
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
    public void addShort(short data) {
        if (actualSize + 2 <= MAX_BUFFER_SIZE) {
            byteBuffer.putShort(data);
            actualSize += 2;
        }
    }

    public short getShort() {
        return byteBuffer.getShort();
    }

    //Int
    public void addInt(int data) {
        Log.d("Cretile", "called add Int Buffer");
        if (actualSize + 4 <= MAX_BUFFER_SIZE) {
            byteBuffer.putInt(data);
            actualSize += 4;
        }
    }

    public int getInt() {
        return byteBuffer.getInt();
    }

    //String
    public void addString(String data) {
        // A 31-char string in an empty buffer fits exactly (0 + 31 + 1 = 32); with one more char
        // nothing is written.
        if (actualSize + data.length() + 1 <= MAX_BUFFER_SIZE) {
            byteBuffer.put((byte) data.length());
            byteBuffer.put(data.getBytes(StandardCharsets.US_ASCII));
            actualSize += data.length() + 1;
        }
    }

    public String getString() {
        byte length_byte = byteBuffer.get();
        int length_str = length_byte & 0xFF; //decimal value
        byte data[] = new byte[length_str]; //create new buffer to get contents in
        byteBuffer.get(data); //copy from byte buffer
        return new String(data, StandardCharsets.US_ASCII); //convert to string and return
    }

    //Float
    public void addFloat(float data) {
        if (actualSize + 4 <= MAX_BUFFER_SIZE) {
            byteBuffer.putFloat(data);
            actualSize += 4;
        }
    }

    public float getFloat() {
        return byteBuffer.getFloat();
    }

    /**
     * Same flip as prepareToRead: the limit becomes the number of bytes written and the position
     * returns to 0.
     */
    public void prepareToSend() {
        ((java.nio.Buffer) byteBuffer).flip();
    }

    /**
     * Old bytes are not zeroed; later writes overwrite them, and the next flip limits reads to the
     * new data.
     */
    public void clear() {
        ((java.nio.Buffer) byteBuffer).clear();
        actualSize = 0;
    }

    /**
     * Reads limit bytes from the current position, so it throws BufferUnderflowException if any
     * get has moved the position since the flip.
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
