/*
 * Models one protocol packet as a LemonHeader plus an optional raw byte body. Every setter creates
 * the header on first use, so a package built field by field has one by the time it is encoded,
 * while the getters return defaults when there is none yet. setBody keeps the header's body length
 * equal to the array length. decode builds a fresh header from the buffer and then reads exactly
 * the declared number of body bytes, and encode writes the header followed by the body.
 */
package tech.ixdevel.net.pdu;

import io.netty.buffer.ByteBuf;

import tech.ixdevel.net.codec.EBiz;
import tech.ixdevel.net.codec.EDecodeCode;
import tech.ixdevel.net.codec.EPackage;
import tech.ixdevel.net.codec.LemonHeader;

public class LemonBasePackage {

    /**
     * Returns null until a setter, setBody, copyHeaderFrom or decode has created the header.
     */
    public LemonHeader getHeader(){
        return header;
    }

    /**包头**/
    private LemonHeader header  = null;

    /**包体**/
    private byte[] body = null;

    public boolean isHeartbeat(){
        if (header == null){
            return false;
        }
        return header.isHeartbeat();
    }

    public EBiz getBizType(){
        if (header == null){
            return EBiz.BIZ_ILLEGAL;
        }
        return header.getBizType();
    }

    public void setBizType(EBiz bizType){
        if (header == null){
            header =new LemonHeader();
        }
        header.setBizType(bizType);
    }

    public EPackage getPackageType(){
        if (header == null){
            return EPackage.HEARTBEAT_PACK;
        }
        return header.getPackageType();
    }

    public void setPackageType(EPackage packageType){
        if (header == null){
            header =new LemonHeader();
        }
        header.setPackageType(packageType);
    }

    public int getModuleId(){
        if (header == null){
            return 0;
        }
        return header.getModuleId();
    }

    public void setModuleId(int moduleId){
        if (header == null){
            header =new LemonHeader();
        }
        header.setModuleId(moduleId);
    }

    public int getCommandId(){
        if (header == null){
            return 0;
        }
        return header.getCommandId();
    }

    public void setCommandId(int commandId){
        if (header == null){
            header =new LemonHeader();
        }
        header.setCommandId(commandId);
    }

    public int getBodyLength(){
        if (body != null){
            return body.length;
        }
        return 0;
    }

    public byte[] getBody(){
        return body;
    }

    /**
     * A null body is stored as null and recorded as length 0, so the header's length always
     * matches what encode will write after it.
     */
    public void setBody(byte[] body){
        int bodyLength = 0;
        if (body == null){
            this.body = null;
        }else{
            this.body = body;
            bodyLength = this.body.length;
        }

        if (header == null){
            header =new LemonHeader();
        }
        header.setBodyLength(bodyLength);
    }

    public void copyHeaderFrom(LemonBasePackage pack){
        if (pack == null){
            return;
        }

        // An existing header object is reused, and its fields are overwritten from the other
        // package's header.
        if (header == null){
            header = new LemonHeader();
        }
        header.copyFrom(pack.header);
    }

    public EDecodeCode decode(ByteBuf buffer){
        if (buffer == null){
            return EDecodeCode.DECODE_RETCODE_ILLEGAL;
        }

        // A fresh header for each decode keeps fields from an earlier decode from carrying over
        // into this one.
        header = new LemonHeader();
        EDecodeCode code = header.decode(buffer);
        if (code == EDecodeCode.DECODE_RETCODE_SUCCESS){
            long declaredLength = header.getBodyLength();
            // Rejects a length that is negative or larger than the bytes left. For example, a
            // declared 100 with 60 readable returns ILLEGAL before any allocation. Because
            // readableBytes is an int, passing this check also keeps the cast below in int range.
            if (declaredLength < 0 || declaredLength > buffer.readableBytes()){
                return EDecodeCode.DECODE_RETCODE_ILLEGAL;
            }
            int bodyLength = (int)declaredLength;
            body = new byte[bodyLength];
            buffer.readBytes(body, 0, bodyLength);
        }

        // Any other header result is returned unchanged with no body read, and the body field
        // keeps its previous value.
        return code;
    }

    public boolean encode(ByteBuf buffer){
        if (buffer == null){
            return false;
        }

        // Only a package that has never had a setter, setBody or decode call has no header and
        // fails here.
        if (header == null){
            return false;
        }

        if (!header.encode(buffer)){
            return false;
        }

        // With a null body, only the header goes out.
        if (body != null){
            buffer.writeBytes(body);
        }

        return true;
    }
}
