/*
 * Publishes MsgData records to an MQTT broker through a Paho MqttClient with in-memory
 * persistence, which the constructor creates and connects. The iotSendMsg overloads build MsgData
 * from ids, an imei and field values and hand them to publish. publish turns them into bytes with
 * ComposeUtil.fromMsgData and sends one retained QoS 2 message on mqttTopic. The topic overload of
 * iotSendMsg replaces the shared mqttTopic, and close sets client to null.
 */
package com.sf.bdp.iot.mqtt;

import android.util.Log;

import com.melrero.device.reader.utils.HexUtils;
import com.sf.bdp.data.MsgData;
import com.sf.bdp.util.ComposeUtil;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttPubClient {
    private String Tag = MqttPubClient.class.getName();

    private String host;
    private String userName;
    private String passWord;
    private String topic;
    private String clientid;

    private MqttTopic mqttTopic;
    private MqttClient client;

    public MqttPubClient(String host, String topic, String clientid) {
        this("", "", host, topic, clientid);
    }

    public MqttPubClient(String userName, String passWord, String host, String topic, String clientid) {
        this.host = host;
        this.userName = userName;
        this.passWord = passWord;
        this.topic = topic;
        this.clientid = clientid;
        // Connecting happens in the constructor. Failures are only logged; mqttTopic is set even
        // then, so a later publish throws MqttException (client not connected).
        try {
            client = new MqttClient(host, clientid, new MemoryPersistence());
            connect();
        } catch (Exception e) {
            Log.e(Tag, "init mqtt client fail");
        }
    }

    public MqttTopic getMqttTopic() {return mqttTopic;}

    /**
     * A connected client is disconnected first, as close refuses a connected client. After close
     * the client is null, so any later publish or topic change throws NullPointerException.
     * Errors during close are ignored.
     */
    public void close() {
        try {
            if (client != null) {
                if (client.isConnected()) {
                    client.disconnect();
                }
                client.close();
                client = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets the callback, fetches the topic and connects with a 10 second timeout and a 20 second
     * keep-alive. A null password throws NullPointerException before the try, which reaches the
     * constructor's catch and is only logged. Errors inside the try are printed and swallowed, so
     * the constructor never sees them.
     */
    private void connect() throws MqttException {

        // MQTT的链接设置
        final MqttConnectOptions options = new MqttConnectOptions();
        // 设置是否清空session,这里如果设置为false表示服务器会保留客户端的连接记录，这里设置为true表示每次连接到服务器都以一个新的身份连接
        options.setCleanSession(false);
        // 设置连接的用户名
        options.setUserName(userName);
        // 设置连接的密码
        options.setPassword(passWord.toCharArray());
        // 设置超时时间 单位为秒
        options.setConnectionTimeout(10);
        // 设置会话心跳时间 单位为秒
        options.setKeepAliveInterval(20);
        // 设置回调
        try {
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable throwable) {
                    Log.e(Tag, "mqtt pub client disconnect");
                    // 链接丢失后，一般在这里面进行重连
                    try {
                        // Reconnects once with the same options; if that fails the error is only
                        // printed and publishes keep failing.
                        client.connect(options);
                    } catch (MqttException e1) {
                        e1.printStackTrace();
                    }
                }

                @Override
                public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {
                    // subscribe后得到的消息会执行到这里面
                    Log.i(Tag, "mqtt pub client topic : {}" + topic);
                    Log.i(Tag, "mqtt pub client msg : {}" + HexUtils.bytes2HexString(mqttMessage.getPayload()));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                    Log.i(Tag, "mqtt pub client msg delivery complete:{}" + iMqttDeliveryToken.isComplete());
                }
            });

            // mqttTopic is fetched before connect, so a failed connect does not leave it unset.
            mqttTopic = client.getTopic(topic);
            client.connect(options);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void publish(MsgData msgData, String json, int encrypt, int compress)
            throws MqttPersistenceException, Exception {

        byte[] data = ComposeUtil.fromMsgData(msgData, json, encrypt, compress);
        MqttMessage message = new MqttMessage(data);
        // QoS 2 asks for exactly-once delivery, and the retained flag makes the broker keep this
        // message and hand it to each later subscriber of the topic.
        message.setQos(2);
        message.setRetained(true);
        MqttDeliveryToken token = mqttTopic.publish(message);
        // Blocks the caller until the QoS 2 exchange finishes; a failure is thrown as
        // MqttException.
        token.waitForCompletion();
        Log.i(Tag, "message is published completely! " + token.isComplete());
    }

    private void publish(MsgData[] msgData, String json, int encrypt, int compress) throws Exception {
        // All the records go into one message rather than one message each.
        byte[] data = ComposeUtil.fromMsgData(msgData, json, encrypt, compress);
        MqttMessage message = new MqttMessage(data);
        message.setQos(2);
        message.setRetained(true);
        MqttDeliveryToken token = mqttTopic.publish(message);
        token.waitForCompletion();
        Log.i(Tag, "message is published completely! " + token.isComplete());
    }

    public void iotSendMsg(int productId, int dataId, int encrypt, int compress, String... fieldValues)
            throws MqttPersistenceException, Exception {
        // The empty imei makes MsgData leave its imei null.
        iotSendMsg(productId, dataId, "", encrypt, compress, fieldValues);
    }

    public void iotSendMsg(int productId, int dataId, String imei, int encrypt, int compress, String... fieldValues)
            throws MqttPersistenceException, Exception {
        MsgData msgData = new MsgData(productId, dataId, imei, fieldValues);
        publish(msgData, "", encrypt, compress);
    }

    public void iotSendMsg(String topic, int productId, int dataId, String imei, int encrypt, int compress, String... fieldValues)
            throws MqttPersistenceException, Exception {
        // Changes the topic for this call and for every later publish on this client, not only for
        // this message.
        this.topic = topic;
        mqttTopic = client.getTopic(this.topic);
        MsgData msgData = new MsgData(productId, dataId, imei, fieldValues);
        publish(msgData, "", encrypt, compress);
    }

    public void iotSendMsg(int productId, int dataId, String imei, int encrypt, int compress, String[][] fieldValues)
            throws MqttPersistenceException, Exception {
        // Each row of fieldValues becomes one MsgData with the same product id, data id and imei.
        // An empty outer array still calls publish, with an empty array.
        MsgData[] msgData = new MsgData[fieldValues.length];
        for (int i = 0; i < fieldValues.length; i++) {
            msgData[i] = new MsgData(productId, dataId, imei, fieldValues[i]);
        }
        publish(msgData, "", encrypt, compress);
    }

}
