/*
 * Singleton MQTT publisher. reInit closes any old MqttPubClient and builds a new one on a pool
 * thread from the current MqttConfig values. The three typed pub methods turn a message into a
 * topic, product id, protocol data id and field values for one iotSendMsg call. Rebuilding and
 * publishing lock the same instance, so a publish never runs while the client is being swapped.
 */
package com.melrero.device.reader.business.sffork;

import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.ThreadPoolUtils;
import com.sf.bdp.iot.mqtt.MqttPubClient;
import com.sf.bdp.util.ComposeUtil;

/**
 * 把梯口机消息按 config.json 的报文结构组包（加密、压缩），发布到 MqttConfig 的 MQTT 服务
 */
public class SfForkPublisher {
    private static SfForkPublisher instance;

    public static SfForkPublisher getInstance() {
        if (instance == null) {
            synchronized (SfForkPublisher.class) {
                if (instance == null) {
                    instance = new SfForkPublisher();
                }
            }
        }
        return instance;
    }

    private MqttPubClient client;

    /**
     * 按当前 MqttConfig 重建连接；MqttPubClient 在构造时连接，放到线程池里做
     */
    public void reInit() {
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                synchronized (SfForkPublisher.this) {
                    // Closing first keeps at most one live client per publisher.
                    // ComposeUtil.loadConfig is reloaded before every new client.
                    if (client != null) {
                        client.close();
                    }
                    ComposeUtil.loadConfig();
                    // IMEI serves as both user name and client id, and the fourth argument is a
                    // topic built from PRODUCT_KEY and IMEI that ends in Sync_Req.
                    client = new MqttPubClient(MqttConfig.IMEI, MqttConfig.DEVICE_PWD, MqttConfig.SERVER_LINK,
                            "/sf/iot/" + MqttConfig.PRODUCT_KEY + "/" + MqttConfig.IMEI + "/Sync_Req", MqttConfig.IMEI);
                    GxwlLog.i("[SfForkPublisher] mqtt client ready:" + MqttConfig.SERVER_LINK);
                }
            }
        });
    }

    public void pub(GtpFork msg) {
        pub(msg.getTopic(), msg.getProductId(), msg.getProtoDataId(), msg.getFieldValues());
    }

    public void pub(GtpPowerOnByDay msg) {
        pub(msg.getTopic(), msg.getProductId(), msg.getProtoDataId(), msg.getFieldValues());
    }

    public void pub(GtpSynReq msg) {
        pub(msg.getTopic(), msg.getProductId(), msg.getProtoDataId(), msg.getFieldValues());
    }

    private synchronized void pub(String topic, int productId, int protoDataId, String[] fieldValues) {
        try {
            // If reInit has not finished yet, client is null; the resulting exception is caught
            // and logged, so that message is dropped, not queued.
            client.iotSendMsg(topic, productId, protoDataId, MqttConfig.IMEI, 1, 1, fieldValues);
            GxwlLog.i("[SfForkPublisher] published " + protoDataId + " to " + topic);
        } catch (Exception e) {
            GxwlLog.e("[SfForkPublisher] publish " + protoDataId + " error:" + e);
        }
    }
}
