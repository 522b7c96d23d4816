/*
 * Blocking request-response connection over an Apache MINA session. connect opens the socket and
 * turns on MINA's read operation so that replies are taken with read. auth then writes an auth
 * order to address "0" and expects an Authentication back. write waits on the MINA write future,
 * and read waits up to responseTimeout seconds. Result codes are 0 for success, 1 when connect
 * fails, 2 when the reply is not an Authentication, 3 when encoding or writing fails, and 4 when
 * no reply arrives. Subclasses change getType and, in some cases, read or write.
 */
package renviLio.EIB.Engine.ServerHandler;

import renviLio.EIB.Engine.Authentication;
import renviLio.EIB.Engine.EITPLocation;
import renviLio.EIB.Engine.Exception.EncodeException;
import renviLio.EIB.Engine.IProtocolCodec;
import renviLio.EIB.Engine.IServerHandler;
import renviLio.EIB.Engine.Order;
import renviLio.EIB.Engine.Transceiver;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;

/**
 * 各类连接共有的建连、登录、读写与关闭；状态：0新建，1已连接，2已登录，3已关闭
 */
public abstract class AbstractServerHandler implements IServerHandler {
    protected Transceiver transceiver;
    protected IProtocolCodec codec;
    protected int responseTimeout;
    protected IoSession session;
    protected int state = 0;
    private Authentication responseAuthentication;

    public AbstractServerHandler(Transceiver transceiver, IProtocolCodec codec, int responseTimeout) {
        this.transceiver = transceiver;
        this.codec = codec;
        this.responseTimeout = responseTimeout;
    }

    public int connect(EITPLocation location) {
        ConnectFuture future = transceiver.getSocketConnector().connect(new InetSocketAddress(location.host, location.port));
        if (!future.awaitUninterruptibly().isConnected()) return 1;
        this.session = future.getSession();
        // Lets code that holds only the session find this handler.
        this.session.setAttribute("serverHandler", this);
        this.session.getConfig().setUseReadOperation(true);        //响应由read函数读取
        this.state = 1;
        return 0;
    }

    public int auth(Authentication authentication) {
        if (write(new Order("0", null, "auth", authentication)) != 0) return 3;
        Order response = read();
        if (response == null) return 4;
        if (!(response.data instanceof Authentication)) return 2;
        this.responseAuthentication = (Authentication) response.data;
        this.state = 2;
        return 0;
    }

    public Authentication getResponseAuthentication() {
        return responseAuthentication;
    }

    public int write(Order order) {
        WriteFuture future = post(order);
        return future != null && future.awaitUninterruptibly().isWritten() ? 0 : 3;
    }

    /**
     * 编码数据部分后写出，编码失败时返回null
     */
    protected WriteFuture post(Order order) {
        try {
            // Encodes in place, so the caller's Order keeps the encoded data afterwards.
            order.data = codec.encode(order.data);
        } catch (EncodeException e) {
            return null;
        }
        return session.write(order);
    }

    public Order read() {
        ReadFuture future = session.read();
        // Null on timeout or a failed read; auth turns that into code 4.
        if (!future.awaitUninterruptibly(responseTimeout, TimeUnit.SECONDS) || !future.isRead()) return null;
        return (Order) future.getMessage();
    }

    public int close() {
        // closeNow closes at once without flushing pending writes; state becomes 3 either way.
        session.closeNow();
        this.state = 3;
        return 0;
    }

    public int getState() {
        return state;
    }
}
