// Part of the stand-in server (see StandInServer): moments, their feeds, likes and comments,
// songs named in pasted text, and recommendation cards.
package com.hz52.standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Moments {

    interface Filter {
        boolean keep(StandInServer.Moment m);
    }

    static void register(final StandInServer s) {
        s.route("POST /n/content", r -> {
            StandInServer.User me = s.me(r);
            StandInServer.Moment m = new StandInServer.Moment();
            m.id = s.newId();
            m.uid = me.id;
            m.content = r.get("content");
            m.images = r.get("images");
            m.tagid = r.get("tagid");
            m.imageType = r.get("imageType");
            m.music = r.get("music").trim().isEmpty() ? null : song(s, r.get("music"));
            m.time = s.now();
            s.moments.put(m.id, m);
            return StandInServer.ok(null);
        });
        s.route("GET /n/content/musicinfo", r -> StandInServer.ok(song(s, r.get("text"))));
        s.route("GET /52Hz/r/ocean", r -> {
            final StandInServer.User me = s.me(r);
            List<StandInServer.Moment> list = feed(s, me, m -> !m.uid.equals(me.id));
            if ("1".equals(r.get("card"))) {
                return StandInServer.ok(cards(s, list.subList(0, Math.min(9, list.size()))));
            }
            return StandInServer.ok(StandInServer.page(json(s, list, me), r.num("size", 0) > 0 ? r : sizeAll(list), false));
        });
        s.route("GET /p/affair/followed/list", r -> {
            final StandInServer.User me = s.me(r);
            return StandInServer.ok(StandInServer.page(json(s, feed(s, me, m -> me.following.contains(m.uid)), me), r, false));
        });
        s.route("GET /p/affair/list_by_uid", r -> {
            final StandInServer.User me = s.me(r);
            final String uid = r.get("uid");
            return StandInServer.ok(StandInServer.page(json(s, feed(s, me, m -> m.uid.equals(uid)), me), r, false));
        });
        s.route("GET /n/content/by/tag", r -> {
            final StandInServer.User me = s.me(r);
            final String tagid = r.get("tagId");
            return StandInServer.ok(StandInServer.page(json(s, feed(s, me, m -> m.tagid.equals(tagid)), me), r, false));
        });
        s.route("GET /n/content/new", r -> {
            StandInServer.User me = s.me(r);
            StandInServer.Moment m = moment(s, r);
            StandInServer.User author = s.users.get(m.uid);
            Map<String, Object> item = StandInServer.map("contentid", m.id, "authorid", author.id,
                    "gender", "2".equals(author.gender) ? "女" : "男", "city", author.city, "hertz", author.hertz,
                    "nickName", author.nickname, "commentNum", String.valueOf(m.comments.size()),
                    "likeNum", String.valueOf(m.likes.size()), "likeRs", m.likes.contains(me.id) ? "1" : "0",
                    "type", type(m), "content", m.content, "images", s.fileUrls(m.images),
                    "createTime", String.valueOf(m.time), "avatar", author.avatar);
            if (m.music != null) {
                item.put("musicContent", m.music);
            }
            return StandInServer.ok(Collections.singletonList(item));
        });
        s.route("POST /n/content/del", r -> {
            StandInServer.Moment m = moment(s, r);
            if (!m.uid.equals(s.me(r).id)) {
                throw new StandInServer.Fail(3, "只能删除自己的动态");
            }
            s.moments.remove(m.id);
            return StandInServer.ok(null);
        });
        s.route("POST /n/content/like", r -> {
            StandInServer.User me = s.me(r);
            StandInServer.Moment m = moment(s, r);
            boolean liked = m.likes.add(me.id);
            if (liked) {
                s.notify(s.users.get(m.uid), me, "2", notice(s, m, "赞了你的动态"));
            } else {
                m.likes.remove(me.id);
            }
            return StandInServer.ok(Collections.singletonList(StandInServer.map(
                    "likeRs", liked ? "1" : "0", "likeNum", String.valueOf(m.likes.size()))));
        });
        s.route("GET /p/affair/likes", r -> {
            StandInServer.Moment m = moment(s, r);
            List<Object> list = new ArrayList<>();
            for (String uid : m.likes) {
                StandInServer.User u = s.users.get(uid);
                list.add(StandInServer.map("uid", u.id, "nickname", u.nickname, "avatar", u.avatar,
                        "gender", u.gender, "city", u.city, "hertz", u.hertz));
            }
            return StandInServer.ok(StandInServer.page(list, r, false));
        });
        s.route("GET /n/content/comment", r -> {
            StandInServer.Moment m = moment(s, r);
            List<Object> list = new ArrayList<>();
            for (Map<String, String> c : m.comments) {
                if (c.get("belongs").equals(c.get("commentid"))) {
                    Map<String, Object> top = comment(s, c, false);
                    List<Object> nested = new ArrayList<>();
                    for (Map<String, String> reply : m.comments) {
                        if (reply != c && reply.get("belongs").equals(c.get("commentid"))) {
                            nested.add(comment(s, reply, true));
                        }
                    }
                    top.put("data", nested);
                    list.add(top);
                }
            }
            return StandInServer.ok(StandInServer.page(list, r, false));
        });
        s.route("POST /n/content/comment", r -> {
            StandInServer.User me = s.me(r);
            StandInServer.Moment m = moment(s, r);
            if (r.get("comment").trim().isEmpty()) {
                throw new StandInServer.Fail(1, "内容为空");
            }
            String id = s.newId();
            String belongs = "0".equals(r.get("belongs")) || r.get("belongs").isEmpty() ? id : r.get("belongs");
            String toUser = s.users.containsKey(r.get("to_userid")) ? r.get("to_userid") : m.uid;
            m.comments.add(StandInServer.map2("commentid", id, "userid", me.id, "to_userid", toUser,
                    "belongs", belongs, "comment", r.get("comment"), "create_time", String.valueOf(s.now())));
            s.notify(s.users.get(m.uid), me, "2", notice(s, m, "评论了你的动态：" + r.get("comment")));
            return StandInServer.ok(null);
        });
        s.route("DELETE /n/content/comment", r -> {
            StandInServer.User me = s.me(r);
            StandInServer.Moment m = moment(s, r);
            String id = r.get("commentid");
            for (Iterator<Map<String, String>> it = m.comments.iterator(); it.hasNext(); ) {
                Map<String, String> c = it.next();
                if (c.get("commentid").equals(id) && !c.get("userid").equals(me.id) && !m.uid.equals(me.id)) {
                    throw new StandInServer.Fail(3, "只能删除自己的评论");
                }
                if (c.get("commentid").equals(id) || c.get("belongs").equals(id)) {
                    it.remove();
                }
            }
            return StandInServer.ok(null);
        });
    }

    private static StandInServer.Req sizeAll(List<?> list) {
        StandInServer.Req all = new StandInServer.Req();
        all.p.put("size", String.valueOf(Math.max(1, list.size())));
        return all;
    }

    private static StandInServer.Moment moment(StandInServer s, StandInServer.Req r) throws StandInServer.Fail {
        StandInServer.Moment m = s.moments.get(r.get("contentid"));
        if (m == null) {
            throw new StandInServer.Fail(6002, "没有此条动态");
        }
        return m;
    }

    /** Newest first, without the moments of people the viewer has blocked. */
    private static List<StandInServer.Moment> feed(StandInServer s, StandInServer.User viewer, Filter f) {
        List<StandInServer.Moment> list = new ArrayList<>();
        for (StandInServer.Moment m : s.moments.values()) {
            if (f.keep(m) && !viewer.blacked.containsKey(m.uid)) {
                list.add(0, m);
            }
        }
        return list;
    }

    private static String type(StandInServer.Moment m) {
        return m.music != null ? "3" : m.images.isEmpty() ? "1" : "2";
    }

    private static List<Object> json(StandInServer s, List<StandInServer.Moment> list, StandInServer.User viewer) {
        List<Object> out = new ArrayList<>();
        for (StandInServer.Moment m : list) {
            StandInServer.User u = s.users.get(m.uid);
            JsonObject topic = s.publishTag(m.tagid);
            Map<String, Object> affair = StandInServer.map("aid", m.id, "content", m.content, "type", type(m),
                    "images", s.fileUrls(m.images), "likeNum", String.valueOf(m.likes.size()),
                    "commentNum", String.valueOf(m.comments.size()), "likeRs", m.likes.contains(viewer.id) ? "1" : "0",
                    "dateline", String.valueOf(m.time), "tagType", m.imageType,
                    "tagName", topic == null ? "" : topic.get("name").getAsString());
            if (m.music != null) {
                affair.put("musicContent", m.music);
            }
            out.add(StandInServer.map("user", StandInServer.map("uid", u.id, "nickname", u.nickname,
                    "avatar", u.avatar, "gender", u.gender, "city", u.city, "hertz", u.hertz), "affair", affair));
        }
        return out;
    }

    private static Map<String, Object> comment(StandInServer s, Map<String, String> c, boolean nested) {
        StandInServer.User u = s.users.get(c.get("userid"));
        Map<String, Object> json = StandInServer.map("userid", u.id, "nickName", u.nickname, "avatar", u.avatar,
                "commentid", c.get("commentid"), "to_userid", c.get("to_userid"), "create_time", c.get("create_time"),
                "comment", c.get("comment"), "belongs", c.get("belongs"));
        if (nested) {
            StandInServer.User to = s.users.get(c.get("to_userid"));
            json.put("to_nickName", to.nickname);
            json.put("to_avatar", to.avatar);
        }
        return json;
    }

    private static Map<String, Object> notice(StandInServer s, StandInServer.Moment m, String text) {
        String first = s.fileUrls(m.images).split(",")[0];
        return StandInServer.map("contentid", m.id, "text", text, "content", m.content, "images", first);
    }

    private static final Pattern URL = Pattern.compile("https?://\\S+");
    private static final Pattern TITLE = Pattern.compile("[《「“\"]([^》」”\"]+)[》」”\"]");

    /**
     * A song from pasted share text: the title in 《》 (else the text before " - "), the singer after
     * "-", played from the text's link; a text without a title or a link can't be read.
     */
    static JsonObject song(StandInServer s, String text) throws StandInServer.Fail, IOException {
        Matcher url = URL.matcher(text);
        String link = url.find() ? url.group() : "";
        String rest = URL.matcher(text).replaceAll("").trim();
        Matcher title = TITLE.matcher(rest);
        String name = title.find() ? title.group(1).trim() : rest.split("[-—]")[0].trim();
        int dash = rest.lastIndexOf('-') >= 0 ? rest.lastIndexOf('-') : rest.lastIndexOf('—');
        String artists = dash >= 0 ? rest.substring(dash + 1).trim() : "";
        if (name.isEmpty() || link.isEmpty()) {
            throw new StandInServer.Fail(1, "无法识别歌曲");
        }
        String id = Integer.toHexString((name + artists).hashCode());
        JsonObject music = new JsonObject();
        music.addProperty("albumName", name);
        music.addProperty("artists", artists.isEmpty() ? "未知歌手" : artists);
        music.addProperty("imgUrl", s.albumArt(id));
        music.addProperty("musicMp3Url", link);
        music.addProperty("musicName", name);
        return music;
    }

    /** The RecommenCard form of moments: {content, user}, user ids and numbers as numbers. */
    private static List<Object> cards(StandInServer s, List<StandInServer.Moment> list) {
        List<Object> out = new ArrayList<>();
        for (StandInServer.Moment m : list) {
            StandInServer.User u = s.users.get(m.uid);
            List<Object> tags = new ArrayList<>();
            for (JsonObject t : u.tag) {
                tags.add(StandInServer.map("name", t.get("name").getAsString()));
            }
            Map<String, Object> music = null;
            if (m.music != null) {
                music = StandInServer.map("musicMp3Url", m.music.get("musicMp3Url").getAsString(),
                        "imgUrl", m.music.get("imgUrl").getAsString(), "artists", m.music.get("artists").getAsString(),
                        "musicName", m.music.get("musicName").getAsString());
            }
            Map<String, Object> content = StandInServer.map("contentid", Long.parseLong(m.id), "content", m.content,
                    "images", s.fileUrls(m.images), "accordContent", m.content,
                    "iconType", m.music != null ? 1 : m.images.isEmpty() ? 3 : 2, "musicInfo", music);
            out.add(StandInServer.map("content", content, "user", StandInServer.map("userid", Long.parseLong(u.id),
                    "gender", "2".equals(u.gender) ? 2 : 1, "avatar", u.avatar, "nickname", u.nickname,
                    "hertz", (int) Double.parseDouble(u.hertz), "signature", u.signature, "tag", tags)));
        }
        return out;
    }
}
