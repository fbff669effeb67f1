/*
 * Checks LemonBasePackage encoding and decoding over Netty buffers. A package arriving in two
 * pieces must first be reported incomplete with the reader index untouched, then decode whole. An
 * unknown package type must be rejected with its header consumed.
 */
package tech.ixdevel.net.pdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.Test;

import tech.ixdevel.net.codec.EBiz;
import tech.ixdevel.net.codec.EDecodeCode;
import tech.ixdevel.net.codec.EPackage;

public class LemonBasePackageTest {
    private static ByteBuf encoded(LemonBasePackage pack) {
        ByteBuf buffer = Unpooled.buffer();
        pack.encode(buffer);
        return buffer;
    }

    @Test
    public void packageSplitOverTwoReadsDecodesWhole() {
        LemonBasePackage sent = new LemonBasePackage();
        sent.setBizType(EBiz.BIZ_MONITOR);
        sent.setPackageType(EPackage.RESPONSE_PACK);
        sent.setModuleId(7);
        // 65535 is the largest unsigned 16-bit id, so it must not read back as -1.
        sent.setCommandId(65535);
        sent.getHeader().setRequestId(1L << 40);
        sent.setBody(new byte[] {1, 2, 3, 4, 5});
        ByteBuf bytes = encoded(sent);

        ByteBuf in = Unpooled.buffer();
        // Copies all but the last 2 of the 25 bytes: the 20-byte header is whole but the 5-byte
        // body is not.
        in.writeBytes(bytes, bytes.readableBytes() - 2);
        LemonBasePackage received = new LemonBasePackage();
        assertEquals(EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN, received.decode(in));
        assertEquals(0, in.readerIndex());

        // The earlier writeBytes advanced the reader index of bytes, so this appends only the
        // missing 2 bytes.
        in.writeBytes(bytes);
        assertEquals(EDecodeCode.DECODE_RETCODE_SUCCESS, received.decode(in));
        assertEquals(0, in.readableBytes());
        assertEquals(EBiz.BIZ_MONITOR, received.getBizType());
        assertEquals(EPackage.RESPONSE_PACK, received.getPackageType());
        assertEquals(7, received.getModuleId());
        assertEquals(65535, received.getCommandId());
        assertEquals(1L << 40, received.getHeader().getRequestId());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, received.getBody());
    }

    @Test
    public void unknownPackageTypeIsIllegalAndConsumed() {
        ByteBuf badType = encoded(new LemonHeartbeatPackage());
        // Index 3 is the package type, after 2 magic bytes and the biz byte; 9 matches no
        // EPackage.
        badType.setByte(3, 9);
        assertEquals(EDecodeCode.DECODE_RETCODE_ILLEGAL, new LemonBasePackage().decode(badType));
        assertEquals(0, badType.readableBytes());
    }
}
