/*
 * Runs two loopback servers: an HTTP endpoint that, when the appId request header matches the one
 * given, answers a JSON list holding this object's own TCP gateway port, and otherwise a body with
 * result 403; and a TCP server that decodes LemonBasePackage frames. On TCP, a heartbeat is
 * answered with a heartbeat, RESPONSE_PACK and BIZ_MONITOR packages are ignored, a BIZ_SYS body is
 * taken as a user name and bound to its connection in users, and a BIZ_DATA request is sent back
 * with the same header and body as a RESPONSE_PACK. push looks up that binding and sends a request
 * numbered from pushId, while drop closes every connection in clients. Each log line is printed
 * and offered to the printed queue, and main drives push and drop from standard input.
 */
package tech.ixdevel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import tech.ixdevel.net.codec.EBiz;
import tech.ixdevel.net.codec.EDecodeCode;
import tech.ixdevel.net.codec.EPackage;
import tech.ixdevel.net.pdu.LemonBasePackage;
import tech.ixdevel.net.pdu.LemonHeartbeatPackage;

/**
 * Stand-in for the push gateway and its load balancer, which this project does not have. It
 * listens on 127.0.0.1 only, accepts one appId, and decodes and encodes with LemonBasePackage.
 * Standard input takes "push USER MODULE COMMAND TEXT" and "drop"; every line it prints is also
 * kept in printed, for tests.
 */
public class GatewayStub {
    public final BlockingQueue<String> printed = new LinkedBlockingQueue<>(1000);

    private final String appId;
    private final ChannelGroup clients = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private final Map<String, Channel> users = new ConcurrentHashMap<>();
    private final AtomicLong pushId = new AtomicLong();
    private final Channel gateway;
    private final HttpServer lb;

    /** A port of 0 takes a free one. */
    public GatewayStub(int lbPort, int gatewayPort, String appId) throws Exception {
        this.appId = appId;
        gateway = new ServerBootstrap().group(new NioEventLoopGroup()).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        clients.add(ch);
                        print("client connected: " + ch.remoteAddress());
                        ch.pipeline().addLast(new ByteToMessageDecoder() {
                            @Override
                            protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
                                LemonBasePackage pack = new LemonBasePackage();
                                if (pack.decode(in) == EDecodeCode.DECODE_RETCODE_SUCCESS) {
                                    out.add(pack);
                                }
                            }
                        }, new SimpleChannelInboundHandler<LemonBasePackage>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, LemonBasePackage pack) {
                                onPackage(ctx.channel(), pack);
                            }
                        });
                    }
                }).bind("127.0.0.1", gatewayPort).sync().channel();
        lb = HttpServer.create(new InetSocketAddress("127.0.0.1", lbPort), 0);
        lb.createContext("/", this::answerLb);
        lb.start();
    }

    public int lbPort() {
        return lb.getAddress().getPort();
    }

    public int gatewayPort() {
        return ((InetSocketAddress) gateway.localAddress()).getPort();
    }

    private void answerLb(HttpExchange exchange) throws IOException {
        String asked = exchange.getRequestHeaders().getFirst("appId");
        String json = appId.equals(asked)
                ? "{\"result\":200,\"gateways\":[{\"host\":\"127.0.0.1\",\"port\":" + gatewayPort() + "}]}"
                : "{\"result\":403}";
        print("lb: appId " + asked + " -> " + json);
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void onPackage(Channel ch, LemonBasePackage pack) {
        print("recv " + describe(pack));
        if (pack.isHeartbeat()) {
            send(ch, new LemonHeartbeatPackage());
        } else if (pack.getPackageType() == EPackage.RESPONSE_PACK || pack.getBizType() == EBiz.BIZ_MONITOR) {
            return;
        } else if (pack.getBizType() == EBiz.BIZ_SYS) {
            String user = text(pack);
            users.put(user, ch);
            print("bound user " + user);
        } else if (pack.getBizType() == EBiz.BIZ_DATA) {
            LemonBasePackage answer = new LemonBasePackage();
            answer.copyHeaderFrom(pack);
            answer.setPackageType(EPackage.RESPONSE_PACK);
            answer.setBody(pack.getBody());
            send(ch, answer);
        }
    }

    /** Sends a BIZ_DATA REQUEST_PACK to the connection bound to user; false when there is none. */
    public boolean push(String user, int moduleId, int commandId, String text) {
        Channel ch = users.get(user);
        if (ch == null || !ch.isActive()) {
            print("no connection bound to user " + user);
            return false;
        }
        LemonBasePackage pack = new LemonBasePackage();
        pack.setModuleId(moduleId);
        pack.setCommandId(commandId);
        pack.getHeader().setRequestId(pushId.incrementAndGet());
        pack.setBody(text.getBytes(StandardCharsets.UTF_8));
        send(ch, pack);
        return true;
    }

    /** Closes every client connection. */
    public void drop() {
        print("drop " + clients.size() + " connection(s)");
        clients.close().awaitUninterruptibly();
    }

    private void send(Channel ch, LemonBasePackage pack) {
        ByteBuf buffer = ch.alloc().buffer();
        pack.encode(buffer);
        ch.writeAndFlush(buffer);
        print("sent " + describe(pack));
    }

    private static String text(LemonBasePackage pack) {
        return pack.getBody() == null ? "" : new String(pack.getBody(), StandardCharsets.UTF_8);
    }

    private static String describe(LemonBasePackage pack) {
        return pack.getPackageType() + " " + pack.getBizType() + " module=" + pack.getModuleId()
                + " command=" + pack.getCommandId() + " request=" + pack.getHeader().getRequestId()
                + " body=" + text(pack);
    }

    private void print(String line) {
        System.out.println("[stand-in] " + line);
        printed.offer(line);
    }

    /** Arguments: LB_PORT GATEWAY_PORT APP_ID. Serves until killed, also after standard input ends. */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.out.println("usage: GatewayStub LB_PORT GATEWAY_PORT APP_ID");
            return;
        }
        GatewayStub stub = new GatewayStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]);
        stub.print("load balancer http://127.0.0.1:" + stub.lbPort() + "/ gateway 127.0.0.1:"
                + stub.gatewayPort() + " appId " + args[2]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split(" ", 5);
            try {
                if (words.length == 5 && words[0].equals("push")) {
                    stub.push(words[1], Integer.parseInt(words[2]), Integer.parseInt(words[3]), words[4]);
                } else if (words[0].equals("drop")) {
                    stub.drop();
                } else if (!words[0].isEmpty()) {
                    System.out.println("commands: push USER MODULE COMMAND TEXT | drop");
                }
            } catch (NumberFormatException e) {
                System.out.println("MODULE and COMMAND are numbers");
            }
        }
        stub.gateway.closeFuture().sync();
    }
}
