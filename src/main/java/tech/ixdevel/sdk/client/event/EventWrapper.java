/*
 * Pairs a response handler with the wall-clock millisecond time it was wrapped.
 * LemonEventManager.check compares that time against the current time to expire the handler.
 */
package tech.ixdevel.sdk.client.event;

public class EventWrapper {
    private long timestamp;
    private BaseEventHandler handler;

    public long getTimestamp() {
        return timestamp;
    }

    public BaseEventHandler getHandler() {
        return handler;
    }

    public EventWrapper(BaseEventHandler handler){
        this.handler = handler;
        this.timestamp = System.currentTimeMillis();
    }
}
