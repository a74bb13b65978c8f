// Stand-in for the app's chat server: the HTTP endpoints the app calls (form POSTs under chatapi/,
// upload/ and channelexporter/, and the file downloads under upload/), answered from ChatState.
package chatserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.json.JSONArray;
import org.json.JSONObject;

import static chatserver.ChatState.MANAGER;
import static chatserver.ChatState.OWNER;
import static chatserver.ChatState.obj;
import static chatserver.ChatState.put;

final class HttpApi extends HttpServlet {
    private final ChatState s;

    HttpApi(ChatState state) {
        this.s = state;
    }

    /** What one request brought: its form fields and, for a multipart upload, its file. */
    static final class Req {
        final Map<String, String> p = new HashMap<>();
        String fileName;
        byte[] file;
        String host;

        String get(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        int num(String k) {
            return (int) lnum(k);
        }

        long lnum(String k) {
            try {
                return Long.parseLong(get(k).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    static String livekitToken(String room, String identity) {
        java.util.Base64.Encoder b64 = java.util.Base64.getUrlEncoder().withoutPadding();
        String body = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(obj("sub", identity, "video", obj("room", room, "roomJoin", true)).toString()
                        .getBytes(StandardCharsets.UTF_8));
        // The header says HS256, but the signature part is base64url over the text of
        // ChatState.sha256 applied to a fixed string plus the body. A real HS256 token is signed
        // with an HMAC-SHA256 of the body under the server's key. A LiveKit server checks that
        // signature, so it would refuse these tokens; only code that does not verify the signature
        // can take them.
        return body + "." + b64.encodeToString(ChatState.sha256("stand-in secret." + body).getBytes(StandardCharsets.UTF_8));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getRequestURI().replaceFirst("^/+", "");
        Req r = new Req();
        r.host = req.getHeader("Host") == null ? "127.0.0.1" : req.getHeader("Host");
        String type = req.getContentType();
        try {
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                for (Part part : req.getParts()) {
                    if (part.getSubmittedFileName() != null) {
                        r.fileName = part.getSubmittedFileName();
                        r.file = readAll(part.getInputStream());
                    } else {
                        r.p.put(part.getName(), new String(readAll(part.getInputStream()), StandardCharsets.UTF_8));
                    }
                }
            } else {
                for (String k : req.getParameterMap().keySet()) {
                    r.p.put(k, req.getParameter(k));
                }
            }
        } catch (Exception e) {
            resp.sendError(400, e.toString());
            return;
        }
        if (r.get("accessToken").isEmpty() && req.getHeader("accesstoken") != null) {
            r.p.put("accessToken", req.getHeader("accesstoken"));
        }
        Object out;
        synchronized (s) {
            try {
                out = route(path, r);
            } catch (RuntimeException e) {
                e.printStackTrace();
                resp.sendError(500, e.toString());
                return;
            }
        }
        if (out == null) {
            resp.sendError(404);
        } else if (out instanceof byte[]) {
            resp.setContentType(contentType(path));
            resp.getOutputStream().write((byte[]) out);
        } else if (out instanceof String) {
            resp.setContentType("text/html; charset=utf-8");
            resp.getOutputStream().write(((String) out).getBytes(StandardCharsets.UTF_8));
        } else {
            resp.setContentType("application/json; charset=utf-8");
            resp.getOutputStream().write(out.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static String contentType(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.startsWith("upload/thumbnails/") || p.endsWith(".jpg") || p.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (p.endsWith(".png")) {
            return "image/png";
        }
        if (p.endsWith(".gif")) {
            return "image/gif";
        }
        if (p.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (p.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        }
        return "application/octet-stream";
    }

    static JSONObject ok(Object... kv) {
        JSONObject o = obj(kv);
        put(o, "result", "SUCCESS");
        return o;
    }

    static JSONObject err(String error, int code) {
        return obj("result", "FAIL", "error", error, "code", code);
    }

    Object route(String path, Req r) {
        if (path.equals("chatapi/login")) {
            return login(r);
        }
        if (path.equals("chatapi/isSystemServicing")) {
            return ok("isSystemServicingFlag", s.systemServicing);
        }
        if (path.startsWith("upload/avatarfile/")) {
            return s.avatars.get(path.substring("upload/avatarfile/".length()));
        }
        if (path.startsWith("upload/mediafile/")) {
            String[] parts = path.substring("upload/mediafile/".length()).split("/");
            ChatState.FileRec f = s.filesByUuid.get(parts[parts.length - 1]);
            return f == null ? null : f.data;
        }
        if (path.startsWith("upload/thumbnails/")) {
            return thumbnail(path.substring(path.lastIndexOf('/') + 1));
        }
        if (path.startsWith("upload/sticker/")) {
            String name = path.substring("upload/sticker/".length());
            return knownSticker(name) ? Images.sticker(name) : null;
        }
        if (path.startsWith("calendarshare/")) {
            return calendarPage(path.substring("calendarshare/".length()));
        }
        Integer aidObj = s.tokens.get(r.get("accessToken"));
        if (aidObj == null) {
            return path.startsWith("chatapi/") || path.startsWith("upload/") || path.startsWith("channelexporter/")
                    ? err("invalid access token", 1001) : null;
        }
        ChatState.User u = s.user(aidObj);
        switch (path) {
            case "chatapi/logout":
                s.tokens.remove(r.get("accessToken"));
                return ok();
            case "chatapi/getAllSetting":
                return ok("data", obj("isPushJPush", u.pushJPush, "disableHint", u.disableHint,
                        "isEnableEName", u.enableEName, "isDefaultSound", u.defaultSound));
            case "chatapi/setUsingJPush":
                return toggle(r, 300, v -> u.pushJPush = v);
            case "chatapi/disableAllHint":
                return toggle(r, 310, v -> u.disableHint = v);
            case "chatapi/setUsingDefaultSoundSetting":
                return toggle(r, 330, v -> u.defaultSound = v);
            case "chatapi/enableEName":
                return toggle(r, 350, v -> u.enableEName = v);
            case "chatapi/getDisposableToken":
                return ok("data", obj("accessTokenSHA256", ChatState.sha256(r.get("accessToken"))));
            case "appPermission/getExtensionTable": {
                // The extension table the QR scanner dials from: each extension's code and phone number.
                JSONArray table = new JSONArray();
                for (int i = 0; i < s.extensions.length(); i++) {
                    JSONObject e = s.extensions.optJSONObject(i);
                    table.put(obj("eid", i + 1, "name", e.optString("name", ""), "code", e.optString("code"),
                            "phoneNumber", e.optString("phoneNumber")));
                }
                return ok("data", table);
            }
            case "chatapi/getLivekitToken": {
                // Two access tokens for one new room, in the JWT form a LiveKit server takes (a `video.room` grant).
                String room = "room-" + UUID.randomUUID();
                return ok("data", obj("roomName", room, "user1Token", livekitToken(room, u.account),
                        "user2Token", livekitToken(room, "callee-" + UUID.randomUUID()), "livekitServerURL", "ws://" + r.host + "/livekit"));
            }
            case "chatapi/sendBusySignal":
                u.busyUntil = System.currentTimeMillis() + 15000;
                return ok();
            case "chatapi/sendAvailableSignal":
                u.busyUntil = 0;
                return ok();
            case "chatapi/getBusySignal": {
                ChatState.Channel ch = s.member(r.num("cid"), u.aid);
                if (ch == null) {
                    return err("not a member", 403);
                }
                boolean busy = false;
                for (int m : ch.perm.keySet()) {
                    busy |= m != u.aid && s.user(m).busyUntil > System.currentTimeMillis();
                }
                return ok("isBusy", busy, "useLivekit", s.settings.optBoolean("isAllowLivekitVoIPService", false));
            }
            case "chatapi/isGroupManager": {
                ChatState.Channel ch = s.member(r.num("cid"), u.aid);
                ChatState.Msg m = s.byMid.get(r.lnum("mid"));
                return ok("isManager", ch != null && (s.perm(ch, u.aid) >= MANAGER
                        || (m != null && m.cid == ch.cid && m.aid == u.aid)));
            }
            case "chatapi/isNoteManager": {
                ChatState.Note n = s.notes.get(r.num("nid"));
                ChatState.Msg m = s.byMid.get(r.lnum("mid"));
                if (n == null || !NoteCommands.canSee(s, n, u.aid)) {
                    return ok("isManager", false);
                }
                return ok("isManager", NoteCommands.canEdit(s, n, u.aid) || (m != null && n.comments.contains(m) && m.aid == u.aid),
                        "isGroupDeleted", s.channels.get(n.cid).deleted);
            }
            case "chatapi/isGalleryManager": {
                ChatState.Gallery g = s.galleries.get(r.num("gid"));
                if (g == null || !NoteCommands.canSee(s, g, u.aid)) {
                    return ok("isManager", false);
                }
                return ok("isManager", NoteCommands.canEdit(s, g, u.aid), "isGroupDeleted", s.channels.get(g.cid).deleted);
            }
            case "chatapi/getAllGroup":
                return allGroups(u);
            case "chatapi/duplicateGroup": {
                ChatState.Channel ch = s.member(r.num("cid"), u.aid);
                if (ch == null || !ch.isGroup || s.perm(ch, u.aid) < MANAGER) {
                    return err("group cannot be duplicated", 403);
                }
                ChatState.Channel copy = s.newGroup(ch.name, u.aid);
                copy.avatar = ch.avatar;
                for (int m : ch.perm.keySet()) {
                    copy.perm.putIfAbsent(m, ChatState.MEMBER);
                }
                for (int m : copy.perm.keySet()) {
                    s.pushInitial(m);
                }
                return ok("cid", copy.cid);
            }
            case "chatapi/shareCalendarCreate": {
                ChatState.Channel ch = s.member(r.num("cid"), u.aid);
                if (ch == null) {
                    return err("not a member", 403);
                }
                JSONArray mids = new JSONArray();
                for (long mid : ChatState.ids(r.get("midsString"))) {
                    ChatState.Msg m = s.byMid.get(mid);
                    if (m != null && m.cid == ch.cid) {
                        mids.put(mid);
                    }
                }
                int id = s.nextShare++;
                s.calendarShares.put(id, obj("cid", ch.cid, "aid", u.aid, "mids", mids));
                return ok("data", obj("url", "http://" + r.host + "/calendarshare/" + id));
            }
            case "chatapi/ogData": {
                String url = r.get("url");
                if (!r.get("title").isEmpty() || !r.get("description").isEmpty() || !r.get("imageURL").isEmpty()) {
                    s.ogData.put(url, obj("title", r.get("title"), "description", r.get("description"), "imageURL", r.get("imageURL")));
                }
                JSONObject known = s.ogData.get(url);
                if (known == null) {
                    return ok("data", obj("title", "", "description", "", "imageURL", "", "resultStatus", false, "retry", true));
                }
                return ok("data", obj("title", known.optString("title"), "description", known.optString("description"),
                        "imageURL", known.optString("imageURL"), "resultStatus", true, "retry", false));
            }
            case "chatapi/getUserData": {
                ChatState.Channel ch = s.member(r.num("cid"), u.aid);
                if (ch == null) {
                    return err("not a member", 403);
                }
                if (ch.isGroup) {
                    return ok("enableNotes", true);
                }
                ChatState.User o = s.user(s.other(ch, u.aid));
                return ok("aid", o.aid, "account", o.account, "name", o.name, "avatar", o.avatar,
                        "extension", o.extensionNumber, "position", o.position, "enableNotes", true);
            }
            case "upload/deleteavatar":
            case "upload/uploadavatar":
                return avatar(u, r, path.equals("upload/uploadavatar"));
            case "upload/file":
            case "upload/app/uploadFile":
            case "upload/app/uploadGalleryPhoto": {
                if (r.file == null) {
                    return err("no file", 400);
                }
                ChatState.Gallery g = s.galleries.get(r.num("gid"));
                boolean toGallery = path.endsWith("uploadGalleryPhoto");
                if (toGallery && (g == null || !NoteCommands.canEdit(s, g, u.aid))) {
                    return err("gallery cannot be changed", 403);
                }
                ChatState.FileRec f = s.addFile(u.aid, r.fileName, String.valueOf(toGallery ? g.cid : r.num("cid")), r.file);
                int fid = f.fid;
                if (toGallery) {
                    g.photos.add(f);
                    NoteCommands.notifyGallery(s, g);
                } else if (path.endsWith("uploadFile")) {
                    fid = s.addToCloud(u.aid, f).fid;
                }
                JSONObject o = NoteCommands.fileJson(f, fid);
                put(o, "result", "SUCCESS");
                return o;
            }
            case "chatapi/getQuickbloxInfo":
                return ok("data", obj("qbUserID", u.aid, "account", u.account, "name", u.name));
            case "upload/app/getFileList2": {
                JSONArray list = new JSONArray();
                for (ChatState.CloudEntry e : s.cloud.getOrDefault(u.aid, new ArrayList<>())) {
                    JSONObject o = NoteCommands.fileJson(e.file, e.fid);
                    put(o, "uploadtimestamp", e.time);
                    list.put(o);
                }
                return list;
            }
            case "upload/app/deleteFile2": {
                List<ChatState.CloudEntry> list = s.cloud.getOrDefault(u.aid, new ArrayList<>());
                return list.removeIf(e -> e.fid == r.num("fid")) ? ok() : err("no such file", 404);
            }
            case "upload/app/saveToCloud": {
                ChatState.FileRec f = s.filesByUuid.get(r.get("uuid"));
                if (f == null) {
                    return err("no such file", 404);
                }
                return ok("fid", s.addToCloud(u.aid, f).fid);
            }
            case "channelexporter/exportChannel":
                return export(u, r.num("cid"));
            default:
                return path.startsWith("chatapi/") || path.startsWith("upload/") ? err("unknown endpoint " + path, 404) : null;
        }
    }

    interface Setter {
        void set(boolean v);
    }

    /** The setting toggles: base+1 when the setting is now on, base+2 when off, base on a bad value. */
    static JSONObject toggle(Req r, int base, Setter setter) {
        String v = r.get("command").trim();
        if (!v.equals("true") && !v.equals("false")) {
            return obj("result", "FAIL", "error", "command must be true or false", "code", base);
        }
        setter.set(v.equals("true"));
        return ok("code", v.equals("true") ? base + 1 : base + 2);
    }

    JSONObject login(Req r) {
        String account = r.get("account").trim(), password = r.get("password");
        if (account.isEmpty()) {
            return obj("error", "missing company code", "code", 5);
        }
        if (password.isEmpty()) {
            return obj("error", "empty password", "code", 6);
        }
        ChatState.User u = null;
        for (ChatState.User c : s.users.values()) {
            if (c.account.equalsIgnoreCase(account)) {
                u = c;
            }
        }
        if (u == null || !u.password.equals(password)) {
            return obj("error", "wrong account or password", "code", 1);
        }
        int update = s.updateCode(r.get("appVersion"));
        if (update == 10001) {
            return s.updateNotice(update);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        s.tokens.put(token, u.aid);
        u.appInstalled = true;
        u.pushToken = r.get("pushToken");
        u.jpushToken = r.get("JPushToken");
        u.deviceID = r.get("deviceID");
        u.model = r.get("model");
        u.osVersion = r.get("OSVersion");
        u.appVersion = r.get("appVersion");
        JSONObject out = update == 10002 ? s.updateNotice(update) : new JSONObject();
        put(out, "aid", u.aid, "accessToken", token);
        return out;
    }

    JSONObject avatar(ChatState.User u, Req r, boolean upload) {
        int cid = r.num("cid");
        ChatState.Channel ch = cid > 0 ? s.member(cid, u.aid) : null;
        if (cid > 0 && (ch == null || !ch.isGroup || s.perm(ch, u.aid) < MANAGER)) {
            return upload ? err("avatar cannot be changed", 403) : obj("result", "FAIL", "error", "avatar cannot be changed", "code", 402);
        }
        String name = "";
        if (upload) {
            if (r.file == null) {
                return err("no file", 400);
            }
            String ext = r.fileName != null && r.fileName.contains(".") ? r.fileName.substring(r.fileName.lastIndexOf('.')) : ".jpg";
            name = "avatar-" + UUID.randomUUID().toString().replace("-", "") + ext.toLowerCase(Locale.ROOT);
            s.avatars.put(name, r.file);
        }
        List<Integer> told = new ArrayList<>();
        if (ch != null) {
            ch.avatar = name;
            ch.updated = s.now();
            told.addAll(ch.perm.keySet());
        } else {
            u.avatar = name;
            for (ChatState.Channel c : s.channels.values()) {
                if (c.perm.containsKey(u.aid)) {
                    c.updated = s.now();
                    for (int m : c.perm.keySet()) {
                        if (!told.contains(m)) {
                            told.add(m);
                        }
                    }
                }
            }
        }
        for (int m : told) {
            s.pushInitial(m);
        }
        return upload ? ok("filename", name) : ok("code", 401);
    }

    /** Every group of the company, each with its members (beside the group's fields); only a super user may list them. */
    Object allGroups(ChatState.User u) {
        if (!u.superUser) {
            return obj("error", "permission denied", "code", 12001);
        }
        JSONArray out = new JSONArray();
        for (ChatState.Channel ch : s.channels.values()) {
            if (!ch.isGroup || ch.deleted) {
                continue;
            }
            JSONArray members = new JSONArray();
            for (int aid : ch.perm.keySet()) {
                ChatState.User m = s.user(aid);
                members.put(obj("cid", ch.cid, "owner", ch.owner, "groupname", ch.name, "members", ch.perm.size(),
                        "avatar", m.avatar, "account", m.account, "name", m.name, "fullUnitID", m.fullUnitID,
                        "departName", m.departName));
            }
            out.put(obj("title", ch.name, "data", members));
        }
        return out;
    }

    byte[] thumbnail(String name) {
        ChatState.FileRec f = s.filesByUuid.get(name);
        if (f != null) {
            return Images.thumbnail(f.data);
        }
        if (name.endsWith(".jpg")) {
            ChatState.FileRec gif = s.filesByUuid.get(name.replaceAll("jpg$", "gif"));
            if (gif != null) {
                return Images.thumbnail(gif.data);
            }
            ChatState.FileRec video = s.filesByUuid.get(name.substring(0, name.length() - 4));
            if (video != null) {
                byte[] still = Images.thumbnail(video.data);
                return still != null ? still : Images.videoFrame();
            }
        }
        return null;
    }

    boolean knownSticker(String file) {
        String name = file.replaceAll("\\.png$", "");
        List<JSONArray> lists = new ArrayList<>();
        for (int i = 0; i < s.stickerList.length(); i++) {
            if (s.stickerList.optJSONObject(i).optString("category").equals(name)) {
                return true;
            }
            lists.add(s.stickerList.optJSONObject(i).optJSONArray("stickers"));
        }
        for (java.util.Iterator<String> it = s.stickers.keys(); it.hasNext(); ) {
            lists.add(s.stickers.optJSONArray(it.next()));
        }
        for (JSONArray l : lists) {
            for (int j = 0; l != null && j < l.length(); j++) {
                if (l.optJSONObject(j).optString("name").equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    JSONObject export(ChatState.User u, int cid) {
        ChatState.Channel ch = s.member(cid, u.aid);
        if (ch == null || (ch.isGroup && s.perm(ch, u.aid) != OWNER)) {
            return err("channel cannot be exported", 403);
        }
        StringBuilder text = new StringBuilder();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        for (ChatState.Msg m : s.visible(ch, u.aid)) {
            text.append(fmt.format(new Date(m.timestamp))).append(' ').append(s.userName(m.aid)).append(": ")
                    .append(m.message).append('\n');
        }
        String title = ch.isGroup ? ch.name : s.userName(s.other(ch, u.aid));
        ChatState.FileRec f = s.addFile(u.aid, "export-" + title.replaceAll("[^\\w.-]", "_") + "-" + cid + ".txt",
                String.valueOf(cid), text.toString().getBytes(StandardCharsets.UTF_8));
        return ok("fid", s.addToCloud(u.aid, f).fid);
    }

    String calendarPage(String id) {
        JSONObject share;
        try {
            share = s.calendarShares.get(Integer.parseInt(id.replaceAll("[^0-9].*$", "")));
        } catch (NumberFormatException e) {
            return null;
        }
        if (share == null) {
            return null;
        }
        StringBuilder b = new StringBuilder("<html><body><h1>")
                .append(esc(s.channels.get(share.optInt("cid")).name)).append("</h1><ul>");
        JSONArray mids = share.optJSONArray("mids");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        for (int i = 0; mids != null && i < mids.length(); i++) {
            ChatState.Msg m = s.byMid.get(mids.optLong(i));
            if (m != null) {
                b.append("<li>").append(fmt.format(new Date(m.timestamp))).append(' ').append(esc(s.userName(m.aid)))
                        .append(": ").append(esc(m.message)).append("</li>");
            }
        }
        return b.append("</ul></body></html>").toString();
    }

    static String esc(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
