package chat.handler;

import chat.entity.UserInfo;

import cn.hutool.json.JSONUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class UserInfoManager {

    private static final Map<Channel, UserInfo> userInfos = new ConcurrentHashMap<>();

    private static final AtomicInteger userIdGen = new AtomicInteger();

    public static void addChannel(Channel channel, String nick) {
        userInfos.put(channel, new UserInfo(userIdGen.incrementAndGet(), nick, nick != null && !nick.isEmpty()));
    }

    public static UserInfo getUserInfo(Channel channel) {
        return userInfos.get(channel);
    }

    public static void removeChannel(Channel channel) {
        userInfos.remove(channel);
    }

    public static int getAuthUserCount() {
        return (int) userInfos.values().stream().filter(UserInfo::isAuthFlag).count();
    }

    public static void broadCastMess(int userId, String nick, String content) {
        broadCast(JSONUtil.createObj().set("userId", userId).set("nick", nick).set("content", content).toString());
    }

    public static void broadCastInfo(int type, int count) {
        broadCast(JSONUtil.createObj().set("type", type).set("count", count).toString());
    }

    private static void broadCast(String mess) {
        userInfos.forEach((channel, userInfo) -> {
            if (userInfo.isAuthFlag()) {
                channel.writeAndFlush(new TextWebSocketFrame(mess));
            }
        });
    }
}
