/*
 * Checked exception wrapping the cause of a failed IProtocolCodec encode.
 */
package renviLio.EIB.Engine.Exception;

public class EncodeException extends Exception {
    public EncodeException(Throwable cause) {
        super(cause);
    }
}
