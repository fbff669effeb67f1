package tech.ixdevel.net.pdu;

import tech.ixdevel.net.codec.EPackage;

/**
 * A heartbeat: a HEARTBEAT_PACK header and no body.
 */
public class LemonHeartbeatPackage extends LemonBasePackage {
    public LemonHeartbeatPackage(){
        setPackageType(EPackage.HEARTBEAT_PACK);
    }
}
