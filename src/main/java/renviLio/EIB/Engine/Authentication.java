/*
 * User name and password pair, serializable so it can be sent as Order data.
 */
package renviLio.EIB.Engine;

import java.io.Serializable;

public class Authentication implements Serializable {
    public String user;
    public String password;

    public Authentication(String user, String password) {
        this.user = user;
        this.password = password;
    }
}
