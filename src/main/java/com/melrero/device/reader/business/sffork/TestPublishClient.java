/*
 * Starts a background thread that creates an MQTT publisher for one device topic, loads a JSON
 * config from the classpath, and then publishes a message every ten seconds on a single-thread
 * scheduler. Each send uses the same sequence number and the same value array. An exception in one
 * send is printed and the schedule keeps running.
 */
package com.melrero.device.reader.business.sffork;

import android.util.Log;

import com.sf.bdp.iot.mqtt.MqttPubClient;
import com.sf.bdp.util.ComposeUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TestPublishClient {
    public void doTest() {
        try {
            String userName = "MQTT_USERNAME";
            String password = "MQTT_PASSWORD";
            String host = "tcp://203.0.113.10:45322";
            String topic = "/sf/iot/PRODUCT_KEY/DEVICE0001/Sync_Req";
            String clientId = "MQTT_CLIENT_ID";

            String value[] = new String[]{"1", "1", "1"};
            String arrs[][] = new String[][]{
                    new String[]{"1", "1"},
                    new String[]{"2", "2"},
                    new String[]{"3", "3"}
            };

            // The publisher is built and the schedule is set up on this separate thread, so doTest
            // returns at once. The outer catch only sees failures in creating or starting the
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MqttPubClient mqttPubClient = new MqttPubClient(userName, password, host, topic, clientId);
                    try {
                        // 流水
                        int sn = 1;

                        // json 配置信息
                        ComposeUtil.loadConfig(getClass().getResourceAsStream("/assets/config.json"), "UTF-8");

                        // 模拟发送消息
                        // 每10秒请求一次
                        ScheduledExecutorService threadPool = Executors.newScheduledThreadPool(1);
                        // An initial delay of 0 makes the first send happen immediately, then
                        // every 10 seconds. The scheduler is local and its reference never leaves
                        // this method, so the sends last as long as the process.
                        threadPool.scheduleAtFixedRate(new Runnable() {
                            @Override
                            public void run() {
                                // Catching here keeps the schedule alive, because an exception
                                // that escapes a scheduleAtFixedRate task suppresses every later
                                // run.
                                try {
                                    Log.i("123", "发送");
                                    // sn is a captured local that the task cannot change, so every
                                    // message carries sequence value 1 in both positions.
                                    mqttPubClient.iotSendMsg(2969, 102, "DEVICE0001", sn, sn, value);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }, 0, 10, TimeUnit.SECONDS);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
