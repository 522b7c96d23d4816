/*
 * Message with destination, sender, operation name and data; the empty constructor gives a holder
 * that calls fill in as a response.
 */
package renviLio.EIB.Engine;

import java.io.Serializable;

public class Order implements Serializable {
    public String to;
    public String from;
    public String operation;
    public Object data;

    public Order() {
    }

    public Order(String to, String from, String operation, Object data) {
        this.to = to;
        this.from = from;
        this.operation = operation;
        this.data = data;
    }
}
