package tech.ixdevel.net.codec;

import io.netty.buffer.ByteBuf;

/**
 * The fixed-size package header, big-endian: magic (2 bytes), biz type (1), package type (1),
 * module id (2), command id (2), request id (8), body length (4). The body follows it. A new
 * header is a BIZ_DATA REQUEST_PACK.
 */
public class LemonHeader {
    public static final int MAGIC = 0x4C4D;
    public static final int HEADER_LENGTH = 20;

    private EBiz bizType = EBiz.BIZ_DATA;
    private EPackage packageType = EPackage.REQUEST_PACK;
    private int moduleId = 0;
    private int commandId = 0;
    private long requestId = 0;
    private int bodyLength = 0;

    public EBiz getBizType() {
        return bizType;
    }

    public void setBizType(EBiz bizType) {
        this.bizType = bizType;
    }

    public EPackage getPackageType() {
        return packageType;
    }

    public void setPackageType(EPackage packageType) {
        this.packageType = packageType;
    }

    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public int getCommandId() {
        return commandId;
    }

    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public int getBodyLength() {
        return bodyLength;
    }

    public void setBodyLength(int bodyLength) {
        this.bodyLength = bodyLength;
    }

    public boolean isHeartbeat(){
        return packageType == EPackage.HEARTBEAT_PACK;
    }

    /**
     * True for an answer to a request this client sent: it is found by request id, everything
     * else by module and command.
     */
    public boolean useRequest(){
        return packageType == EPackage.RESPONSE_PACK;
    }

    /**
     * Copies every field but the body length, which belongs to the package's own body.
     */
    public void copyFrom(LemonHeader header){
        if (header == null){
            return;
        }
        bizType = header.bizType;
        packageType = header.packageType;
        moduleId = header.moduleId;
        commandId = header.commandId;
        requestId = header.requestId;
    }

    public boolean encode(ByteBuf buffer){
        if (buffer == null || bizType == null || packageType == null){
            return false;
        }
        buffer.writeShort(MAGIC);
        buffer.writeByte(bizType.getValue());
        buffer.writeByte(packageType.getValue());
        buffer.writeShort(moduleId);
        buffer.writeShort(commandId);
        buffer.writeLong(requestId);
        buffer.writeInt(bodyLength);
        return true;
    }

    /**
     * Leaves the reader index where it was and answers NOT_ENOUGH_LEN until the header and the
     * declared body are readable. A wrong magic skips one byte, an unknown package type the header.
     */
    public EDecodeCode decode(ByteBuf buffer){
        if (buffer.readableBytes() < HEADER_LENGTH){
            return EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN;
        }
        int start = buffer.readerIndex();
        if (buffer.readUnsignedShort() != MAGIC){
            buffer.readerIndex(start + 1);
            return EDecodeCode.DECODE_RETCODE_ILLEGAL;
        }
        bizType = EBiz.fromValue(buffer.readUnsignedByte());
        packageType = EPackage.fromValue(buffer.readUnsignedByte());
        moduleId = buffer.readUnsignedShort();
        commandId = buffer.readUnsignedShort();
        requestId = buffer.readLong();
        bodyLength = buffer.readInt();
        if (packageType == null){
            return EDecodeCode.DECODE_RETCODE_ILLEGAL;
        }
        if (buffer.readableBytes() < bodyLength){
            buffer.readerIndex(start);
            return EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN;
        }
        return EDecodeCode.DECODE_RETCODE_SUCCESS;
    }
}
