/*
 * Converts Order data to and from wire form; only encode declares a failure.
 */
package renviLio.EIB.Engine;

import renviLio.EIB.Engine.Exception.EncodeException;

public interface IProtocolCodec {
    Object encode(Object data) throws EncodeException;

    Object decode(Object data);
}
