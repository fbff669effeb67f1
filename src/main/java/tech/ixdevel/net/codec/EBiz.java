package tech.ixdevel.net.codec;

/**
 * The business a package belongs to, written as one byte in the header. A byte that matches none
 * reads as BIZ_ILLEGAL.
 */
public enum EBiz {
    BIZ_ILLEGAL(0),
    /**系统消息，如绑定用户**/
    BIZ_SYS(1),
    /**业务数据**/
    BIZ_DATA(2),
    /**监控**/
    BIZ_MONITOR(3);

    private final int value;

    EBiz(int value){
        this.value = value;
    }

    public int getValue(){
        return value;
    }

    public static EBiz fromValue(int value){
        for (EBiz biz : values()){
            if (biz.value == value){
                return biz;
            }
        }
        return BIZ_ILLEGAL;
    }
}
