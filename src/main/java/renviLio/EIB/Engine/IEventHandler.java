/*
 * Callback that receives each Event emitted to it.
 */
package renviLio.EIB.Engine;

public interface IEventHandler {
    void handleEvent(Event event);
}
