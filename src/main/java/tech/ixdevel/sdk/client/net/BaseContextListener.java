/*
 * Default callbacks for channel activation, errors and heartbeats that print to standard output;
 * subclasses override them and can call super to keep this logging.
 */
package tech.ixdevel.sdk.client.net;

import io.netty.channel.ChannelHandlerContext;

public abstract class BaseContextListener{

	
	public void onActive(ChannelHandlerContext context) {
		System.out.println("context is activitied. id: " + context.channel().id());
	}
	
	public void onException(Throwable cause) {
		// 连接关闭时 cause 为 null
		if (cause == null) {
			return;
		}
		System.out.println("cause: " + cause.getLocalizedMessage());
		cause.printStackTrace();
	}
	
	public void onHeartbeat() {
		System.out.println("received heartbeat!");
	}
}
