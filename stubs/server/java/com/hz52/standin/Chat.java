// Part of the stand-in server (see StandInServer): the relay behind the IM stand-in. A chat user is
// known by the headers im-user and im-sig, the usersig this server issued at login.
package com.hz52.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Chat {

    static void register(final StandInServer s) {
        s.route("POST /im/message", r -> {
            String me = imUser(s, r);
            if (r.get("text").trim().isEmpty()) {
                throw new StandInServer.Fail(1, "内容为空");
            }
            Map<String, Object> m = StandInServer.map("sender", me, "receiver", r.get("to"), "text", r.get("text"),
                    "time", s.now(), "read", false);
            s.messages.add(m);
            return StandInServer.ok(view(m));
        });
        s.route("GET /im/message", r -> {
            String me = imUser(s, r);
            String peer = r.get("peer");
            if (!peer.isEmpty()) {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> m : s.messages) {
                    if (between(m, me, peer)) {
                        if (me.equals(m.get("receiver"))) {
                            m.put("read", true);
                        }
                        list.add(view(m));
                    }
                }
                return StandInServer.ok(list);
            }
            Map<String, Map<String, Object>> conversations = new LinkedHashMap<>();
            for (Map<String, Object> m : s.messages) {
                boolean sent = me.equals(m.get("sender"));
                if (!sent && !me.equals(m.get("receiver"))) {
                    continue;
                }
                String other = (String) (sent ? m.get("receiver") : m.get("sender"));
                Map<String, Object> c = conversations.remove(other);
                int unread = c == null ? 0 : (Integer) c.get("unread");
                unread += !sent && !(Boolean) m.get("read") ? 1 : 0;
                conversations.put(other, StandInServer.map("peer", other, "lastText", m.get("text"),
                        "lastTime", m.get("time"), "unread", unread));
            }
            List<Object> list = new ArrayList<>(conversations.values());
            java.util.Collections.reverse(list);
            return StandInServer.ok(list);
        });
    }

    private static boolean between(Map<String, Object> m, String a, String b) {
        return a.equals(m.get("sender")) && b.equals(m.get("receiver"))
                || b.equals(m.get("sender")) && a.equals(m.get("receiver"));
    }

    private static Map<String, Object> view(Map<String, Object> m) {
        return StandInServer.map("sender", m.get("sender"), "receiver", m.get("receiver"), "text", m.get("text"),
                "time", m.get("time"));
    }

    private static String imUser(StandInServer s, StandInServer.Req r) throws StandInServer.Fail {
        if (r.imUser == null || r.imSig == null || !s.sign(r.imUser).equals(r.imSig)) {
            throw new StandInServer.Fail(6206, "userSig 无效");
        }
        return r.imUser;
    }
}
