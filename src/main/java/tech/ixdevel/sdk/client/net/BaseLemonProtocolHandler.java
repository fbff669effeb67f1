/*
 * Decodes inbound bytes into packages, routes each one to a handler from LemonEventManager and
 * writes back any response the handler returns. Received chunks are appended to one accumulating
 * buffer, so a package split across reads is decoded once its remaining bytes arrive. Heartbeats
 * go to the listener. Reply packages (useRequest) are matched by request id, and other packages by
 * module and command id. Activation and exceptions are forwarded to the listener, and the buffer
 * is released when the handler is removed.
 */
package tech.ixdevel.sdk.client.net;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import tech.ixdevel.net.codec.EBiz;
import tech.ixdevel.net.codec.EDecodeCode;
import tech.ixdevel.net.pdu.LemonBasePackage;
import tech.ixdevel.sdk.client.event.BaseEventHandler;
import tech.ixdevel.sdk.client.event.LemonEventManager;

/**
 *         协议读取类，每收到一个消息就解码，按biz类型以及requestId或模块号、命令号查找处理器
 *         如果处理后有数据，则回发消息，否则不回发
 * 
 */
@ChannelHandler.Sharable
public class BaseLemonProtocolHandler extends ChannelInboundHandlerAdapter {

	private BaseContextListener listner;
	private String appId;
	/**
	 * Accumulated undecoded bytes, created on the first read with the size of that first chunk and
	 * grown by writeBytes as needed.
	 */
	private ByteBuf buffer;

	public BaseLemonProtocolHandler(String appId, BaseContextListener baseContextListener) {
		this.appId = appId;
		this.listner = baseContextListener;
	}
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		if (listner != null) {
			listner.onActive(ctx);
		}
	}

	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		ByteBuf recvBuffer = (ByteBuf) msg;
		if (buffer == null) {
			buffer = ctx.alloc().buffer(recvBuffer.readableBytes());
		}
		buffer.writeBytes(recvBuffer);
		// The incoming message is released once copied, since this handler consumes it and passes
		// nothing further down the pipeline.
		recvBuffer.release();
		// Loops while at least two bytes remain; with one byte or none, no decode is tried and the
		// bytes wait for the next read.
		while (buffer.readableBytes() > 1) {
			LemonBasePackage request = new LemonBasePackage();
			EDecodeCode code = request.decode(buffer);
			if (code == EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN) {// 数据不足，等待后续数据
				break;
			}
			if (code != EDecodeCode.DECODE_RETCODE_SUCCESS) {
				// 解码失败不用处理了
				continue;
			}
			if (request.isHeartbeat()) {
				// 收到心跳
				if (listner != null) {
					listner.onHeartbeat();
				}
				continue;
			}
			EBiz bizType = request.getBizType();
			if (bizType == EBiz.BIZ_ILLEGAL) {// 非法的bizid，不处理
				continue;
			}
			BaseEventHandler handler = null;
			if (request.getHeader().useRequest()) {// 回复包只通过requestid查找
				long requestId = request.getHeader().getRequestId();
				handler = LemonEventManager.getInstance().getHandler(bizType, appId, requestId);
			} else {
				int moduleId = request.getModuleId();
				int commandId = request.getCommandId();
				handler = LemonEventManager.getInstance().getHandler(bizType, appId, moduleId, commandId);
			}
			if (handler == null) {// 不存在处理的handler
				continue;
			}
			LemonBasePackage response = handler.handleMessage(request);
			if (response != null) {
				// 回包
				ByteBuf sendBuf=ctx.alloc().buffer(64);
				if (!response.encode(sendBuf)) {
					sendBuf.release();
					continue;
				}
				// 回包
				ctx.writeAndFlush(sendBuf);
			}
		}
		// Drops the bytes already decoded, so the buffer holds only an unfinished package.
		buffer.discardReadBytes();
	}

	@Override
	public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
		// Frees the collected bytes when the channel closes.
		if (buffer != null) {
			buffer.release();
			buffer = null;
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// Any pipeline error closes the channel first, and the listener then receives the cause.
		ctx.close();
		if (listner != null) {
			listner.onException(cause);
		}
	}

}
