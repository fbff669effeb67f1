/*
 * Opens one TCP connection to a gateway with Netty and lets callers send encoded packages over it.
 * connect installs a BaseLemonProtocolHandler whose listener stores the active context in ctx. It
 * then blocks the calling thread until the channel closes, so send and disconnect run on other
 * threads. onClose clears ctx and notifies the caller's listener with a null cause. It is reached
 * from disconnect, from errors and from connect's finally block.
 */
package tech.ixdevel.sdk.client.net;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import tech.ixdevel.net.pdu.LemonBasePackage;
import tech.ixdevel.sdk.client.exception.BaseLemonException;
import tech.ixdevel.sdk.client.util.lb.GatewayService;

public class TcpClient {
	/**
	 * Written by onActive on the event loop thread and read by send from caller threads, hence
	 * volatile; null means not connected.
	 */
	private volatile ChannelHandlerContext ctx = null;
	private GatewayService gatewayService = null;
	private BaseContextListener contextListener = null;

	/**
	 * Stores the service before the null check, then connects to its host and port under the same
	 * checks as the host-based overload.
	 */
	public void connect(GatewayService gatewayService, String appId, BaseContextListener contextListener) throws Exception {
		this.gatewayService = gatewayService;
		if (gatewayService == null) {
			throw new BaseLemonException("gatewayservice is null");
		}
		connect(gatewayService.getHost(), gatewayService.getPort(), appId, contextListener);
	}

	public void connect(String host, int port, String appId, BaseContextListener contextListener)
			throws BaseLemonException {
		if (host == null || host.isEmpty()) {
			throw new BaseLemonException("wrong host");
		}
		if (appId == null || appId.isEmpty()) {
			throw new BaseLemonException("wrong appId");
		}
		this.contextListener = contextListener;
		// 建立客户端，连接服务器
		EventLoopGroup group = new NioEventLoopGroup();
		// BootStrap 负责建立客户端，Bootstrap类可以连接远程主机和端口，一般应用程序使用这个
		Bootstrap bootstrap = new Bootstrap();

		bootstrap.group(group);
		bootstrap.channel(NioSocketChannel.class);
		bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
		bootstrap.handler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) throws Exception {
				ch.pipeline().addLast(new BaseLemonProtocolHandler(appId, new BaseContextListener() {
					@Override
					public void onActive(ChannelHandlerContext context) {
						super.onActive(context);
						ctx = context;
						if (contextListener != null) {
							contextListener.onActive(ctx);
						}
					}

					@Override
					public void onException(Throwable cause) {
						// On an error, the stored context is closed and cleared, so the caller's
						// listener gets first the null close notice from onClose and then the
						// cause itself.
						super.onException(cause);
						// 出了异常就断开吧
						onClose();
						if (contextListener != null) {
							contextListener.onException(cause);
						}
					}
				}));
			}
		});
		try {
			// 异步连接服务器
			ChannelFuture future = bootstrap.connect(host, port);
			future.addListener(new ChannelFutureListener() {
	
				@Override
				public void operationComplete(ChannelFuture future) throws Exception {
					if (!future.isSuccess()) {
						future.cause().printStackTrace();
					}
				}
			});
			// 监听关闭
			future.channel().closeFuture().sync();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		} finally {
			group.shutdownGracefully();
			// Runs on every exit, including interruption, so the caller gets the null close notice
			// if the context is not closed yet.
			onClose();
		}
	}

	public void disconnect() {
		onClose();
	}

	public boolean send(LemonBasePackage message) {
		if (ctx == null) {
			return false;
		}
		if (message == null) {
			return false;
		}
		// The buffer is released here if encoding fails; on success writeAndFlush takes it over.
		ByteBuf buffer = ctx.alloc().buffer();
		if (!message.encode(buffer)) {
			buffer.release();
			return false;
		}
		ctx.writeAndFlush(buffer);
		System.out.println("send message: " + message);
		return true;
	}

	private void onClose() {
		// ctx is cleared, so a closed context is closed and reported once and send then fails.
		ChannelHandlerContext context = ctx;
		ctx = null;
		if (context == null) {
			return;
		}
		context.close();
		if (contextListener != null) {
			contextListener.onException(null);
		}
	}
}
