/*
 * Drives CretileMQTTClient through MqttHost, as a client app would, against a live broker, with a
 * plain paho MqttClient as the peer on the far side of each topic. Most tests use the broker at
 * MqttHost.SERVER_URI; the reconnect test runs its own mosquitto on a free port, and the
 * failed-connect test points at a port nothing listens on. Every wait runs the main looper, since
 * the service's replies are posted there. tearDown disconnects the peer and kills any broker a
 * test started.
 */
package com.evteria.cretilemqttservice;

import static com.evteria.cretilemqttcommon.CretileMQTTConstants.CRETILE_MQTT_CONNECTED;
import static com.evteria.cretilemqttcommon.CretileMQTTConstants.CRETILE_MQTT_DATA_RECEIVED;
import static com.evteria.cretilemqttcommon.CretileMQTTConstants.CRETILE_MQTT_DISCONNECT;
import static com.evteria.cretilemqttcommon.CretileMQTTConstants.CRETILE_MQTT_DISCONNECTED;
import static com.evteria.cretilemqttcommon.CretileMQTTConstants.CRETILE_MQTT_RECONNECTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.evteria.MainLooper;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CretileMQTTClientTest {
    /**
     * Random per test instance, so the client IDs and topics of separate runs on one broker do not
     * meet.
     */
    private final String id = UUID.randomUUID().toString().substring(0, 8);
    private final String topic = "cretile/test/" + id;
    private MqttClient peer;
    private Process broker;

    @After
    public void tearDown() throws Exception {
        if (peer != null && peer.isConnected()) {
            peer.disconnect();
        }
        if (broker != null) {
            broker.destroy();
        }
    }

    private MqttHost connected(String serverUri) throws Exception {
        MqttHost host = new MqttHost();
        host.register();
        // register comes first so the CONNECTED reply has a Messenger to go to; empty username and
        // password, QoS 1, clean session.
        host.start(serverUri, "cretile-" + id, "", "", 1, true);
        host.await(CRETILE_MQTT_CONNECTED);
        return host;
    }

    /** True once paho has reported the service's connection closed. */
    private static boolean closed(MqttHost host) {
        try {
            return !host.controller.get().mqttAndroidClient.isConnected();
        } catch (IllegalArgumentException handleDroppedBeforeTheDisconnectEvent) {
            return false;
        }
    }

    private void connectPeer() throws Exception {
        peer = new MqttClient(MqttHost.SERVER_URI, "peer-" + id, new MemoryPersistence());
        peer.connect();
    }

    private List<byte[]> peerSubscribedTo(String topic) throws Exception {
        List<byte[]> seen = new CopyOnWriteArrayList<>();
        connectPeer();
        peer.subscribe(topic, 1, (t, m) -> seen.add(m.getPayload()));
        return seen;
    }

    /** The peer publishes payload on topic until the service hands it back to the client. */
    private void publishUntilReceived(MqttHost host, byte[] payload) {
        MainLooper.await(() -> {
            try {
                // Publishing inside the condition repeats it on every poll, because the
                // subscription sent just before may not yet be in place on the broker; the payload
                // can therefore come back more than once.
                peer.publish(topic, payload, 1, false);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return host.received.stream().anyMatch(m -> m.what == CRETILE_MQTT_DATA_RECEIVED
                    && Arrays.equals(payload, m.getData().getByteArray("data")));
        });
    }

    @Test
    public void createdServiceShowsItsNotification() {
        // Creating the service, without binding or starting it, is enough for the notification
        // under ID 1.
        new MqttHost();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(1);
        assertEquals("Cretile IOT service - started", shadowOf(shown).getContentText());
        assertEquals(R.drawable.cretile_mqtt_notification, shown.getSmallIcon().getResId());
    }

    @Test
    public void startConnectsAndSubscribedMessagesComeBack() throws Exception {
        MqttHost host = connected(MqttHost.SERVER_URI);
        assertTrue(host.controller.get().mqttAndroidClient.isConnected());

        host.subscribe(topic);
        connectPeer();
        publishUntilReceived(host, new byte[]{1, 2, (byte) 0xFF});
        Bundle data = host.await(CRETILE_MQTT_DATA_RECEIVED).getData();
        assertEquals(topic, data.getString("topic"));
        assertArrayEquals(new byte[]{1, 2, (byte) 0xFF}, data.getByteArray("data"));
    }

    @Test
    public void publishPutsTheBytesOnTheBroker() throws Exception {
        MqttHost host = connected(MqttHost.SERVER_URI);
        List<byte[]> seen = peerSubscribedTo(topic);
        host.publish(topic, new byte[]{4, 5, 6});
        MainLooper.await(() -> !seen.isEmpty());
        assertArrayEquals(new byte[]{4, 5, 6}, seen.get(0));
    }

    @Test
    public void disconnectClosesTheConnectionAndNothingIsSentAfter() throws Exception {
        MqttHost host = connected(MqttHost.SERVER_URI);
        List<byte[]> seen = peerSubscribedTo(topic);
        // No reply Messenger here; only the closed connection is observed.
        host.send(CRETILE_MQTT_DISCONNECT, new Bundle(), null);
        MainLooper.await(() -> closed(host));

        host.publish(topic, new byte[]{7});
        // The 8 from the peer marks the end: when it is the only payload the peer has seen, the 7
        // published after the disconnect did not reach the broker ahead of it.
        peer.publish(topic, new byte[]{8}, 1, false);
        MainLooper.await(() -> seen.size() == 1);
        assertArrayEquals(new byte[]{8}, seen.get(0));
    }

    @Test
    public void unbindingClosesTheConnection() throws Exception {
        MqttHost host = connected(MqttHost.SERVER_URI);
        // The connection must close on unbinding alone, with no DISCONNECT message sent.
        host.controller.unbind();
        MainLooper.await(() -> closed(host));
    }

    @Test
    public void withNoClientRegisteredTheServiceDisconnectsItself() throws Exception {
        MqttHost host = new MqttHost();
        // No register call here, and QoS 0; the log line shows the connect succeeded before the
        // service closes it again, and received stays empty since no reply Messenger was ever
        // given.
        host.start(MqttHost.SERVER_URI, "cretile-" + id, "", "", 0, true);
        MainLooper.await(() -> ShadowLog.getLogsForTag("Cretile-IOT").stream()
                .anyMatch(log -> log.msg.contains("connect succesful")));
        MainLooper.await(() -> closed(host));
        assertTrue(host.received.isEmpty());
    }

    private long dataReceived(MqttHost host, byte payload) {
        // Counts DATA_RECEIVED replies whose payload starts with the given byte.
        return host.received.stream().filter(m -> m.what == CRETILE_MQTT_DATA_RECEIVED
                && m.getData().getByteArray("data")[0] == payload).count();
    }

    @Test
    public void aSecondStartReplacesTheClientSoEachMessageComesBackOnce() throws Exception {
        MqttHost host = connected(MqttHost.SERVER_URI);
        host.subscribe(topic);
        // Once with a new device ID, then once more with the same one, as to reconnect.
        for (int i = 0; i < 2; i++) {
            host.start(MqttHost.SERVER_URI, "cretile-" + id + "-again", "", "", 1, true);
            MainLooper.await(() -> host.controller.get().mqttAndroidClient.isConnected());
            host.subscribe(topic);
        }
        connectPeer();
        // Payload 1 may be published several times, so only 2, published once, is counted; waiting
        // for 3 after it gives a second copy of 2 time to arrive before the count is taken.
        publishUntilReceived(host, new byte[]{1});
        peer.publish(topic, new byte[]{2}, 1, false);
        MainLooper.await(() -> dataReceived(host, (byte) 2) > 0);
        peer.publish(topic, new byte[]{3}, 1, false);
        MainLooper.await(() -> dataReceived(host, (byte) 3) > 0);
        assertEquals(1, dataReceived(host, (byte) 2));
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick an unused port, closed again on return, so nothing listens
        // there unless a test starts a broker on it.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    @Test
    public void aConnectThatFailsGivesDisconnectedWithTheCause() throws Exception {
        MqttHost host = new MqttHost();
        host.register();
        host.start("tcp://127.0.0.1:" + freePort(), "cretile-" + id, "", "", 1, true);
        assertNotNull(host.await(CRETILE_MQTT_DISCONNECTED).getData().getString("cause"));
    }

    @Test
    public void aBrokerThatGoesAwayGivesDisconnectedAndItsReturnReconnected() throws Exception {
        int port = freePort();
        broker = startBroker(port);
        MqttHost host = connected("tcp://127.0.0.1:" + port);

        broker.destroy();
        // waitFor makes sure the broker process has exited before the test waits for the service
        // to notice the loss.
        broker.waitFor();
        Message lost = host.await(CRETILE_MQTT_DISCONNECTED);
        assertNotNull(lost.getData().getString("cause"));

        // Same port, so the service's client can reach it again without another START.
        broker = startBroker(port);
        host.await(CRETILE_MQTT_RECONNECTED);
    }

    private static Process startBroker(int port) throws IOException, InterruptedException {
        // The mosquitto path can be set with the mosquitto system property; the broker's output is
        // discarded and the 500 ms pause gives it time to begin listening.
        Process p = new ProcessBuilder(System.getProperty("mosquitto", "/usr/sbin/mosquitto"), "-p", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Thread.sleep(500);
        return p;
    }
}
