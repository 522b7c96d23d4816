/*
 * One EITP server connection whose connect, auth, write and close report int result codes, plus
 * codes for its state and type.
 */
package renviLio.EIB.Engine;

public interface IServerHandler {
    int connect(EITPLocation location);

    int auth(Authentication authentication);

    Authentication getResponseAuthentication();

    int write(Order order);

    Order read();

    int close();

    int getState();

    int getType();
}
