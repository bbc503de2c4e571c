package chat.handler;

import com.sun.net.httpserver.HttpServer;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler.HandshakeComplete;

import java.net.ConnectException;
import java.net.InetSocketAddress;

import org.junit.Test;

import static org.junit.Assert.*;

public class MessageHandlerTest {

    static final String COUNT = "{\"type\":20001,\"count\":";

    static EmbeddedChannel join(String query) {
        EmbeddedChannel ch = new EmbeddedChannel(new MessageHandler());
        ch.pipeline().fireUserEventTriggered(new HandshakeComplete("/ws" + query, null, null));
        return ch;
    }

    static String last(EmbeddedChannel ch) {
        String text = null;
        for (TextWebSocketFrame f; (f = ch.readOutbound()) != null; ) {
            text = f.text();
        }
        return text;
    }

    @Test
    public void joinAndChat() {
        EmbeddedChannel a = join("?nick=ann"), b = join("?nick=bob"), no = join(""), empty = join("?nick=");
        assertEquals(COUNT + "2}", last(a));
        for (EmbeddedChannel ch : new EmbeddedChannel[] {a, no, empty}) {
            ch.writeInbound(new TextWebSocketFrame("{\"9DGmo68mMhQ8t7rRF3C8jg==\":\"hi\"}"));
        }
        assertEquals("{\"userId\":" + UserInfoManager.getUserInfo(a).getUserId() + ",\"nick\":\"ann\",\"content\":\"hi\"}", last(b));
        assertNull(last(no));
        assertNull(last(empty));
        a.close();
        b.close();
    }

    @Test
    public void leaveAndBadFrame() {
        EmbeddedChannel a = join("?nick=ann"), b = join("?nick=bob"), c = join("?nick=cy");
        c.close();
        assertEquals(COUNT + "2}", last(a));
        b.writeInbound(new TextWebSocketFrame("not json"));
        assertEquals(COUNT + "1}", last(a));
        a.close();
    }

    @Test(expected = ConnectException.class)
    public void ping() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] method = new String[1];
        server.createContext("/", x -> {
            method[0] = x.getRequestMethod();
            x.sendResponseHeaders(204, -1);
        });
        server.start();
        System.setProperty("ping.url", "http://127.0.0.1:" + server.getAddress().getPort());
        MessageHandler.pingEndpoint();
        server.stop(0);
        assertEquals("GET", method[0]);
        MessageHandler.pingEndpoint();
    }
}
