/*
 * A process-wide singleton client that keeps one TCP connection to a push gateway alive and sends
 * packages through it. The first start call checks and stores the url, appId and listener, then
 * launches the event-check timer and a reconnect timer. Every 3 seconds the reconnect timer calls
 * start again, and these later calls resolve a gateway through LbUtil and connect on a two-thread
 * pool. When the channel becomes active, isRunning is set and heartbeats begin. An exception
 * clears the client and stops heartbeats, so the next reconnect run builds a new client. stop
 * shuts down every timer and pool and drops pending response handlers.
 */
package tech.ixdevel.sdk.client;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.netty.channel.ChannelHandlerContext;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import tech.ixdevel.net.codec.EBiz;
import tech.ixdevel.net.pdu.LemonBasePackage;
import tech.ixdevel.net.pdu.LemonHeartbeatPackage;
import tech.ixdevel.sdk.client.event.BaseEventHandler;
import tech.ixdevel.sdk.client.event.LemonEventManager;
import tech.ixdevel.sdk.client.exception.BaseLemonException;
import tech.ixdevel.sdk.client.net.BaseContextListener;
import tech.ixdevel.sdk.client.net.TcpClient;
import tech.ixdevel.sdk.client.util.lb.GatewayService;
import tech.ixdevel.sdk.client.util.lb.LbUtil;

public class LemonService {
    /**
     * Shared by all sends and incremented atomically. The first stamped id is 1.
     */
    private static final AtomicLong requestId = new AtomicLong();
    /**
     * Seconds between reconnect attempts; the first attempt runs immediately.
     */
    private static final int DEFAULT_RECONNECT_INTERVAL = 3;
    private static final int DEFAULT_HEARTBEAT_INTERVAL = 30;
    /**
     * Used both as the seconds between event checks and as the age in seconds past which a pending
     * response handler is expired.
     */
    private static final int DEFAULT_EVENT_CHECK_INTERVAL = 30;

    private String url = null;
    private String appId = null;
    private BaseConnectionListener listener  = null;
    private TcpClient client  = null;

    /**
     * The holder class creates the singleton on first getInstance call, relying on the JVM's class
     * initialization guarantees.
     */
    private static final class Holder {
        public static final LemonService INSTANCE = new LemonService();
    }

    public static LemonService getInstance() {
        return LemonService.Holder.INSTANCE;
    }

    /**
     * Set only when the channel becomes active; cleared on exception or stop. send refuses to work
     * while it is false, and start connects only while it is false.
     */
    private boolean isRunning = false;
    private ThreadPoolExecutor serviceThreadPool = null;

    private ScheduledExecutorService heartbeatService = null;
    private ScheduledExecutorService reconnService = null;
    private ScheduledExecutorService eventCheckService = null;

    /**
     * 服务端连接状态监听
     */
    private BaseContextListener contextListener = new BaseContextListener() {
        @Override
        public void onActive(ChannelHandlerContext context) {
            super.onActive(context);

            // Once this is true, each reconnect timer run returns early from start, so the timer
            // keeps ticking but does nothing while connected.
            isRunning = true;

            keepAlive();

            if (listener != null){
                listener.onConnected();
            }
        }

        @Override
        public void onException(Throwable cause) {
            if (cause != null) {
                cause.printStackTrace();
            }
            isRunning = false;
            // Clearing the client makes the next start run create a new TcpClient rather than
            // reuse this one.
            client = null;
            //关闭心跳
            stopKeepAlive();

            if (listener != null){
                listener.onClosed();
            }
        }

        @Override
        public void onHeartbeat() {
            super.onHeartbeat();
        }
    };


    /**
     * Sends the first heartbeat immediately and then one every 30 seconds. The executor is reused
     * if it still exists and is created otherwise.
     */
    private void keepAlive(){
        if (heartbeatService == null){
            ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
                    .setNameFormat("timer-keepalive-%d").build();
            heartbeatService = Executors.newScheduledThreadPool(1, namedThreadFactory);
        }
        heartbeatService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                System.out.println("heartbeat");
                // The client is read on every run because an exception or stop sets it to null.
                if (client != null){
                    client.send(new LemonHeartbeatPackage());
                }
            }
        }, 0, DEFAULT_HEARTBEAT_INTERVAL, TimeUnit.SECONDS);
    }

    private void stopKeepAlive(){
        if (heartbeatService != null){
            // By default, shutdown of a scheduled pool cancels its periodic tasks, so the
            // fixed-rate task stops running.
            heartbeatService.shutdown();
            heartbeatService = null;
        }
    }

    private void startReconnect(){
        // Shutting down any earlier timer leaves one reconnect task at most; the null check below
        // then always creates a new executor.
        stopReconnect();
        if (reconnService == null){
            ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
                    .setNameFormat("timer-reconn-%d").build();
            reconnService = Executors.newScheduledThreadPool(1, namedThreadFactory);
        }
        reconnService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    // Calls start with the stored values. It returns at once while connected, so
                    // an attempt happens only after isRunning has gone false.
                    start(url, appId, listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, DEFAULT_RECONNECT_INTERVAL, TimeUnit.SECONDS);
    }

    private void stopReconnect(){
        if (reconnService != null){
            reconnService.shutdown();
            reconnService = null;
        }
    }

    private void startEventCheck(){
        stopEventCheck();
        if (eventCheckService == null){
            ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
                    .setNameFormat("timer-eventcheck-%d").build();
            eventCheckService = Executors.newScheduledThreadPool(1, namedThreadFactory);
        }
        eventCheckService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    // The 30-second interval is also the expiry age. For example, a response
                    // handler registered 45 seconds ago is removed and its onTimeout is called.
                    LemonEventManager.getInstance().check(DEFAULT_EVENT_CHECK_INTERVAL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, DEFAULT_EVENT_CHECK_INTERVAL, TimeUnit.SECONDS);
    }

    private void stopEventCheck(){
        if (eventCheckService != null){
            eventCheckService.shutdown();
            eventCheckService = null;
        }
    }

    /**
     * 启动sdk
     * @param url 推送服务网关地址。
     * @param appId 推送服务 AppID。
     * @param listener 服务端连接状态监听
     */
    public void start(String url, String appId, BaseConnectionListener listener) throws Exception{
        if (url == null || url.isEmpty()){
            throw new BaseLemonException("wrong url");
        }
        if (appId == null || appId.isEmpty()){
            throw new BaseLemonException("wrong appId");
        }

        this.url = url;
        this.appId = appId;
        this.listener = listener;

        // While connected, the new url, appId and listener are stored but the current connection
        // is kept.
        if (isRunning){
            return;
        }

        // The first start only starts the timers: the reconnect timer's first run connects.
        if (reconnService == null){
            startEventCheck();
            startReconnect();
            return;
        }

        // The pool is created once, with two threads and a bounded queue of 1024. With
        // AbortPolicy, execute throws when that queue is full, and a reconnect run catches and
        // prints the exception.
        if (serviceThreadPool == null){
            ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
                    .setNameFormat("service-pool-%d").build();
            serviceThreadPool = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.SECONDS,
                    new LinkedBlockingDeque<>(1024), namedThreadFactory, new ThreadPoolExecutor.AbortPolicy());
        }

        if (client == null){
            client = new TcpClient();
        }

        // Connecting runs off the caller's thread, so start returns before the connection exists,
        // and connect errors are only printed.
        serviceThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GatewayService service = LbUtil.getInstance().getService(url, appId);
                    client.connect(service, appId, contextListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void stop(){
        isRunning = false;
        // Stopped before the disconnect, so that no timer run connects again.
        stopReconnect();
        if (client != null){
            client.disconnect();
            client = null;
        }

        stopKeepAlive();
        stopEventCheck();
        if (serviceThreadPool != null){
            serviceThreadPool.shutdown();
            serviceThreadPool = null;
        }
        // Drops pending response handlers without calling their onTimeout. Notification handlers
        // registered through onNotify stay in place.
        LemonEventManager.getInstance().clear();

        if (listener != null){
            listener.onStopped();
        }
    }

    /**
     * 发送消息到服务端
     * @param message 待发送的消息
     * @param listener 发送结果监听，可以为null
     */
    public void send(LemonBasePackage message, BaseMessageSendListener listener){
        // Each early return drops the message silently, and the listener gets no callback.
        if (!isRunning){
            return;
        }

        if (message == null){
            return;
        }
        if (client == null){
            return;
        }

        BaseEventHandler handler = null;
        // A request id is stamped only when there is a response handler, and the message must
        // already have a header, for example from setBizType or setBody.
        if (listener != null && listener.getHandler()!= null){
            handler = listener.getHandler();
            message.getHeader().setRequestId(requestId.incrementAndGet());
        }

        if (handler != null){
            // The handler is registered before sending, under the biz type, appId and request id.
            // If the send then fails, the entry remains until the event check expires it and calls
            // onTimeout.
            LemonEventManager.getInstance().registHandler(message.getBizType(), appId, message.getHeader().getRequestId(), handler);
        }

        if (!client.send(message)){
            if (listener != null){
                listener.onFail(ELemonErrorCode.E_LEMON_ERROR_SEND_MESSAGE_FAILED);
            }
            return;
        }

        if (listener != null){
            listener.onSendComplete();
        }
    }

    /**
     * Registers a lasting BIZ_DATA handler for one module/command pair under the current appId.
     * Before start has stored an appId, the manager builds no key, and the registration is
     * silently ignored.
     */
    public void onNotify(int moduleId, int commandId, BaseEventHandler handler) throws BaseLemonException {
        if (moduleId == 0 || commandId == 0){
            throw new BaseLemonException("moduleId or commandId can not be zero!");
        }
        if (handler == null){
            throw new BaseLemonException("event handler can not be null");
        }

        LemonEventManager.getInstance().registHandler(EBiz.BIZ_DATA, appId, moduleId, commandId, handler);
    }

    private void registeAppId(){

    }

    /**
     * Binds a user id to this connection: one BIZ_SYS package whose body is the id in UTF-8.
     */
    public void bindUserId(String userId){
        LemonBasePackage message = new LemonBasePackage();
        message.setBizType(EBiz.BIZ_SYS);
        // A null userId throws NullPointerException here.
        message.setBody(userId.getBytes(StandardCharsets.UTF_8));
        // No listener is passed, so there is no request id, no response handler and no feedback,
        // and the message is dropped if the connection is not running.
        send(message, null);
    }
}
