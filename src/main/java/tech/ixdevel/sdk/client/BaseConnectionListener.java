/*
 * Default connection callbacks that only print to standard output; subclasses override what they
 * need.
 */
package tech.ixdevel.sdk.client;

public abstract class BaseConnectionListener {
    public void onConnected(){
        System.out.println("connected!");
    }
    public void onClosed(){
        System.out.println("connection closed!");
    }

    public void onStopped(){
        System.out.println("service stopped!");
    }

}
