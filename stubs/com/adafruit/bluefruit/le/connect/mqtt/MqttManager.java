// Stand-in for the other project's MqttManager class, written for this app over
// android.bluetooth. It never connects to a broker.
package com.adafruit.bluefruit.le.connect.mqtt;

import android.content.Context;
import android.support.annotation.NonNull;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Holds an MQTT listener and nothing else.
 */
public class MqttManager {

    public interface MqttManagerListener {
        void onMqttConnected();

        void onMqttDisconnected();

        void onMqttMessageArrived(String topic, @NonNull MqttMessage mqttMessage);
    }

    private final MqttManagerListener listener;

    public MqttManager(Context context, MqttManagerListener listener) {
        this.listener = listener;
    }
}
