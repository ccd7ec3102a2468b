/*
 * Checks that this Buffer's typed adds read back in order, and that a value too big for the space
 * left is skipped while a smaller one after it still goes in.
 */
package com.evteria.cretilemqttcommon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BufferTest {

    @Test
    public void typedValuesReadBackInOrderAndOverflowIsDropped() {
        Buffer payload = new Buffer();
        payload.add(TopicDataType.DATA_FLOAT);
        payload.addShort((short) 300);
        payload.addInt(-5);
        payload.addFloat(2.25f);
        payload.addString("temperature");
        payload.addString("too long to fit");
        payload.addInt(7);
        payload.prepareToSend();
        byte[] bytes = payload.getByteArray();
        // 27 bytes: the string temperature takes 12, its eleven characters plus one byte, and the
        // int 7 fits after the longer string is left out.
        assertEquals(1 + 2 + 4 + 4 + 12 + 4, bytes.length);

        Buffer read = new Buffer();
        for (byte b : bytes) {
            read.add(b);
        }
        read.prepareToRead();
        TopicData data = new TopicData();
        data.type = read.getByte();
        assertEquals(TopicDataType.DATA_FLOAT, data.type);
        assertEquals(300, read.getShort());
        assertEquals(-5, read.getInt());
        data.f_data = read.getFloat();
        assertEquals(2.25f, data.f_data, 0f);
        assertEquals("temperature", read.getString());
        assertEquals(7, read.getInt());
    }
}
