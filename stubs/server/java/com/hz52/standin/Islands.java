// Part of the stand-in server (see StandInServer): islands, their discussions, and the text, image
// and voice comments on them.
package com.hz52.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Islands {

    static void register(final StandInServer s) {
        s.route("GET /n/island/waters", r -> StandInServer.ok(s.seed.getAsJsonArray("islands")));
        s.route("GET /n/island/alldiscuss", r -> {
            List<Object> list = new ArrayList<>();
            for (StandInServer.Discussion d : s.discussions.values()) {
                if (d.islandId.equals(r.get("islandId"))) {
                    list.add(0, discussion(s, d, false));
                }
            }
            return StandInServer.ok(StandInServer.map("page", 1, "size", list.size(), "count", list.size(), "data", list));
        });
        s.route("GET /n/island/content", r ->
                StandInServer.ok(Collections.singletonList(discussion(s, discussion(s, r), true))));
        s.route("POST /n/island/discuss", r -> {
            StandInServer.User me = s.me(r);
            if (r.get("title").trim().isEmpty()) {
                throw new StandInServer.Fail(1, "请填写标题");
            }
            if (island(s, r.get("islandId")) == null) {
                throw new StandInServer.Fail(1, "没有此岛屿");
            }
            StandInServer.Discussion d = new StandInServer.Discussion();
            d.id = s.newId();
            d.islandId = r.get("islandId");
            d.uid = me.id;
            d.title = r.get("title");
            d.content = r.get("content");
            d.voiceType = r.num("type", 0);
            d.time = s.now();
            s.discussions.put(d.id, d);
            return StandInServer.ok(Collections.singletonList(StandInServer.map("discussId", d.id)));
        });
        s.route("DELETE /n/island/discuss", r -> {
            StandInServer.Discussion d = discussion(s, r);
            if (!d.uid.equals(s.me(r).id)) {
                throw new StandInServer.Fail(3, "只能删除自己的声波");
            }
            s.discussions.remove(d.id);
            return StandInServer.ok(null);
        });
        s.route("GET /n/island/comment", r -> {
            StandInServer.Discussion d = discussion(s, r);
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> c : d.comments) {
                if (c.get("belongs").equals(c.get("commentid"))) {
                    Map<String, Object> top = comment(s, c, false);
                    List<Object> nested = new ArrayList<>();
                    for (Map<String, Object> reply : d.comments) {
                        if (reply != c && reply.get("belongs").equals(c.get("commentid"))) {
                            nested.add(comment(s, reply, true));
                        }
                    }
                    top.put("data", nested);
                    list.add(top);
                }
            }
            return StandInServer.ok(StandInServer.page(list, r, true));
        });
        s.route("POST /n/island/comment", r -> {
            StandInServer.User me = s.me(r);
            StandInServer.Discussion d = discussion(s, r);
            boolean voice = "2".equals(r.get("type"));
            if (voice ? r.get("voice").isEmpty() : r.get("comment").trim().isEmpty() && r.get("images").isEmpty()) {
                throw new StandInServer.Fail(1, "内容为空");
            }
            String id = s.newId();
            String belongs = "0".equals(r.get("belongs")) || r.get("belongs").isEmpty() ? id : r.get("belongs");
            String toUser = s.users.containsKey(r.get("to_userid")) ? r.get("to_userid") : d.uid;
            d.comments.add(StandInServer.map("commentid", id, "userid", me.id, "comment", r.get("comment"),
                    "images", s.fileUrls(r.get("images")), "voice", s.fileUrl(r.get("voice")),
                    "voice_time", r.num("voice_time", 0), "create_time", s.now(), "likes", new HashSet<String>(),
                    "belongs", belongs, "to_userid", toUser, "type", voice ? 2 : 1));
            s.notify(s.users.get(toUser), me, "4", StandInServer.map("discussid", d.id, "text", "回复了你：" + r.get("comment"),
                    "content", d.title));
            return StandInServer.ok(null);
        });
        s.route("DELETE /n/island/comment", r -> {
            StandInServer.User me = s.me(r);
            StandInServer.Discussion d = discussion(s, r);
            String id = r.get("commentid");
            for (Iterator<Map<String, Object>> it = d.comments.iterator(); it.hasNext(); ) {
                Map<String, Object> c = it.next();
                if (c.get("commentid").equals(id) && !c.get("userid").equals(me.id)) {
                    throw new StandInServer.Fail(3, "只能删除自己的评论");
                }
                if (c.get("commentid").equals(id) || c.get("belongs").equals(id)) {
                    it.remove();
                }
            }
            return StandInServer.ok(null);
        });
        s.route("POST /n/island/like", r -> {
            StandInServer.User me = s.me(r);
            for (Map<String, Object> c : discussion(s, r).comments) {
                if (c.get("commentid").equals(r.get("commentid"))) {
                    @SuppressWarnings("unchecked")
                    Set<String> likes = (Set<String>) c.get("likes");
                    if (!likes.add(me.id)) {
                        throw new StandInServer.Fail(2, "已经赞过了");
                    }
                    return StandInServer.ok(Collections.singletonList(StandInServer.map("likeNum", likes.size())));
                }
            }
            throw new StandInServer.Fail(404, "没有此评论");
        });
    }

    private static JsonObject island(StandInServer s, String id) {
        for (JsonElement e : s.seed.getAsJsonArray("islands")) {
            if (e.getAsJsonObject().get("islandId").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static StandInServer.Discussion discussion(StandInServer s, StandInServer.Req r) throws StandInServer.Fail {
        StandInServer.Discussion d = s.discussions.get(r.get("discussId"));
        if (d == null) {
            throw new StandInServer.Fail(404, "没有此声波");
        }
        return d;
    }

    private static Map<String, Object> discussion(StandInServer s, StandInServer.Discussion d, boolean withAuthor) {
        int likes = 0;
        for (Map<String, Object> c : d.comments) {
            likes += ((Set<?>) c.get("likes")).size();
        }
        JsonObject island = island(s, d.islandId);
        Map<String, Object> json = StandInServer.map("discussId", d.id, "title", d.title, "content", d.content,
                "anthorId", d.uid, "create_time", d.time, "island_type", island == null ? 0 : island.get("type").getAsInt(),
                "voice_type", d.voiceType, "status", "1", "heat_value", String.valueOf(d.comments.size() + likes),
                "commentNum", d.comments.size());
        if (withAuthor) {
            StandInServer.User u = s.users.get(d.uid);
            json.put("userid", u.id);
            json.put("nickname", u.nickname);
            json.put("avatar", u.avatar);
            json.put("gender", "2".equals(u.gender) ? 2 : 1);
        }
        return json;
    }

    private static Map<String, Object> comment(StandInServer s, Map<String, Object> c, boolean nested) {
        StandInServer.User u = s.users.get((String) c.get("userid"));
        Map<String, Object> json = StandInServer.map("commentid", c.get("commentid"), "userid", u.id,
                "nickName", u.nickname, "avatar", u.avatar, "comment", c.get("comment"), "images", c.get("images"),
                "voice", c.get("voice"), "voice_time", c.get("voice_time"), "create_time", c.get("create_time"),
                "likeNum", ((Set<?>) c.get("likes")).size(), "belongs", c.get("belongs"),
                "to_userid", c.get("to_userid"), "type", c.get("type"));
        if (nested) {
            StandInServer.User to = s.users.get((String) c.get("to_userid"));
            json.put("to_nickName", to.nickname);
            json.put("to_avatar", to.avatar);
        }
        return json;
    }
}
