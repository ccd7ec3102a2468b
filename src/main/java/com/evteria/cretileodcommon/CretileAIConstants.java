/*
 * Integer message codes exchanged over Messenger: clients send codes 1 to 4 to the detection
 * service, which replies with code 5.
 */
package com.evteria.cretileodcommon;

public class CretileAIConstants {
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_START_VIDEO_RECOGNITION = 3;
    public static final int MSG_STOP_VIDEO_RECOGNITION = 4;
    public static final int MSG_OBJECTS_DETECTED= 5;

}
