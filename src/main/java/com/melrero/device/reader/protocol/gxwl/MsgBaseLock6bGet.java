/*
 * Sends the MsgBaseLock6b request under its own ID and reads one more reply byte, the lock state,
 * after the parent has decoded the result code.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * 查询 6B 标签字节锁定状态: 请求同 MsgBaseLock6b; 回复: 结果(1) | 锁定状态(1, 0 未锁定, 1 已锁定)
 */
public class MsgBaseLock6bGet extends MsgBaseLock6b {
    private int lockState;

    public MsgBaseLock6bGet() {
        msgType.msgId = (byte) 0x43;
    }

    public MsgBaseLock6bGet(byte[] data) {
        super(data);
        msgType.msgId = (byte) 0x43;
    }

    public int getLockState() {
        return lockState;
    }

    @Override
    public void ackUnpack() {
        super.ackUnpack();
        // A one-byte reply leaves lockState at 0, the same value that means unlocked.
        if (cData != null && cData.length > 1) {
            lockState = cData[1];
        }
    }
}
