/*
 * Per-send callbacks for LemonService.send, which print by default. A non-null handler makes the
 * send stamp a request id and register the handler to wait for a response.
 */
package tech.ixdevel.sdk.client;

import tech.ixdevel.sdk.client.event.BaseEventHandler;

public abstract class BaseMessageSendListener {
    /**
     * 消息响应事件处理，如果不需要监听服务器响应事件，可以为null
     */
    private BaseEventHandler handler;
    public BaseEventHandler getHandler() {
        return handler;
    }
    /**
     * A null handler means the send gets no request id and no response handler.
     */
    public BaseMessageSendListener(BaseEventHandler handler){
        this.handler = handler;
    }

    public void onFail(ELemonErrorCode errorCode){
        System.out.println("send message error: " + errorCode);
    }

    public void onSendComplete(){
        System.out.println("complete message sending");
    }
}
