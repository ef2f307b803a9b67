/*
 * Abstract base for a device link. Subclasses implement raw and message sends and dispose, and
 * pass incoming messages to the single public onMessageReceived handler through
 * triggerMessageEvent. The sendAwait variants simply delegate to send, so any real waiting must
 * come from a subclass override. The rs485 flag and address let subclasses frame messages for a
 * bus.
 */
package com.melrero.device.reader.dal;

import com.melrero.device.reader.protocol.gxwl.Message;

import org.apache.mina.core.session.IoSession;

/**
 * 基础链接类（tcp/rs232/usb等链接方案都基于此类）
 */
public abstract class BaseConnect
{
    public HandlerMsgRecv onMessageReceived;

    protected static final int KEEP_ALIVE_TIMEOUT = 3;
    protected static final int KEEP_ALIVE_INTERVAL = 4;
    /**
     * In milliseconds; BluetoothClient treats a gap longer than this during a partial frame as a
     * reason to drop a byte and resynchronise.
     */
    protected static final int RECEIVE_TIMEOUT = 3 * 1000;
    protected static final int IDLE_TIMEOUT = 10;
    protected IoSession gSession;

    protected boolean opened = false;// 切换频道标识
    protected boolean isRs485 = false;
    private int rs485Address = 0;

    public int getRs485Address() {
        return rs485Address;
    }
    public void setRs485Address(int rs485Address) {
        this.rs485Address = rs485Address;
    }

    public BaseConnect()
    {

    }

    /**
     * 触发消息接收事件
     */
    protected void triggerMessageEvent(Message msg) {
        try {
            if (onMessageReceived != null) {
                // Locking on the handler serialises callbacks when several threads deliver
                // messages. Any exception from the handler is swallowed, so it never reaches the
                // caller's receive path.
                synchronized (onMessageReceived) {
                    onMessageReceived.received(msg);
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * 发送消息
     */
    public abstract void send(Message msg);

    /**
     * 发送二进制
     */
    public abstract void send(byte[] msg);

    public void sendAwait(Message msg) {
        send(msg);
    }

    public void sendAwait(byte[] msg) {
        send(msg);
    }

    /**
     * 销毁对象
     */
    public abstract void dispose();
}
