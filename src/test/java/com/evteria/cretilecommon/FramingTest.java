/*
 * Checks the framing layer through its assertions: Buffer packs typed values into bytes, TxBuffer
 * wraps bytes in a frame with a length byte and escapes, and RxBuffer rebuilds the payload one
 * byte at a time, reporting isComplete only once a whole frame is in.
 */
package com.evteria.cretilecommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FramingTest {

    /**
     * Feeds the wire bytes one at a time, the only way RxBuffer takes them.
     */
    private static RxBuffer receive(byte[] wire) {
        RxBuffer rx = new RxBuffer();
        for (byte b : wire) {
            rx.process(b);
        }
        return rx;
    }

    @Test
    public void typedValuesTravelThroughAFrameAndReadBackInOrder() {
        Buffer payload = new Buffer();
        payload.add((byte) 7);
        payload.add((short) -2);
        payload.add(100000);
        payload.add("abc");
        payload.add(1.5f);
        payload.prepareToSend();
        byte[] bytes = payload.getByteArray();
        // Expected layout: 7; the short -2 as FF FE, high byte first; 100000 as 00 01 86 A0; the
        // string as length 3 then its characters; and 1.5f as its IEEE 754 bits 3F C0 00 00.
        assertArrayEquals(new byte[]{7, (byte) 0xFF, (byte) 0xFE, 0, 1, (byte) 0x86, (byte) 0xA0,
                3, 'a', 'b', 'c', 0x3F, (byte) 0xC0, 0, 0}, bytes);

        TxBuffer tx = new TxBuffer();
        for (byte b : bytes) {
            tx.add(b);
        }
        tx.prepareToSend();
        RxBuffer rx = receive(tx.toByteArray());
        assertTrue(rx.isComplete());

        Buffer read = new Buffer();
        for (byte b : rx.toByteArray()) {
            read.add(b);
        }
        read.prepareToRead();
        assertEquals(7, read.getByte());
        assertEquals(-2, read.getShort());
        assertEquals(100000, read.getInt());
        assertEquals("abc", read.getString());
        assertEquals(1.5f, read.getFloat(), 0f);
    }

    @Test
    public void aValueThatWouldPass32BytesIsDroppedAndASmallerOneStillFits() {
        Buffer payload = new Buffer();
        // Seven ints fill 28 bytes; the five-byte string would reach 33 and the int 5 would reach
        // 34, so both are dropped, while the short (to 30) and the byte (to 31) fit, the short's
        // low byte 9 at index 29.
        for (int i = 0; i < 7; i++) {
            payload.add(i);
        }
        payload.add("abcd");
        payload.add((short) 9);
        payload.add(5);
        payload.add((byte) 4);
        payload.prepareToSend();
        byte[] bytes = payload.getByteArray();
        assertEquals(31, bytes.length);
        assertEquals(9, bytes[29]);
        assertEquals(4, bytes[30]);
    }

    @Test
    public void delimAndEscAreStuffedAndRestored() {
        TxBuffer tx = new TxBuffer();
        for (byte b : new byte[]{1, Markers.DELIM, Markers.ESC, 2}) {
            tx.add(b);
        }
        tx.prepareToSend();
        byte[] wire = tx.toByteArray();
        // The length byte 6 counts the payload after stuffing: 1, ESC DCHAR for the DELIM, ESC ESC
        // for the ESC, and 2.
        assertArrayEquals(new byte[]{Markers.DELIM, 6, 1, Markers.ESC, Markers.DCHAR, Markers.ESC, Markers.ESC, 2}, wire);

        RxBuffer rx = new RxBuffer();
        for (int i = 0; i < wire.length - 1; i++) {
            rx.process(wire[i]);
            assertFalse(rx.isComplete());
        }
        rx.process(wire[wire.length - 1]);
        assertTrue(rx.isComplete());
        assertArrayEquals(new byte[]{1, Markers.DELIM, Markers.ESC, 2}, rx.toByteArray());
    }

    @Test
    public void aDelimInsideAFrameStartsANewOne() {
        // The first frame announces 5 bytes but a DELIM comes after two, so it is dropped and the
        // frame of length 2 after it is kept.
        RxBuffer rx = receive(new byte[]{Markers.DELIM, 5, 1, 2, Markers.DELIM, 2, 9, 8});
        assertTrue(rx.isComplete());
        assertArrayEquals(new byte[]{9, 8}, rx.toByteArray());
    }
}
