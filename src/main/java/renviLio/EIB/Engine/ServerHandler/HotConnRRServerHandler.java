/*
 * Request-response connection of type 2 that overrides only getType, keeping the shared blocking
 * read and write.
 */
package renviLio.EIB.Engine.ServerHandler;

import renviLio.EIB.Engine.IProtocolCodec;
import renviLio.EIB.Engine.Transceiver;

/**
 * 热连接：空闲时由Engine关闭
 */
public class HotConnRRServerHandler extends AbstractServerHandler {
    public HotConnRRServerHandler(Transceiver transceiver, IProtocolCodec codec, int responseTimeout) {
        super(transceiver, codec, responseTimeout);
    }

    public int getType() {
        return 2;
    }
}
