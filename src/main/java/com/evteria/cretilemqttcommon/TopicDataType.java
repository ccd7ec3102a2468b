/*
 * Byte codes for four value kinds, byte, int, string and float, numbered 0 to 3.
 */
package com.evteria.cretilemqttcommon;

public class TopicDataType {
    public static final byte DATA_BYTE = 0; /* char or int8_t */
    public static final byte DATA_INT = 1;
    public static final byte DATA_STRING = 2;
    public static final byte DATA_FLOAT = 3;
}
