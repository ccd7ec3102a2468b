/*
 * Mutable holder for a type byte and string, byte, int and float values.
 */
package com.evteria.cretilemqttcommon;

public class TopicData {
    public byte type;
    public String str_data = "";
    public byte byte_data = 0;
    public int int_data = 0;
    public float f_data = 0.0f;
}
