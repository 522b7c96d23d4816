/*
 * Callback for an incoming order, with the connection it can answer on.
 */
package renviLio.EIB.Engine;

public interface IOrderHandler {
    void handleOrder(Order order, IServerHandler serverHandler);
}
