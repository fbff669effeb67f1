/*
 * Feeds raw bytes to BaseLemonProtocolHandler in a Netty EmbeddedChannel and checks framing and
 * dispatch. A push for APP_ID, module 3, command 4 must reach the handler registered in
 * LemonEventManager, and that handler's reply must be written outbound. A heartbeat must reach the
 * context listener's onHeartbeat. The input opens with a junk byte and arrives in two pieces, so
 * the handler has to skip to the magic and wait for whole packages.
 */
package tech.ixdevel.sdk.client.net;

import static org.junit.Assert.assertEquals;

import io.netty.buffer.AbstractByteBufAllocator;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import tech.ixdevel.net.codec.EBiz;
import tech.ixdevel.net.codec.EDecodeCode;
import tech.ixdevel.net.codec.EPackage;
import tech.ixdevel.net.pdu.LemonBasePackage;
import tech.ixdevel.net.pdu.LemonHeartbeatPackage;
import tech.ixdevel.sdk.client.event.BaseEventHandler;
import tech.ixdevel.sdk.client.event.LemonEventManager;

public class BaseLemonProtocolHandlerTest {
    private static final String APP_ID = "handler-app";
    private final List<String> seen = new ArrayList<>();

    @Test
    public void pushGoesToModuleHandlerAndItsReplyIsWrittenBack() {
        // The push below sets no biz type and so relies on the BIZ_DATA default to match this
        // registration.
        LemonEventManager.getInstance().registHandler(EBiz.BIZ_DATA, APP_ID, 3, 4, new BaseEventHandler() {
            @Override
            public LemonBasePackage handleMessage(LemonBasePackage message) {
                seen.add("push " + new String(message.getBody(), StandardCharsets.UTF_8));
                LemonBasePackage reply = new LemonBasePackage();
                reply.copyHeaderFrom(message);
                reply.setPackageType(EPackage.RESPONSE_PACK);
                reply.setBody("ok".getBytes(StandardCharsets.UTF_8));
                return reply;
            }
        });
        EmbeddedChannel channel = new EmbeddedChannel(new BaseLemonProtocolHandler(APP_ID, new BaseContextListener() {
            @Override
            public void onHeartbeat() {
                seen.add("heartbeat");
            }
        }));
        // Buffers from this channel hold at most 64 bytes, so bytes kept after decoding overflow.
        channel.config().setAllocator(new AbstractByteBufAllocator() {
            @Override
            protected ByteBuf newHeapBuffer(int initialCapacity, int maxCapacity) {
                return Unpooled.buffer(initialCapacity, 64);
            }

            @Override
            protected ByteBuf newDirectBuffer(int initialCapacity, int maxCapacity) {
                return newHeapBuffer(initialCapacity, maxCapacity);
            }

            @Override
            public boolean isDirectBufferPooled() {
                return false;
            }
        });
        LemonBasePackage push = new LemonBasePackage();
        push.setModuleId(3);
        push.setCommandId(4);
        push.getHeader().setRequestId(8);
        push.setBody("news".getBytes(StandardCharsets.UTF_8));
        ByteBuf in = Unpooled.buffer();
        // 0x55 is not 0x4C, the first magic byte, so decoding must skip it before finding the
        // push.
        in.writeByte(0x55);
        push.encode(in);
        new LemonHeartbeatPackage().encode(in);

        // These 10 bytes are the junk byte and part of a header; readRetainedSlice adds a
        // reference so in stays usable after the channel releases the slice.
        channel.writeInbound(in.readRetainedSlice(10));
        assertEquals(0, seen.size());
        channel.writeInbound(in);
        // A count of 0 shows the handler released the input it was given.
        assertEquals(0, in.refCnt());

        assertEquals("[push news, heartbeat]", seen.toString());
        LemonBasePackage reply = new LemonBasePackage();
        assertEquals(EDecodeCode.DECODE_RETCODE_SUCCESS, reply.decode((ByteBuf) channel.readOutbound()));
        assertEquals(EPackage.RESPONSE_PACK, reply.getPackageType());
        assertEquals(8, reply.getHeader().getRequestId());
        assertEquals("ok", new String(reply.getBody(), StandardCharsets.UTF_8));

        // Ten heartbeats of 20 bytes each total more than the 64-byte cap, so this fails if
        // decoded bytes are kept; the 2 earlier events plus these 10 make 12.
        for (int i = 0; i < 10; i++) {
            ByteBuf heartbeat = Unpooled.buffer();
            new LemonHeartbeatPackage().encode(heartbeat);
            channel.writeInbound(heartbeat);
        }
        assertEquals(12, seen.size());
    }
}
