package tech.ixdevel.sdk.client.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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

    private EmbeddedChannel channel() {
        return new EmbeddedChannel(new BaseLemonProtocolHandler(APP_ID, new BaseContextListener() {
            @Override
            public void onHeartbeat() {
                seen.add("heartbeat");
            }
        }));
    }

    private BaseEventHandler recorder(final String name, final String answer) {
        return new BaseEventHandler() {
            @Override
            public LemonBasePackage handleMessage(LemonBasePackage message) {
                seen.add(name + " " + new String(message.getBody(), StandardCharsets.UTF_8));
                if (answer == null) {
                    return null;
                }
                LemonBasePackage reply = new LemonBasePackage();
                reply.copyHeaderFrom(message);
                reply.setPackageType(EPackage.RESPONSE_PACK);
                reply.setBody(answer.getBytes(StandardCharsets.UTF_8));
                return reply;
            }
        };
    }

    private static LemonBasePackage data(EPackage type, long requestId, String body) {
        LemonBasePackage pack = new LemonBasePackage();
        pack.setPackageType(type);
        pack.setModuleId(3);
        pack.setCommandId(4);
        pack.getHeader().setRequestId(requestId);
        pack.setBody(body.getBytes(StandardCharsets.UTF_8));
        return pack;
    }

    @Test
    public void pushGoesToModuleHandlerAndItsReplyIsWrittenBack() {
        LemonEventManager.getInstance().registHandler(EBiz.BIZ_DATA, APP_ID, 3, 4, recorder("push", "ok"));
        EmbeddedChannel channel = channel();
        ByteBuf in = Unpooled.buffer();
        in.writeByte(0x55);
        data(EPackage.REQUEST_PACK, 8, "news").encode(in);
        new LemonHeartbeatPackage().encode(in);
        channel.writeInbound(in.readRetainedSlice(10));
        assertEquals(0, seen.size());
        channel.writeInbound(in);

        assertEquals("[push news, heartbeat]", seen.toString());
        LemonBasePackage reply = new LemonBasePackage();
        assertEquals(EDecodeCode.DECODE_RETCODE_SUCCESS, reply.decode((ByteBuf) channel.readOutbound()));
        assertEquals(EPackage.RESPONSE_PACK, reply.getPackageType());
        assertEquals(8, reply.getHeader().getRequestId());
        assertEquals("ok", new String(reply.getBody(), StandardCharsets.UTF_8));
    }

    @Test
    public void answerGoesByRequestIdOnce() {
        LemonEventManager.getInstance().registHandler(EBiz.BIZ_DATA, APP_ID, 3, 4, recorder("push", null));
        LemonEventManager.getInstance().registHandler(EBiz.BIZ_DATA, APP_ID, 21L, recorder("answer", null));
        EmbeddedChannel channel = channel();
        ByteBuf in = Unpooled.buffer();
        data(EPackage.RESPONSE_PACK, 21, "one").encode(in);
        data(EPackage.RESPONSE_PACK, 21, "two").encode(in);
        channel.writeInbound(in);

        assertEquals("[answer one]", seen.toString());
        assertNull(channel.readOutbound());
    }
}
