/*
 * Each instance builds its own pair of services inside the Robolectric application. send is the
 * one path into CretileMQTTClient, and it idles the main looper after each message so the
 * service's handler has run before the caller goes on. register must come before start for replies
 * to land in received, and await polls that list through MainLooper.
 */
package com.evteria.cretilemqttservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.evteria.MainLooper;
import com.evteria.cretilemqttcommon.CretileMQTTConstants;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part and a client app's part around CretileMQTTClient under Robolectric: paho's
 * MqttService binder registered for bindService, the service created and bound, and a reply
 * Messenger that keeps every message that comes back.
 */
class MqttHost {
    /**
     * Settable with the mqtt.serverUri system property; the default is a broker on this host at
     * the standard MQTT port.
     */
    static final String SERVER_URI = System.getProperty("mqtt.serverUri", "tcp://127.0.0.1:1883");

    final ServiceController<CretileMQTTClient> controller;
    final Messenger service;
    final List<Message> received = new CopyOnWriteArrayList<>();
    final Messenger replyTo = MainLooper.replyTo(received);

    MqttHost() {
        Application app = RuntimeEnvironment.getApplication();
        MqttService paho = Robolectric.buildService(MqttService.class).create().get();
        // Registers paho's binder for the MqttService component, so a bindService to it in this
        // process gets that binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), paho.onBind(new Intent()));
        // Only created here; the binder comes from calling onBind directly, and unbinding is left
        // to the controller.
        controller = Robolectric.buildService(CretileMQTTClient.class).create();
        service = new Messenger(controller.get().onBind(new Intent(app, CretileMQTTClient.class)));
    }

    void send(int what, Bundle data, Messenger reply) throws RemoteException {
        // No target Handler is given; the Messenger delivers the message to the service's handler.
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        msg.replyTo = reply;
        service.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void register() throws RemoteException {
        send(CretileMQTTConstants.CRETILE_REGISTER_CLIENT, new Bundle(), replyTo);
    }

    void start(String serverUri, String deviceId, String username, String password, int qos,
               boolean cleanSession) throws RemoteException {
        Bundle start = new Bundle();
        start.putString("serverUri", serverUri);
        start.putInt("qos", qos);
        start.putString("deviceID", deviceId);
        start.putString("username", username);
        start.putString("password", password);
        start.putBoolean("cleanSession", cleanSession);
        // START carries no reply Messenger; the tests get its replies through the one given at
        // register.
        send(CretileMQTTConstants.CRETILE_MQTT_START, start, null);
    }

    void subscribe(String topic) throws RemoteException {
        Bundle data = new Bundle();
        data.putString("topic", topic);
        send(CretileMQTTConstants.CRETILE_MQTT_SUBSCRIBE, data, null);
    }

    void publish(String topic, byte[] payload) throws RemoteException {
        Bundle data = new Bundle();
        data.putString("topic", topic);
        data.putByteArray("data", payload);
        send(CretileMQTTConstants.CRETILE_MQTT_PUBLISH, data, null);
    }

    Message await(int what) {
        MainLooper.await(() -> received.stream().anyMatch(m -> m.what == what));
        // Returns the earliest matching message, leaving later ones of the same kind in received
        // for other checks.
        return received.stream().filter(m -> m.what == what).findFirst().get();
    }
}
