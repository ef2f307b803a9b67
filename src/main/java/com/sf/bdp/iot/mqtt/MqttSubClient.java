/*
 * Subscribes to one MQTT topic with a callback the caller supplies. The constructor only creates
 * the Paho client. start must then be called to set options and the callback, connect and
 * subscribe, after which incoming messages reach the callback.
 */
package com.sf.bdp.iot.mqtt;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttSubClient {
    private String host;
    private String userName;
    private String passWord;
    private String topic;
    private String clientid;

    private MqttConnectOptions options;
    private MqttClient client;

    public MqttSubClient(String host, String topic, String clientid) throws MqttException {
        this("","", host, topic, clientid);
    }

    /**
     * Creates the client without connecting, so nothing reaches the broker until start is called.
     */
    public MqttSubClient(String userName, String passWord, String host, String topic, String clientid) throws MqttException {
        this.host = host;
        this.userName = userName;
        this.passWord = passWord;
        this.topic = topic;
        this.clientid = clientid;
        client = new MqttClient(host, clientid, new MemoryPersistence());
    }

    public void start(MqttCallback mqttCallback) throws MqttException {
        try {
            options = new MqttConnectOptions();
            options.setCleanSession(false);
            options.setUserName(userName);
            // A null password throws NullPointerException here, which the catch prints and
            // rethrows.
            options.setPassword(passWord.toCharArray());
            options.setConnectionTimeout(10);
            options.setKeepAliveInterval(20);
            // The callback is set before connect so that it is already in place when the first
            // message can arrive.
            client.setCallback(mqttCallback);

            client.getTopic(topic);
            client.connect(options);
            int[] qos = {2};
            String[] topics = {topic};
            // Subscribes at QoS 2. A failure in connect or subscribe is printed and thrown to
            // the caller.
            client.subscribe(topics, qos);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
