/*
 * Message codes for the Messenger link with CretileMQTTClient: codes 1 to 5 and 10 are requests
 * its handler reads, and 6 to 9 are events it sends back to the registered client.
 */
package com.evteria.cretilemqttcommon;

public class CretileMQTTConstants {
    public static final int CRETILE_MQTT_PUBLISH = 1;
    public static final int CRETILE_MQTT_START = 2;
    public static final int CRETILE_MQTT_SUBSCRIBE = 3;
    public static final int CRETILE_REGISTER_CLIENT = 4;
    public static final int CRETILE_UNREGISTER_CLIENT = 5;
    public static final int CRETILE_MQTT_DATA_RECEIVED = 6;
    public static final int CRETILE_MQTT_CONNECTED = 7;
    public static final int CRETILE_MQTT_DISCONNECTED = 8;
    public static final int CRETILE_MQTT_RECONNECTED = 9;
    public static final int CRETILE_MQTT_DISCONNECT = 10;
}
