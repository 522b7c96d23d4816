/*
 * Event queue contract; remove reports whether the event was taken out.
 */
package renviLio.EIB.Engine;

public interface IEventQueue {
    Event next();

    void enQueue(Event event);

    boolean remove(Event event);
}
