/*
 * A single thread takes events from the queue and runs each one's target handler in turn, so every
 * handler runs one after another on this thread. Events already marked complete are skipped, an
 * event with a null target ends the thread, and a RuntimeException from a handler is logged
 * without stopping the loop.
 */
package renviLio.EIB.Engine;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventScheduler extends Thread {
    private static final Logger LOGGER = LoggerFactory.getLogger(EventScheduler.class);
    private EventQueue eventQueue;
    private ExecutorService pool;
    public EventScheduler(EventQueue eventQueue,ExecutorService pool){
        this.eventQueue = eventQueue;
        this.pool = pool;
    }

    public void run() {
        LOGGER.debug("启动事件调度器");
        while(true){
            Event event = eventQueue.next();              //阻塞式事件队列取值
            if(event != null && !event.isComplete){
                LOGGER.debug("开始一个事件的处理");
                if(event.target == null){
                    LOGGER.debug("停止事件调度器");
                    return;
                }   //直接停止事件调度的特殊事件（每一个正常停止事件调度过程都应该进过）
                try {
                    event.target.handleEvent(event);
                } catch (RuntimeException e) {
                    LOGGER.error("事件处理出错", e);         //处理器出错不停止事件调度器
                }
                // Marked complete even when the handler threw, so the same event object is skipped
                // if it is queued again.
                event.isComplete = true;
                LOGGER.debug("结束一个事件的处理");
            }
        }
    }

    public void emitEvent(Event event){
        this.eventQueue.enQueue(event);
    }

    public boolean removeEvent(Event event){
        return this.eventQueue.remove(event);
    }
}
