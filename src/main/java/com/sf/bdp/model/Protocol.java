/*
 * Three constants naming the transport choices: MQTT, TCP and UDP.
 */
package com.sf.bdp.model;

/**
 * 平台所支持的协议
 * 
 */
public enum Protocol {
    MQTT, TCP, UDP
}
