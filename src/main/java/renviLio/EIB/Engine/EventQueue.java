/*
 * Wraps a priority blocking queue of events. Any thread may enqueue, and next blocks until an
 * event is present. Events leave in descending priority, and interruption or insertion errors are
 * rethrown as unchecked exceptions.
 */
package renviLio.EIB.Engine;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

public class EventQueue implements IEventQueue {
    private PriorityBlockingQueue<Event> eventQueue;
    public EventQueue(int size){
        this.eventQueue = new PriorityBlockingQueue<Event>(size,new Comparator<Event>() {
            public int compare(Event o1, Event o2) {
                // Reversed subtraction puts higher priority first: 100 against 50 gives -50, so
                // the event with priority 100 is taken first.
                return o2.priority - o1.priority;
            }
        });
    }
    public Event next() {
        try {
            return this.eventQueue.take();
        } catch (InterruptedException e) {
            throw new RuntimeException("事件队列的读操作被中断",e);
        }
    }

    public void enQueue(Event event) {
        try {
            this.eventQueue.put(event);
        } catch (Exception e) {
            throw new RuntimeException("事件队列的写操作出现异常",e);
        }
    }

    public boolean remove(Event event) {
        return this.eventQueue.remove(event);
    }
}
