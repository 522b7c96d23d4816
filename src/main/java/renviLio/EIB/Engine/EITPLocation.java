/*
 * Host and port of the EITP server to connect or listen to.
 */
package renviLio.EIB.Engine;

public class EITPLocation {
    public String host;
    public int port;

    public EITPLocation(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
