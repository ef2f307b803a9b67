/*
 * TCP listener built on Apache MINA. The constructor binds the port at once and throws IOException
 * on failure. The plain IoHandlerAdapter ignores incoming data, so the server only pushes bytes
 * out. send writes the same bytes to every session connected at that moment.
 */
package com.melrero.device.reader.business.cykeo.tcpplc;

import com.melrero.device.reader.utils.GxwlLog;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * PLC 上报用的 TCP 服务：监听指定端口，send 把数据发给所有已连接的对端
 */
public class PlcTcpServer {

    private NioSocketAcceptor acceptor;

    public PlcTcpServer(int port) throws IOException {
        acceptor = new NioSocketAcceptor();
        acceptor.setHandler(new IoHandlerAdapter());
        acceptor.bind(new InetSocketAddress(port));
        GxwlLog.i("[PlcTcpServer] listening on " + port);
    }

    public void send(byte[] data) {
        for (IoSession session : acceptor.getManagedSessions().values()) {
            // With no connected sessions the call does nothing; sessions that connect later do not
            // get earlier data.
            session.write(IoBuffer.wrap(data));
        }
    }

    /** 解绑端口并关闭所有连接 */
    public void dispose() {
        acceptor.dispose();
        GxwlLog.i("[PlcTcpServer] disposed");
    }
}
