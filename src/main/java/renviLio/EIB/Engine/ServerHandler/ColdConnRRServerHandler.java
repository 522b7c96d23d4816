/*
 * Request-response connection of type 0 whose reads after login close the session, leaving it
 * usable for one answer.
 */
package renviLio.EIB.Engine.ServerHandler;

import renviLio.EIB.Engine.IProtocolCodec;
import renviLio.EIB.Engine.Order;
import renviLio.EIB.Engine.Transceiver;

/**
 * 冷连接：只完成一次事务，读到响应后即关闭
 */
public class ColdConnRRServerHandler extends AbstractServerHandler {
    public ColdConnRRServerHandler(Transceiver transceiver, IProtocolCodec codec, int responseTimeout) {
        super(transceiver, codec, responseTimeout);
    }

    public Order read() {
        Order order = super.read();
        // auth reads while state is still 1, so the read during login never closes the session.
        if (this.state == 2) close();       //登录时的读取不关闭
        return order;
    }

    public int getType() {
        return 0;
    }
}
