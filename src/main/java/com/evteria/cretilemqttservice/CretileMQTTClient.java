/*
 * Bound Android service that relays between one app-side Messenger and an MQTT broker through
 * paho's MqttAndroidClient. Binding returns the binder of a Messenger whose IncomingHandler turns
 * REGISTER_CLIENT, START, SUBSCRIBE, PUBLISH and DISCONNECT messages into calls on this class.
 * START stores the broker settings in fields and calls start, which builds the paho client and
 * wires its callbacks to send CONNECTED, RECONNECTED, DISCONNECTED and DATA_RECEIVED to mClient,
 * the replyTo of the last REGISTER_CLIENT. PUBLISH and SUBSCRIBE need a START first, because both
 * dereference mqttAndroidClient, which stays null until then. The connect, connection-lost and
 * connect-success callbacks disconnect when no client is registered, and unbinding also
 * disconnects.
 */
package com.evteria.cretilemqttservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.evteria.cretilemqttcommon.CretileMQTTConstants;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.util.Objects;

public class CretileMQTTClient extends Service {

    /**
     * Broker credentials, filled in by the START handler before it calls start, which copies them
     * into the connect options.
     */
    String _USER_NAME = "", _PASS = "";
    /**
     * QoS for subscriptions; START sets it and subscribe applies it to every topic.
     */
    int _mqttQos = 0;
    String _mqttServerUri = "";
    String mqttClientId = "", _thisDeviceID;
    /**
     * Application context, set in onCreate and passed to each MqttAndroidClient that start builds.
     */
    private Context context;
    /**
     * The field initializer runs when Android builds the service on the main thread, so new
     * Handler() binds to the main Looper. Messages from all bound clients are therefore handled
     * one at a time there.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Single reply target: each REGISTER_CLIENT replaces it, and a RemoteException on send sets it
     * back to null.
     */
    Messenger mClient;
    /**
     * Null until the first START and replaced on each later START.
     */
    MqttAndroidClient mqttAndroidClient = null;
    NotificationManager notificationManager;
    static final String TOPIC_DELIMETER = "/";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started-mode requests do nothing here, and START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        showNotification("Cretile IOT service - started");
    }

    @Override
    public boolean onUnbind(Intent i) {
        Log.d("Cretile-IOT", "MQTTClient - onUnbind called");
        // Android calls onUnbind once every bound client has gone, so the broker connection is
        // closed at that point.
        disconnect();
        // Returning true asks Android to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onDestroy() {
        Log.d("Cretile-IOT", "MQTTClient - onDestroy called");
        if (mqttAndroidClient != null) {
            // Releases only the current client's paho resources; start has already released any
            // earlier client.
            mqttAndroidClient.unregisterResources();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private void showNotification(CharSequence text) {
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.cretile_mqtt_notification)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setContentTitle("Cretile")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .build();

        // The fixed id 1 makes each call replace the same notification instead of adding a new
        // one.
        notificationManager.notify(1, notification);
    }

    /**
     * Builds a new MqttAndroidClient on every call, with the device ID as the MQTT client ID. The
     * username and password come from the fields that the START handler sets first. The previous
     * client lets go of paho's service and stops getting callbacks; its connection is closed unless
     * the server and device ID stay the same, as paho's service then hands it to the new client.
     */
    void start(String cretileMqttServer, String cretileDeviceId, int cretileQos, boolean cleanSession) {
        _mqttQos = cretileQos;
        _thisDeviceID = cretileDeviceId;
        if (mqttAndroidClient != null) {
            if (!Objects.equals(cretileMqttServer, mqttAndroidClient.getServerURI())
                    || !Objects.equals(cretileDeviceId, mqttAndroidClient.getClientId())) {
                disconnect();
            }
            mqttAndroidClient.unregisterResources();
        }
        mqttAndroidClient = new MqttAndroidClient(context, cretileMqttServer, cretileDeviceId);
        mqttAndroidClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                Log.d("Cretile-IOT", "MQTTClient - sending message CONNECTED to Interface");
                // With automatic reconnect on, paho reports each later reconnection with reconnect
                // true, which becomes RECONNECTED; otherwise CONNECTED is sent, which the connect
                // listener's onSuccess also sends.
                if (reconnect) {
                    Message msg = Message.obtain(null, CretileMQTTConstants.CRETILE_MQTT_RECONNECTED, 0, 0);
                    try {
                        if (mClient != null) {
                            mClient.send(msg);
                        } else {
                            // With no registered client, the connection is closed.
                            disconnect();
                        }
                    } catch (RemoteException e) {
                        // A RemoteException means the client's Messenger is gone; clearing mClient
                        // sends the next callback into the disconnect branch.
                        mClient = null;
                    }
                } else {
                    Message msg = Message.obtain(null, CretileMQTTConstants.CRETILE_MQTT_CONNECTED, 0, 0);
                    try {
                        if (mClient != null) {
                            mClient.send(msg);
                        } else {
                            disconnect();
                        }
                    } catch (RemoteException e) {
                        mClient = null;
                    }
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                // A null cause is ignored, so no DISCONNECTED is sent for it.
                if (cause == null)
                    return;
                Message msg = Message.obtain(null, CretileMQTTConstants.CRETILE_MQTT_DISCONNECTED, 0, 0);
                Bundle bundle = new Bundle();
                // The client reads the reason under the key cause; getMessage can return null,
                // which is stored as null.
                bundle.putString("cause", cause.getMessage());
                msg.setData(bundle);
                try {
                    if (mClient != null) {
                        mClient.send(msg);
                    } else {
                        disconnect();
                    }
                } catch (RemoteException e) {
                    mClient = null;
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                Message msg = Message.obtain(null, CretileMQTTConstants.CRETILE_MQTT_DATA_RECEIVED, 0, 0);
                // With no registered client the message is dropped and the connection stays up,
                // unlike in connectComplete and connectionLost.
                if (mClient != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("topic", topic);
                    // The payload goes out as raw bytes under data, with the topic under topic;
                    // decoding is left to the client.
                    bundle.putByteArray("data", message.getPayload());
                    msg.setData(bundle);
                    try {
                        if (mClient != null) {
                            mClient.send(msg);
                        } else {
                            disconnect();
                        }
                    } catch (RemoteException e) {
                        mClient = null;
                    }
                }
            }

            // Delivery results of publish are not reported to the client.
            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }
        });

        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        // Paho then drives reconnection after a loss, and each reconnection surfaces as
        // connectComplete with reconnect true.
        mqttConnectOptions.setAutomaticReconnect(true);
        mqttConnectOptions.setCleanSession(cleanSession);
        mqttConnectOptions.setUserName(_USER_NAME);
        // _PASS must not be null: a START bundle without a password string makes toCharArray throw
        // NullPointerException here, outside the try below.
        mqttConnectOptions.setPassword(_PASS.toCharArray());
        Log.d("Cretile-IOT", "username : " + _USER_NAME);
        try {
            mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d("Cretile-IOT", "MQTTClient - connect succesful in onSuccess");
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    // With buffering off, publishes attempted while disconnected are not queued
                    // for later; publish already skips them while isConnected is false.
                    disconnectedBufferOptions.setBufferEnabled(false);
                    mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
                    Message msg = Message.obtain(null, CretileMQTTConstants.CRETILE_MQTT_CONNECTED, 0, 0);
                    Log.d("Cretile-IOT", "MQTTClient - sending message CONNECTED to Interface in onSuccess");
                    try {
                        if (mClient != null) {
                            mClient.send(msg);
                        } else {
                            disconnect();
                        }
                    } catch (RemoteException e) {
                        mClient = null;
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    //Something went wrong e.g. connection timeout or firewall problems
                    Log.d("Cretile-IOT", "MQTTClient - connect failure in connect()");
                    Log.d("Cretile-IOT", "MQTTClient -" + exception.getMessage());
                    // The client hears of it as DISCONNECTED, with the cause.
                    Message msg = Message.obtain(null, CretileMQTTConstants.CRETILE_MQTT_DISCONNECTED, 0, 0);
                    Bundle bundle = new Bundle();
                    bundle.putString("cause", exception.getMessage());
                    msg.setData(bundle);
                    try {
                        // Unlike onSuccess, a missing client here does not trigger a disconnect.
                        if (mClient != null) {
                            mClient.send(msg);
                        }
                    } catch (RemoteException e) {
                        mClient = null;
                    }
                }
            });
        } catch (MqttException ex) {
            // Errors thrown by connect itself are only logged, and the client gets no DISCONNECTED
            // for them.
            ex.printStackTrace();
        } catch (IllegalArgumentException e){
            Log.d("Cretile-IOT", "MQTTClient - illgeal argument - invalid handle exception f:start");
        }
    }

    void publish(String topic, byte buffer[]) {
        try {
            // While not connected the payload is dropped silently; nothing is queued or reported.
            if (mqttAndroidClient.isConnected()) {
                // The message keeps MqttMessage's default QoS and retained flag; _mqttQos is not
                // applied to publishes.
                MqttMessage message = new MqttMessage();
                message.setPayload(buffer);
                mqttAndroidClient.publish(topic, message);
            }
        } catch (MqttException e) {
            System.err.println("Error Publishing: " + e.getMessage());
            Log.d("Cretile-IOT", "MQTTClient - error publishing :" +e.getMessage());
            e.printStackTrace();
        } catch (IllegalArgumentException e){
            Log.d("Cretile-IOT", "MQTTClient - illgeal argument - invalid handle exception f:publish");
        }
    }

    void subscribe(String topic, int qos) {
        try {
            if (mqttAndroidClient.isConnected()) {
                Log.d("Cretile-IOT", "Trying to subscribe " + topic);
                // The listener only logs the outcome, so the client is not told whether the
                // subscription succeeded.
                IMqttToken tok = mqttAndroidClient.subscribe(topic, qos, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.d("Cretile-IOT", "Subscribe successful " + asyncActionToken.toString());
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.d("Cretile-IOT", "Subscribe failure " + asyncActionToken.toString());
                    }
                });
                Log.d("Cretile-IOT", "Trying to subscribe " + topic + " -- " + tok.toString());
            } else {
                // A SUBSCRIBE that arrives before the connection is up is dropped and is not
                // retried after CONNECTED.
                Log.d("Cretile-IOT", "MQTTClient - mqtt not connected while subscribe");
            }
        } catch (MqttException ex) {
            System.err.println("Exception while subscribing");
            ex.printStackTrace();
        } catch (IllegalArgumentException e){
            Log.d("Cretile-IOT", "MQTTClient - illgeal argument - invalid handle exception f:subscribe");
        }
    }

    void disconnect() {
        try {
            // Paho's disconnect is asynchronous. mqttAndroidClient is kept, so a later START can
            // compare its server URI and client ID.
            mqttAndroidClient.disconnect();
        } catch (MqttException ex) {
            Log.d("Cretile-IOT", "MQTTClient - Exception while disconnect");
            System.err.println("Exception while disconnect");
            ex.printStackTrace();
        } catch (IllegalArgumentException iae){
            Log.d("Cretile-IOT", "MQTTClient - illgeal argument - invalid handle exception f:disconnect");
            iae.printStackTrace();
        } catch (Exception e){
            Log.d("Cretile-IOT", e.getMessage());
        }
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CretileMQTTConstants.CRETILE_MQTT_PUBLISH:
                    Bundle publishBundle = msg.getData();
                    String topic = publishBundle.getString("topic");
                    // topic and data are passed on unchecked; the null check below only logs.
                    byte[] buffer = publishBundle.getByteArray("data");
                    if (buffer == null) {
                        Log.d("Cretile-IOT", "MQTTClient - byte array NULL");
                    } else {
                        Log.d("Cretile-IOT", "MQTTClient - byte array NOT NULL");
                    }
                    publish(topic, buffer);
                    break;
                case CretileMQTTConstants.CRETILE_MQTT_START:
                    Bundle bundle = msg.getData();
                    // START expects the keys serverUri, qos, deviceID, username, password and
                    // cleanSession; getInt gives 0 and getBoolean gives false for a missing key.
                    _mqttServerUri = bundle.getString("serverUri");
                    _mqttQos = bundle.getInt("qos");
                    _thisDeviceID = bundle.getString("deviceID");
                    _USER_NAME = bundle.getString("username");
                    _PASS = bundle.getString("password");
                    boolean cleanSession = bundle.getBoolean("cleanSession");
                    Log.d("Cretile-IOT", "MQTTClient - START messages received");
                    start(_mqttServerUri, _thisDeviceID, _mqttQos, cleanSession);
                    break;
                case CretileMQTTConstants.CRETILE_MQTT_DISCONNECT:
                    disconnect();
                    break;
                case CretileMQTTConstants.CRETILE_MQTT_SUBSCRIBE:
                    String mytopic = msg.getData().getString("topic");
                    // Every subscription uses the QoS from the last START, not a value per topic.
                    subscribe(mytopic, _mqttQos);
                    break;
                case CretileMQTTConstants.CRETILE_REGISTER_CLIENT:
                    // replyTo becomes the single target of all outgoing events, and a later
                    // REGISTER_CLIENT replaces it.
                    mClient = msg.replyTo;
                    break;
                case CretileMQTTConstants.CRETILE_UNREGISTER_CLIENT:
                    // mClient is left unchanged.
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
