/*
 * Request-response connection of type 1 that overrides only getType, so reads leave the session
 * open.
 */
package renviLio.EIB.Engine.ServerHandler;

import renviLio.EIB.Engine.IProtocolCodec;
import renviLio.EIB.Engine.Transceiver;

/**
 * 温连接：一直保持，直到主动关闭
 */
public class WarmConnRRServerHandler extends AbstractServerHandler {
    public WarmConnRRServerHandler(Transceiver transceiver, IProtocolCodec codec, int responseTimeout) {
        super(transceiver, codec, responseTimeout);
    }

    public int getType() {
        return 1;
    }
}
