/*
 * Drives the LemonService singleton end to end against one GatewayStub, started for the whole
 * class on free ports; the stub's HTTP port forms the load-balancer URL. Callbacks and handlers
 * append strings to events, which expect takes in order with a 10-second wait each. expectPrinted
 * scans the stub's printed log, discarding lines until the wanted one appears. The main test takes
 * one session through a request, a two-thread burst, a push to a bound user with its reply, a
 * server drop with reconnect, and stop.
 */
package tech.ixdevel.sdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

import tech.ixdevel.net.codec.EPackage;
import tech.ixdevel.net.pdu.LemonBasePackage;
import tech.ixdevel.sdk.client.event.BaseEventHandler;
import tech.ixdevel.sdk.client.exception.BaseLemonException;
import tech.ixdevel.sdk.client.util.lb.GatewayService;
import tech.ixdevel.sdk.client.util.lb.LbUtil;
import tech.ixdevel.stubs.GatewayStub;

/**
 * Runs LemonService as an app does, against the stand-in gateway on free ports.
 */
public class LemonServiceTest {
    private static final String APP_ID = "service-app";
    private static GatewayStub stub;
    private static String url;
    /**
     * An instance field, so each test method, run by JUnit on a new object, starts with an empty
     * queue.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startStandIn() throws Exception {
        stub = new GatewayStub(0, 0, APP_ID);
        url = "http://127.0.0.1:" + stub.lbPort() + "/";
    }

    private static String text(LemonBasePackage message) {
        return new String(message.getBody(), StandardCharsets.UTF_8);
    }

    /**
     * Logs "name body" for each message; with reply set it answers like an app, keeping the header
     * and switching the type to RESPONSE_PACK.
     */
    private BaseEventHandler recorder(final String name, final boolean reply) {
        return new BaseEventHandler() {
            @Override
            public LemonBasePackage handleMessage(LemonBasePackage message) {
                events.add(name + " " + text(message));
                if (!reply) {
                    return null;
                }
                LemonBasePackage answer = new LemonBasePackage();
                answer.copyHeaderFrom(message);
                answer.setPackageType(EPackage.RESPONSE_PACK);
                answer.setBody(("got " + text(message)).getBytes(StandardCharsets.UTF_8));
                return answer;
            }
        };
    }

    /** Skips repeated "closed" notices: a closing connection may report more than one. */
    private void expect(String event) throws InterruptedException {
        // poll gives null after 10 seconds, which then fails the assertion.
        String next = events.poll(10, TimeUnit.SECONDS);
        // Skips "closed" only while another event is wanted, so expect("closed") still matches the
        // first one.
        while ("closed".equals(next) && !event.equals(next)) {
            next = events.poll(10, TimeUnit.SECONDS);
        }
        assertEquals(event, next);
    }

    private static void expectPrinted(String line) throws InterruptedException {
        // One 10-second deadline covers every poll; each poll waits only for the time left.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            String printed = stub.printed.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (line.equals(printed)) {
                return;
            }
        }
        throw new AssertionError("the stand-in never printed: " + line);
    }

    @Test
    public void startRefusesEmptyUrlOrAppId() {
        assertThrows(BaseLemonException.class, () -> LemonService.getInstance().start("", APP_ID, null));
        assertThrows(BaseLemonException.class, () -> LemonService.getInstance().start(url, "", null));
    }

    @Test
    public void loadBalancerGivesTheGatewayOnlyToTheAcceptedAppId() throws Exception {
        GatewayService gateway = LbUtil.getInstance().getService(url, APP_ID);
        assertEquals("127.0.0.1", gateway.getHost());
        assertEquals(stub.gatewayPort(), gateway.getPort());
        // GatewayStub answers {"result":403} for any other app id, which getService is expected to
        // turn into null.
        assertNull(LbUtil.getInstance().getService(url, "other-app"));
    }

    @Test
    public void connectsSendsAnswersPushesReconnectsAndStops() throws Exception {
        LemonService service = LemonService.getInstance();
        service.start(url, APP_ID, new BaseConnectionListener() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onClosed() {
                events.add("closed");
            }

            @Override
            public void onStopped() {
                events.add("stopped");
            }
        });
        expect("connected");

        LemonBasePackage request = new LemonBasePackage();
        request.setModuleId(2);
        request.setCommandId(5);
        request.setBody("ping".getBytes(StandardCharsets.UTF_8));
        // GatewayStub echoes a BIZ_DATA request back as RESPONSE_PACK with the same header and
        // body, so the answer is "ping".
        service.send(request, new BaseMessageSendListener(recorder("answer", false)) {});
        expect("answer ping");

        // Two threads send at once, and each answer must reach the handler of its own request.
        final AtomicInteger matched = new AtomicInteger();
        // Each thread's bodies join its name and counter, so all 2000 differ and a handler counts
        // only the answer carrying its own body.
        Runnable burst = () -> {
            for (int i = 0; i < 1000; i++) {
                final String body = Thread.currentThread().getName() + i;
                LemonBasePackage message = new LemonBasePackage();
                message.setBody(body.getBytes(StandardCharsets.UTF_8));
                service.send(message, new BaseMessageSendListener(new BaseEventHandler() {
                    @Override
                    public LemonBasePackage handleMessage(LemonBasePackage answer) {
                        if (body.equals(text(answer))) {
                            matched.incrementAndGet();
                        }
                        return null;
                    }
                }) {});
            }
        };
        Thread other = new Thread(burst);
        other.start();
        burst.run();
        other.join();
        for (int i = 0; i < 100 && matched.get() < 2000; i++) {
            Thread.sleep(100);
        }
        assertEquals(2000, matched.get());

        // The burst filled the stand-in's bounded printed queue, which would drop the next lines.
        stub.printed.clear();
        // Registered before binding, so the handler is in place when the push for module 1 command
        // 1 arrives.
        service.onNotify(1, 1, recorder("push", true));
        service.bindUserId("alice");
        // push returns false until the binding reaches the stub, so the test waits for its log
        // line.
        expectPrinted("bound user alice");
        assertTrue(stub.push("alice", 1, 1, "news"));
        expect("push news");
        // request=1 is the stub's first push id, kept in the reply's copied header; "got " is the
        // handler's prefix.
        expectPrinted("recv RESPONSE_PACK BIZ_DATA module=1 command=1 request=1 body=got news");

        // Closing the connection from the server must report "closed" and then "connected" again,
        // with no action by the test.
        stub.drop();
        expect("closed");
        expect("connected");

        service.stop();
        expect("stopped");
        // Four quiet seconds with no new "connected" show that stop also ends reconnecting.
        Thread.sleep(4000);
        assertTrue(events.toString(), !events.contains("connected"));
    }
}
