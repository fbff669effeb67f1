/*
 * Callback for a response or notification: handleMessage receives the package and may return one,
 * and onTimeout runs when a response does not arrive in time.
 */
package tech.ixdevel.sdk.client.event;

import tech.ixdevel.net.pdu.LemonBasePackage;

public abstract class BaseEventHandler {
    public abstract LemonBasePackage handleMessage(LemonBasePackage message) throws Exception;

    public void onTimeout(){
        System.out.println("response timeout");
    }
}
