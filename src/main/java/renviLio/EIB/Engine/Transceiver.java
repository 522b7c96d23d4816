/*
 * Owns the single NIO socket connector that all server handlers share, set up once with a connect
 * timeout, a logging filter, an object serialization codec with a class whitelist, the engine's
 * I/O handler and a session idle time. Both times are given in seconds.
 */
package renviLio.EIB.Engine;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class Transceiver {
    private SocketConnector socketConnector = new NioSocketConnector();

    public Transceiver(int connectTimeout,int idleTime,IoHandler ioHandler){
        // 设置链接对端超时
        this.socketConnector.setConnectTimeoutMillis(connectTimeout * 1000L);
        this.socketConnector.getFilterChain().addLast("logger", new LoggingFilter());
        ObjectSerializationCodecFactory codecFactory = new ObjectSerializationCodecFactory();
        codecFactory.accept(Order.class.getName(), Authentication.class.getName(), "java.lang.String", "java.lang.Boolean", "[B", "[Ljava.lang.String;");      //只解码协议中出现的类
        // The logging filter is added first, so it sits nearer the socket than the codec and sees
        // traffic before it is decoded.
        this.socketConnector.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));
        this.socketConnector.setHandler(ioHandler);
        this.socketConnector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, idleTime);
    }

    public SocketConnector getSocketConnector() {
        return this.socketConnector;
    }


    /**
     * A disposed connector cannot open new sessions; a new start builds a fresh Transceiver.
     */
    public void dispose(){
        this.socketConnector.dispose();
    }

}
