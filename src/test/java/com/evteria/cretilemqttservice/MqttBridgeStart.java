/*
 * Serves as a manual runner rather than a check: it asserts nothing and takes its settings from
 * system properties. The loop idles the main looper until the deadline so replies reach print, and
 * once print has seen CONNECTED it subscribes and publishes exactly once.
 */
package com.evteria.cretilemqttservice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.evteria.cretilemqttcommon.CretileMQTTConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs CretileMQTTClient under Robolectric against a broker: START, SUBSCRIBE to mqtt.topic,
 * PUBLISH mqtt.text there, and print every message that comes back for mqtt.seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttBridgeStart {
    private final AtomicBoolean connected = new AtomicBoolean();

    private boolean print(Message msg) {
        // Latches: after the first CONNECTED sets it, compareAndSet no longer finds false and
        // leaves it true.
        connected.compareAndSet(false, msg.what == CretileMQTTConstants.CRETILE_MQTT_CONNECTED);
        String name = String.valueOf(msg.what);
        // Finds the constant's name by value through reflection; with several matches the last one
        // wins, and an unmatched code prints as its number.
        for (Field code : CretileMQTTConstants.class.getFields()) {
            try {
                if (code.getInt(null) == msg.what) {
                    name = code.getName();
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle data = msg.getData();
        byte[] bytes = data.getByteArray("data");
        // The payload is shown as UTF-8 text; topic and cause appear only when the Bundle holds
        // them.
        System.out.println(name + (data.containsKey("topic") ? " topic=" + data.getString("topic") : "")
                + (bytes != null ? " data=" + new String(bytes, StandardCharsets.UTF_8) : "")
                + (data.containsKey("cause") ? " cause=" + data.getString("cause") : ""));
        return true;
    }

    @Test
    public void run() throws Exception {
        String topic = System.getProperty("mqtt.topic", "cretile/demo");
        MqttHost host = new MqttHost();
        host.send(CretileMQTTConstants.CRETILE_REGISTER_CLIENT, new Bundle(),
                new Messenger(new Handler(Looper.getMainLooper(), this::print)));
        host.start(MqttHost.SERVER_URI, System.getProperty("mqtt.deviceId", "cretile-start"),
                System.getProperty("mqtt.username", ""), System.getProperty("mqtt.password", ""),
                Integer.getInteger("mqtt.qos", 1), Boolean.parseBoolean(System.getProperty("mqtt.cleanSession", "true")));
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("mqtt.seconds", 5);
        boolean sent = false;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!sent && connected.get()) {
                host.subscribe(topic);
                // The pause gives the subscription time to reach the broker, so the text published
                // next can come back to this client.
                Thread.sleep(500);
                host.publish(topic, System.getProperty("mqtt.text", "hello from cretile").getBytes(StandardCharsets.UTF_8));
                sent = true;
            }
            Thread.sleep(20);
        }
        // Unbinding ends the session, which closes the service's connection as
        // unbindingClosesTheConnection checks.
        host.controller.unbind();
    }
}
