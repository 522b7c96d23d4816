/*
 * Event to schedule: a priority, the handler it goes to, a data payload and an isComplete flag.
 */
package renviLio.EIB.Engine;

public class Event {
    public boolean isComplete;
    public int priority;
    public IEventHandler target;
    public Object data;

    public Event(boolean isComplete, int priority, IEventHandler target, Object data) {
        this.isComplete = isComplete;
        this.priority = priority;
        this.target = target;
        this.data = data;
    }
}
