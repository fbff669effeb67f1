package tech.ixdevel.net.codec;

/**
 * The package type, written as one byte in the header. A byte that matches none cannot be decoded,
 * so fromValue returns null for it.
 */
public enum EPackage {
    HEARTBEAT_PACK(0),
    REQUEST_PACK(1),
    /**回复包，按requestId查找处理器**/
    RESPONSE_PACK(2);

    private final int value;

    EPackage(int value){
        this.value = value;
    }

    public int getValue(){
        return value;
    }

    public static EPackage fromValue(int value){
        for (EPackage pack : values()){
            if (pack.value == value){
                return pack;
            }
        }
        return null;
    }
}
