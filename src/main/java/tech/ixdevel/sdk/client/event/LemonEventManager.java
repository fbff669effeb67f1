/*
 * Singleton registry of event handlers held in two string-keyed maps, with every public method
 * synchronized on the instance. handlerPool keeps lasting handlers keyed by biz type, appId and a
 * packed module/command id. eventHandlerPool keeps one-shot response handlers under the same
 * prefix plus a request id, each wrapped with its creation time. A lookup by request id removes
 * the entry, and check removes entries older than the interval after calling onTimeout. An empty
 * key marks an unknown biz type, or a data key without an appId; in that case registration returns
 * false and lookups return null.
 */
package tech.ixdevel.sdk.client.event;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tech.ixdevel.net.codec.EBiz;

public class LemonEventManager {
    private Map<String, BaseEventHandler> handlerPool = new HashMap<>(1);
    private Map<String, EventWrapper> eventHandlerPool = new HashMap<>(1);

    private static final class Holder {
        public static final LemonEventManager INSTANCE = new LemonEventManager();
    }

    public static LemonEventManager getInstance() {
        return LemonEventManager.Holder.INSTANCE;
    }

    private LemonEventManager(){}

    /**
     * Only data keys include the appId. Module and command are packed as module shifted 16 bits
     * left OR command, so command ids are expected to fit in 16 bits. For example, BIZ_DATA with
     * appId "a1", module 1 and command 2 gives packageId 65538 and key "biz|a165538". BIZ_SYS with
     * both ids zero gives "sys|".
     */
    private String createKey(EBiz biz, String appId, int moduleId, int commandId){
        String key = "";

        if (biz == EBiz.BIZ_SYS){
            key = "sys|";
        }else if (biz == EBiz.BIZ_DATA){
            if (appId == null || appId.isEmpty()){
                return key;
            }
            key = "biz|" + appId;
        }else if (biz == EBiz.BIZ_MONITOR){
            key = "monitor|";
        }else{
            return key;
        }

        if (moduleId == 0 && commandId == 0){
            return key;
        }

        int packageId = (moduleId << 16) | commandId;
        key += packageId;

        return key;
    }

    /**
     * Uses the prefix without module or command ids. For example, BIZ_DATA with appId "a1" and
     * request 7 gives "biz|a1|req|7".
     */
    private String createKey(EBiz biz, String appId, long requestId){
        String key = createKey(biz, appId, 0, 0);
        if (key.isEmpty()){
            return key;
        }
        key = key + "|req|" + requestId;
        return key;
    }

    public synchronized boolean registHandler(EBiz bizType, String appId, int moduleId, int commandId, BaseEventHandler handler){
        String key = createKey(bizType, appId, moduleId, commandId);
        if (key.isEmpty()){
            return false;
        }

        if (handler == null){
            return false;
        }

        // A second registration with the same key replaces the earlier handler.
        handlerPool.put(key, handler);
        return true;
    }

    public synchronized boolean registHandler(EBiz bizType, String appId, long requestId, BaseEventHandler handler){
        String key = createKey(bizType, appId, requestId);
        if (key.isEmpty()){
            return false;
        }

        if (handler == null){
            return false;
        }

        eventHandlerPool.put(key, new EventWrapper(handler));
        return true;
    }

    public synchronized void unregistHandler(EBiz bizType, String appId, int moduleId, int commandId){
        String key = createKey(bizType, appId, moduleId, commandId);
        if (key.isEmpty()){
            return;
        }

        handlerPool.remove(key);
    }

    public synchronized BaseEventHandler getHandler(EBiz bizType, String appId, int moduleId, int commandId){
        String key = createKey(bizType, appId, moduleId, commandId);
        if (key.isEmpty()){
            return null;
        }

        return handlerPool.get(key);
    }

    public synchronized BaseEventHandler getHandler(EBiz bizType, String appId, long requestId){
        String key = createKey(bizType, appId, requestId);
        if (key.isEmpty()){
            return null;
        }

        EventWrapper wrapper = eventHandlerPool.get(key);
        // Response handlers are one-shot: a lookup removes the entry even if the caller then
        // ignores the result.
        eventHandlerPool.remove(key);

        if (wrapper == null){
            return null;
        }
        return wrapper.getHandler();
    }

    public synchronized void check(int interval){
        long current = System.currentTimeMillis();
        Iterator<Map.Entry<String,EventWrapper>> it = eventHandlerPool.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String,EventWrapper> item = it.next();
            EventWrapper wrapper = item.getValue();
            // The age is in whole seconds, so with interval 30 an entry expires only once 31
            // seconds have passed. With checks every 30 seconds, actual expiry lands between about
            // 31 and 60 seconds after registration.
            long delta = (current - wrapper.getTimestamp())/1000;

            if (delta > interval){
                if (wrapper.getHandler() != null){
                    wrapper.getHandler().onTimeout();
                }
                // Removing through the iterator avoids ConcurrentModificationException while
                // walking the map.
                it.remove();
            }
        }
    }

    public synchronized void clear(){
        // Only pending response handlers are cleared; lasting handlers in handlerPool stay
        // registered.
        eventHandlerPool.clear();
    }
}
