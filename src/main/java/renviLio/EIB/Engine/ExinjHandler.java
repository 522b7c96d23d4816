/*
 * Binds one event handler to a scheduler; emitEvent overwrites each event's target with that
 * handler before passing the event on, so a target set by the caller is ignored.
 */
package renviLio.EIB.Engine;

/**
 * 事件发射器，发射的事件都交由绑定的事件处理器处理
 */
public class ExinjHandler {
    private IEventHandler eventHandler;
    private EventScheduler eventScheduler;

    public ExinjHandler(IEventHandler eventHandler, EventScheduler eventScheduler) {
        this.eventHandler = eventHandler;
        this.eventScheduler = eventScheduler;
    }

    public void emitEvent(Event event) {
        event.target = this.eventHandler;
        this.eventScheduler.emitEvent(event);
    }
}
