/*
 * Starts the singleton LemonService and does all protocol work inside the connection listener's
 * onConnected callback, so binding, handler registration and the request are repeated whenever the
 * listener reports a new connection. A push is answered by the package its handler returns. The
 * answer to the request reaches a second handler wrapped in a BaseMessageSendListener. The main
 * thread only waits on standard input, then stops the service and the process.
 */
package tech.ixdevel.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import tech.ixdevel.net.codec.EPackage;
import tech.ixdevel.net.pdu.LemonBasePackage;
import tech.ixdevel.sdk.client.BaseConnectionListener;
import tech.ixdevel.sdk.client.BaseMessageSendListener;
import tech.ixdevel.sdk.client.LemonService;
import tech.ixdevel.sdk.client.event.BaseEventHandler;
import tech.ixdevel.sdk.client.exception.BaseLemonException;

/**
 * An app using the library. Arguments: URL APP_ID USER_ID. On every connect it binds the user,
 * answers pushes to module 1 command 1, and sends one request. Enter stops it.
 */
public class LemonExample {
    /**
     * Gives an empty string for a package without a body, so printing never fails on one.
     */
    private static String text(LemonBasePackage message) {
        return message.getBody() == null ? "" : new String(message.getBody(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.out.println("usage: LemonExample URL APP_ID USER_ID");
            return;
        }
        final String userId = args[2];
        final LemonService service = LemonService.getInstance();
        service.start(args[0], args[1], new BaseConnectionListener() {
            @Override
            public void onConnected() {
                super.onConnected();
                service.bindUserId(userId);
                try {
                    // Registration may throw BaseLemonException; the catch only prints it, so the
                    // request below is still sent.
                    service.onNotify(1, 1, new BaseEventHandler() {
                        @Override
                        public LemonBasePackage handleMessage(LemonBasePackage message) {
                            System.out.println("push: " + text(message));
                            LemonBasePackage reply = new LemonBasePackage();
                            // The reply keeps the push's header, request id included, and only
                            // switches the type to RESPONSE_PACK, which LemonHeader.useRequest
                            // treats as an answer looked up by request id.
                            reply.copyHeaderFrom(message);
                            reply.setPackageType(EPackage.RESPONSE_PACK);
                            reply.setBody(("got " + text(message)).getBytes(StandardCharsets.UTF_8));
                            return reply;
                        }
                    });
                } catch (BaseLemonException e) {
                    e.printStackTrace();
                }
                LemonBasePackage request = new LemonBasePackage();
                request.setModuleId(2);
                request.setCommandId(1);
                request.setBody(("hello from " + userId).getBytes(StandardCharsets.UTF_8));
                // The trailing {} makes an anonymous subclass of BaseMessageSendListener around
                // the answer handler.
                service.send(request, new BaseMessageSendListener(new BaseEventHandler() {
                    @Override
                    public LemonBasePackage handleMessage(LemonBasePackage message) {
                        System.out.println("answer: " + text(message));
                        return null;
                    }
                }) {});
            }
        });
        System.out.println("Press Enter to stop.");
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        service.stop();
        // System.exit ends the JVM even if non-daemon threads are still alive.
        System.exit(0);
    }
}
