/*
 * Makes ExinjHandlers that all share one scheduler; user handlers are handed back and not kept,
 * while system handlers are stored under an int event type for later lookup.
 */
package renviLio.EIB.Engine;

import java.util.HashMap;
import java.util.Map;

public class ExinjHandlerManager {
    private EventScheduler eventScheduler;
    private Map<Integer, ExinjHandler> systemExinjHandlers = new HashMap<Integer, ExinjHandler>();

    public ExinjHandlerManager(EventScheduler eventScheduler) {
        this.eventScheduler = eventScheduler;
    }

    public ExinjHandler registerUserEventHandler(IEventHandler eventHandler) {
        return new ExinjHandler(eventHandler, this.eventScheduler);
    }

    public void registerSystemEventHandler(int eventType, IEventHandler eventHandler) {
        // Registering a type again replaces the earlier handler; a type that was never registered
        // looks up as null.
        systemExinjHandlers.put(eventType, new ExinjHandler(eventHandler, this.eventScheduler));
    }

    public ExinjHandler getSystemExinjHandler(int eventType) {
        return systemExinjHandlers.get(eventType);
    }
}
