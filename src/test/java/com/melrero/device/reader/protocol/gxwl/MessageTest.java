/*
 * Drives whole frames through the decoder that TcpServer uses. It checks that two frames sharing
 * one buffer both come out, that a frame with a bad CRC yields no message, and that an RS-485
 * frame carries its address. decode runs ServerByteArrayDecoder once on a DummySession. It
 * collects the output in a protocol output whose flush does nothing, so the messages are read
 * straight from its queue.
 */
package com.melrero.device.reader.protocol.gxwl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrero.device.reader.dal.TcpServer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.filter.codec.AbstractProtocolDecoderOutput;
import org.junit.Test;

import java.util.Queue;

public class MessageTest {

    private static Queue<Object> decode(byte[] wire) throws Exception {
        AbstractProtocolDecoderOutput out = new AbstractProtocolDecoderOutput() {
            @Override
            public void flush(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter, org.apache.mina.core.session.IoSession session) {
            }
        };
        // ServerByteArrayDecoder is an inner class, so it needs a TcpServer instance to create it.
        // IoBuffer.wrap hands the whole array to decode in a single call.
        new TcpServer().new ServerByteArrayDecoder().decode(new DummySession(), IoBuffer.wrap(wire), out);
        return out.getMessageQueue();
    }

    @Test
    public void frameGoesThroughTheTcpDecoderAndBack() throws Exception {
        MsgAppSetHostName sent = new MsgAppSetHostName();
        // cData is filled directly rather than through a setter, so the payload bytes are known
        // exactly.
        sent.cData = "reader-7".getBytes("ASCII");
        byte[] wire = sent.toBytes();
        // two frames in one read: both come out, in order
        byte[] twice = new byte[wire.length * 2];
        System.arraycopy(wire, 0, twice, 0, wire.length);
        System.arraycopy(wire, 0, twice, wire.length, wire.length);

        Queue<Object> got = decode(twice);
        assertEquals(2, got.size());
        Message msg = (Message) got.poll();
        assertTrue(msg.checkCrc());
        assertEquals("0001", msg.msgType.mt_8_11);
        assertEquals(sent.msgType.msgId, msg.msgType.msgId);
        assertEquals(sent.msgType.toInt(), msg.msgType.toInt());
        assertArrayEquals(sent.cData, msg.cData);

        MsgAppGetHostName reply = new MsgAppGetHostName();
        reply.setName("reader-7");
        // ackPack builds the reply form. The reply is parsed as a whole frame with new Message,
        // and its cData goes to ackUnpack, where an rtCode of 0 is expected.
        reply.ackPack();
        MsgAppGetHostName back = new MsgAppGetHostName();
        back.ackUnpack(new Message(reply.toBytes()).cData);
        assertEquals("reader-7", back.getName());
        assertEquals(0, back.getRtCode());
    }

    @Test
    public void corruptedCrcIsRefused() throws Exception {
        MsgAppSetHostName sent = new MsgAppSetHostName();
        sent.cData = new byte[]{1, 2, 3};
        byte[] wire = sent.toBytes();
        // Changing the last byte makes the CRC check fail. The decoder must then emit nothing
        // rather than a damaged message.
        wire[wire.length - 1] ^= 0x55;
        assertEquals(0, decode(wire).size());
    }

    @Test
    public void rs485FrameCarriesTheAddress() {
        MsgAppGetHostName msg = new MsgAppGetHostName();
        msg.rs485Address = 7;
        // toBytes(true) builds the RS-485 form. With no payload, the frame is expected to be 7 + 1
        // + 2 = 10 bytes long.
        byte[] wire = msg.toBytes(true);
        assertEquals(wire.length, 7 + 1 + 2);
        Message parsed = new Message(wire);
        // Parsing must set mt_13 to "1" and read back the address 7, and the CRC must still match.
        assertEquals("1", parsed.msgType.mt_13);
        assertEquals(7, parsed.rs485Address);
        assertTrue(parsed.checkCrc());
    }
}
