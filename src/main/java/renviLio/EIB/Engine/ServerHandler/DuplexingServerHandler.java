/*
 * Connection of type 3 that, once upgrade succeeds, turns off MINA's read operation so incoming
 * orders go to the session handler instead. Its write returns as soon as the write is queued.
 */
package renviLio.EIB.Engine.ServerHandler;

import renviLio.EIB.Engine.IProtocolCodec;
import renviLio.EIB.Engine.Order;
import renviLio.EIB.Engine.Transceiver;

import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;

/**
 * 双工连接：升级后服务端推送的指令都交由Engine的excuteInteraction处理
 */
public class DuplexingServerHandler extends AbstractServerHandler {
    private IoFutureListener<WriteFuture> listener;

    public DuplexingServerHandler(Transceiver transceiver, IProtocolCodec codec, int responseTimeout, IoFutureListener<WriteFuture> listener) {
        super(transceiver, codec, responseTimeout);
        this.listener = listener;
    }

    public int upgrade() {
        if (write(new Order("0", null, "upgrade", null)) != 0) return 3;
        Order response = read();
        if (response == null) return 4;
        // Any reply other than Boolean.TRUE, null included, gives 5 and keeps read mode on.
        if (!Boolean.TRUE.equals(response.data)) return 5;
        this.session.getConfig().setUseReadOperation(false);
        return 0;
    }

    public int write(Order order) {
        WriteFuture future = post(order);
        if (future == null) return 3;
        // A 0 here only means the encoded order was queued, not that it was sent.
        future.addListener(listener);       //写失败时由监听器发出1001系统事件
        return 0;
    }

    public int getType() {
        return 3;
    }
}
