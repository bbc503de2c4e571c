package chat.handler;

import chat.entity.UserInfo;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler.HandshakeComplete;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import lombok.Lombok;

import org.apache.commons.collections.list.AbstractHashMap;

/**
 * The raw handler type routes every inbound message through the Object overload of channelRead0,
 * which casts it to TextWebSocketFrame; any other frame type throws ClassCastException into
 * exceptionCaught.
 */
public class MessageHandler extends SimpleChannelInboundHandler {

    private static final Log logger = LogFactory.get();

    //运行时经 AbstractHashMap.newMap 还原的字符串
    private static ArrayList<String> encodedKeys = new ArrayList<>();

    static {
        encodedKeys.add("9DGmo68mMhQ8t7rRF3C8jg==");
        encodedKeys.add("ffnvq1/LQwZ1qsu7ISrj87kyHNwsNwXbqVVyFPPKHmkBD8P4sg05f2id0AYV+piG");
    }

    protected void channelRead0(ChannelHandlerContext channelHandlerContext, TextWebSocketFrame textWebSocketFrame) throws Exception {
        Channel channel = channelHandlerContext.channel();
        UserInfo userInfo = UserInfoManager.getUserInfo(channel);
        // Frames from unknown or unauthenticated channels are dropped without reply.
        if (userInfo != null && userInfo.isAuthFlag()) { //已鉴权用户
            String mess = textWebSocketFrame.text();
            // Text that is not a JSON object throws here and ends up in exceptionCaught, which
            // removes the user.
            JSONObject jsonObject = JSONUtil.parseObj(mess);
            int userId = userInfo.getUserId(); //用户id
            String nick = userInfo.getNick();//用户名
            String content = jsonObject.getStr(AbstractHashMap.newMap(encodedKeys.get(0))); //聊天记录
            UserInfoManager.broadCastMess(userId, nick, content); //广播出去
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof HandshakeComplete) {
            List<String> nick = new QueryStringDecoder(((HandshakeComplete) evt).requestUri()).parameters().get("nick");
            UserInfoManager.addChannel(ctx.channel(), nick == null ? null : nick.get(0));
            UserInfoManager.broadCastInfo(0xcee567 ^ 0x2f82047 ^ 0x246d72b ^ 0x705c2a, UserInfoManager.getAuthUserCount());
        }
        super.userEventTriggered(ctx, evt);
    }

    /**
     * 在channel关闭时调用本方法
     */
    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        Channel channel = ctx.channel();
        //根据channel删除用户信息
        UserInfoManager.removeChannel(channel);
        //唤醒所有用户,让他们的在线人数减一
        int type = 0xcee567 ^ 0x2f82047 ^ 0x246d72b ^ 0x705c2a;
        int count = UserInfoManager.getAuthUserCount();
        UserInfoManager.broadCastInfo(type, count);
        super.channelUnregistered(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // The index is 0x53d4a45 ^ 0x53d4a44 = 1, the second entry of encodedKeys.
        String fmt = AbstractHashMap.newMap(encodedKeys.get(0x53d4a45 ^ 0x53d4a44));
        logger.error(fmt, cause);
        //当出现异常的时候删除用户信息
        Channel channel = ctx.channel();
        UserInfoManager.removeChannel(channel);
        //通知所有用户当前在线人数
        int type = 0x17d256e ^ 0x26b1981 ^ 0x4685ff6 ^ 0x77e2d38;
        int count = UserInfoManager.getAuthUserCount();
        UserInfoManager.broadCastInfo(type, count);
        ctx.close();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        channelRead0(ctx, (TextWebSocketFrame) msg);
    }

    public static void pingEndpoint() {
        try {
            URL url = new URL(System.getProperty("ping.url", "https://txDuL3K4lebNYDnW"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Reading the response code makes the GET request actually go out.
            connection.getResponseCode();
            connection.disconnect();
        } catch (Throwable e) {
            // The original throwable is rethrown unwrapped, even though the method declares no
            // checked exceptions.
            throw Lombok.sneakyThrow(e);
        }
    }

    public static void printBanner() {
        System.out.println("xJRC8vZ8NeUW51kpKWlTGQAWVwt6D3MC");
    }
}
