/*
 * Exercises the LemonEventManager singleton's handler table without a network: registration rules,
 * one-time lookup by request id, and expiry through check.
 */
package tech.ixdevel.sdk.client.event;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import tech.ixdevel.net.codec.EBiz;
import tech.ixdevel.net.pdu.LemonBasePackage;

public class LemonEventManagerTest {
    /**
     * The manager is shared across tests, so each test uses its own request id, 11 or 12.
     */
    private final LemonEventManager manager = LemonEventManager.getInstance();
    private boolean timedOut = false;
    private final BaseEventHandler handler = new BaseEventHandler() {
        @Override
        public LemonBasePackage handleMessage(LemonBasePackage message) {
            return null;
        }

        @Override
        public void onTimeout() {
            timedOut = true;
        }
    };

    @Test
    public void dataNeedsAppIdAndResponseHandlerIsReturnedOnce() {
        // An empty or null app id is refused for BIZ_DATA, in both the module/command form and the
        // request-id form.
        assertFalse(manager.registHandler(EBiz.BIZ_DATA, "", 1, 1, handler));
        assertFalse(manager.registHandler(EBiz.BIZ_DATA, null, 11L, handler));

        assertTrue(manager.registHandler(EBiz.BIZ_DATA, "events", 11L, handler));
        assertSame(handler, manager.getHandler(EBiz.BIZ_DATA, "events", 11L));
        assertNull(manager.getHandler(EBiz.BIZ_DATA, "events", 11L));
    }

    @Test
    public void checkTimesOutOnlyHandlersOlderThanTheInterval() throws Exception {
        manager.registHandler(EBiz.BIZ_DATA, "events", 12L, handler);
        manager.check(30);
        assertFalse(timedOut);

        // The sleep makes the entry more than a second old before check(0) expires it.
        Thread.sleep(1100);
        manager.check(0);
        assertTrue(timedOut);
        // Expiry also removes the entry; it does not only call onTimeout.
        assertNull(manager.getHandler(EBiz.BIZ_DATA, "events", 12L));
    }
}
