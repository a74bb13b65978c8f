// Stand-in for the app's chat server: the note and gallery commands the app sends through
// ChatClient, worked on the in-memory notes and galleries of ChatState.
package chatserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static chatserver.ChatState.MANAGER;
import static chatserver.ChatState.obj;
import static chatserver.ChatState.put;
import static chatserver.ChatState.reply;

final class NoteCommands {
    private NoteCommands() {
    }

    static ChatState.Channel channelOf(ChatState s, int cid, int aid) {
        ChatState.Channel ch = s.channels.get(cid);
        return ch != null && ch.perm.containsKey(aid) ? ch : null;
    }

    /** Members see public notes, their own, and every note of a channel they manage. */
    static boolean canSee(ChatState s, ChatState.Note n, int aid) {
        ChatState.Channel ch = channelOf(s, n.cid, aid);
        return ch != null && !n.deleted && (n.isPublic || n.creator == aid || s.perm(ch, aid) >= MANAGER);
    }

    static boolean canEdit(ChatState s, ChatState.Note n, int aid) {
        ChatState.Channel ch = channelOf(s, n.cid, aid);
        return ch != null && !ch.deleted && !n.deleted && (n.creator == aid || s.perm(ch, aid) >= MANAGER);
    }

    static boolean canSee(ChatState s, ChatState.Gallery g, int aid) {
        ChatState.Channel ch = channelOf(s, g.cid, aid);
        return ch != null && !g.deleted && (g.isPublic || g.creator == aid || s.perm(ch, aid) >= MANAGER);
    }

    static boolean canEdit(ChatState s, ChatState.Gallery g, int aid) {
        ChatState.Channel ch = channelOf(s, g.cid, aid);
        return ch != null && !ch.deleted && !g.deleted && (g.creator == aid || s.perm(ch, aid) >= MANAGER);
    }

    static String channelName(ChatState s, ChatState.Channel ch, int aid) {
        return ch.isGroup ? ch.name : s.userName(s.other(ch, aid));
    }

    /** The uploaded file a message points at: its uuid stands in one of the message's fields. */
    static ChatState.FileRec fileOf(ChatState s, ChatState.Msg m) {
        for (String f : new String[] {m.message, m.extra, m.extra2, m.extra3, m.extra4, m.uuid}) {
            for (String part : f.split("[/\\s,]")) {
                ChatState.FileRec r = s.filesByUuid.get(part);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    static List<ChatState.Msg> pick(List<ChatState.Msg> from, List<Long> mids) {
        List<ChatState.Msg> out = new ArrayList<>();
        for (ChatState.Msg m : from) {
            if (mids.contains(m.mid)) {
                out.add(m);
            }
        }
        return out;
    }

    static void notifyNote(ChatState s, ChatState.Note n) {
        n.updated = s.now();
        s.pushAll(s.channels.get(n.cid), null, reply("getNoteMessage", obj("nid", n.nid)));
    }

    static void notifyGallery(ChatState s, ChatState.Gallery g) {
        g.updated = s.now();
        s.pushAll(s.channels.get(g.cid), null, reply("getGalleryPhoto", obj("gid", g.gid)));
    }

    /** A note or gallery made public is announced in its channel by a message of the note or gallery type. */
    static void announce(ChatState s, int cid, int aid, String kind, int id, String name, String comment) {
        ChatState.Channel ch = s.member(cid, aid);
        if (ch == null) {
            return;
        }
        ChatState.Msg m = s.newMsg(ch, aid, s.messageTypes.optInt(kind, kind.equals("note") ? 8 : 9), name);
        m.extra = String.valueOf(id);
        m.extra2 = comment == null ? "" : comment;
        s.post(ch, m, null);
    }

    static boolean handle(ChatState s, Object socket, ChatState.User u, JSONObject c) {
        String cmd = c.optString("command", "");
        int aid = u.aid;
        switch (cmd) {
            case "createNote":
            case "createSubNote": {
                ChatState.Channel ch = s.member(c.optInt("cid", 0), aid);
                String name = c.optString("name", "").trim();
                int pnid = cmd.equals("createSubNote") ? c.optInt("parentNoteID", -1) : -1;
                ChatState.Note parent = s.notes.get(pnid);
                if (ch == null || name.isEmpty() || (pnid > 0 && (parent == null || !canSee(s, parent, aid)))) {
                    s.fail(socket, "createNoteResponse", "note cannot be created");
                    return true;
                }
                ChatState.Note n = new ChatState.Note();
                n.nid = s.nextNid++;
                n.cid = ch.cid;
                n.pnid = pnid;
                n.name = name;
                n.creator = aid;
                n.isPublic = c.optBoolean("isPublic", false);
                for (ChatState.Msg m : pick(s.visible(ch, aid), ChatState.ids(c.opt("mids")))) {
                    n.messages.add(s.copy(m, ch.cid, m.aid));
                }
                if (parent != null) {
                    for (ChatState.Msg m : pick(parent.messages, ChatState.ids(c.opt("mids2")))) {
                        n.messages.add(s.copy(m, ch.cid, m.aid));
                    }
                }
                String comment = c.optString("comment", "");
                if (!comment.trim().isEmpty()) {
                    ChatState.Msg m = s.newMsg(ch, aid, s.messageTypes.optInt("text", 1), comment);
                    m.timestamp = s.now();
                    s.byMid.put(m.mid, m);
                    n.comments.add(m);
                }
                n.updated = s.now();
                s.notes.put(n.nid, n);
                JSONObject r = reply("createNoteResponse", obj("nid", n.nid, "name", n.name, "cid", n.cid, "pnid", n.pnid));
                put(r, "cid", n.cid);
                s.link.send(socket, r);
                if (n.isPublic) {
                    announce(s, n.cid, aid, "note", n.nid, n.name, comment);
                }
                return true;
            }
            case "getNoteList":
            case "getAllNoteList": {
                boolean all = cmd.equals("getAllNoteList");
                int cid = c.optInt("cid", 0), pnid = c.optInt("parentNoteID", -1);
                boolean readOnly = c.optBoolean("isReadOnlyMode", true);
                JSONArray list = new JSONArray();
                for (ChatState.Note n : s.notes.values()) {
                    ChatState.Channel ch = channelOf(s, n.cid, aid);
                    if (ch == null || (!all && (n.cid != cid || (pnid > 0 ? n.pnid != pnid : n.pnid > 0)))
                            || (all && n.pnid > 0) || !(readOnly ? canSee(s, n, aid) : canEdit(s, n, aid))) {
                        continue;
                    }
                    list.put(obj("nid", n.nid, "name", n.name, "isPublic", n.isPublic, "channelName",
                            channelName(s, ch, aid), "updateTimestamp", n.updated, "isGroupDeleted", ch.deleted, "cid", n.cid));
                }
                JSONObject d = obj("list", list);
                if (!all) {
                    put(d, "cid", cid);
                }
                s.link.send(socket, reply(cmd + "Response", d));
                return true;
            }
            case "getNoteMessage": {
                ChatState.Note n = s.notes.get(c.optInt("nid", 0));
                if (n == null || !canSee(s, n, aid)) {
                    s.fail(socket, "getNoteMessageResponse", "no such note");
                    return true;
                }
                s.link.send(socket, reply("getNoteMessageResponse", obj("cid", n.nid, "realCid", n.cid, "pnid", n.pnid,
                        "name", n.name, "isPublic", n.isPublic, "messages", s.msgArray(n.messages),
                        "comments", s.msgArray(n.comments))));
                return true;
            }
            case "sendNoteComment": {
                ChatState.Note n = s.notes.get(c.optInt("nid", 0));
                if (n == null || !canSee(s, n, aid) || s.channels.get(n.cid).deleted) {
                    s.fail(socket, "getNoteMessageResponse", "no such note");
                    return true;
                }
                ChatState.Msg m = s.newMsg(s.channels.get(n.cid), aid, c.optInt("type", 0), c.optString("message", ""));
                m.extra = c.optString("extra", "");
                m.extra2 = c.optString("extra2", "");
                m.extra3 = c.optString("extra3", "");
                m.extra4 = c.optString("extra4", "");
                if (!c.optString("uuid", "").isEmpty()) {
                    m.uuid = c.optString("uuid");
                }
                m.timestamp = s.now();
                s.byMid.put(m.mid, m);
                n.comments.add(m);
                notifyNote(s, n);
                return true;
            }
            case "addMessageToNote":
            case "addMessageToSubNote": {
                ChatState.Note n = s.notes.get(c.optInt("nid", 0));
                ChatState.Channel ch = s.member(c.optInt("cid", 0), aid);
                if (n == null || ch == null || n.cid != ch.cid || !canEdit(s, n, aid)) {
                    return true;
                }
                for (ChatState.Msg m : pick(s.visible(ch, aid), ChatState.ids(c.opt("mids")))) {
                    n.messages.add(s.copy(m, ch.cid, m.aid));
                }
                ChatState.Note parent = s.notes.get(cmd.equals("addMessageToSubNote") ? c.optInt("parentNoteID", 0) : 0);
                if (parent != null && canSee(s, parent, aid)) {
                    for (ChatState.Msg m : pick(parent.messages, ChatState.ids(c.opt("mids2")))) {
                        n.messages.add(s.copy(m, ch.cid, m.aid));
                    }
                }
                notifyNote(s, n);
                return true;
            }
            case "deleteNote":
            case "publicNote":
            case "alterNoteName": {
                ChatState.Note n = s.notes.get(c.optInt("nid", 0));
                if (n == null || !canEdit(s, n, aid)) {
                    return true;
                }
                if (cmd.equals("deleteNote")) {
                    for (ChatState.Note sub : s.notes.values()) {
                        if (sub.nid == n.nid || sub.pnid == n.nid) {
                            sub.deleted = true;
                            s.pushAll(s.channels.get(sub.cid), null, reply("noteDeleteResponse", obj("nid", sub.nid)));
                        }
                    }
                } else if (cmd.equals("publicNote")) {
                    if (!n.isPublic) {
                        n.isPublic = true;
                        announce(s, n.cid, aid, "note", n.nid, n.name, "");
                    }
                    notifyNote(s, n);
                } else if (!c.optString("name", "").trim().isEmpty()) {
                    n.name = c.optString("name").trim();
                    notifyNote(s, n);
                }
                return true;
            }
            case "terminateNoteComment": {
                long mid = c.optLong("mid", 0);
                for (ChatState.Note n : s.notes.values()) {
                    for (Iterator<ChatState.Msg> it = n.comments.iterator(); it.hasNext(); ) {
                        ChatState.Msg m = it.next();
                        if (m.mid == mid && (m.aid == aid || canEdit(s, n, aid))) {
                            it.remove();
                            notifyNote(s, n);
                            return true;
                        }
                    }
                }
                return true;
            }
            case "terminateNoteMessage": {
                ChatState.Note n = s.notes.get(c.optInt("nid", 0));
                if (n != null && canEdit(s, n, aid) && n.messages.removeAll(pick(n.messages, ChatState.ids(c.opt("mids"))))) {
                    notifyNote(s, n);
                }
                return true;
            }
            case "createGallery": {
                ChatState.Channel ch = s.member(c.optInt("cid", 0), aid);
                String name = c.optString("name", "").trim();
                if (ch == null || name.isEmpty()) {
                    s.fail(socket, "createGalleryResponse", "gallery cannot be created");
                    return true;
                }
                ChatState.Gallery g = new ChatState.Gallery();
                g.gid = s.nextGid++;
                g.cid = ch.cid;
                g.name = name;
                g.creator = aid;
                g.isPublic = c.optBoolean("isPublic", false);
                for (ChatState.Msg m : pick(s.visible(ch, aid), ChatState.ids(c.opt("mids")))) {
                    ChatState.FileRec f = fileOf(s, m);
                    if (f != null && !g.photos.contains(f)) {
                        g.photos.add(f);
                    }
                }
                g.updated = s.now();
                s.galleries.put(g.gid, g);
                s.link.send(socket, reply("createGalleryResponse", obj("gid", g.gid, "name", g.name, "cid", g.cid)));
                if (g.isPublic) {
                    announce(s, g.cid, aid, "gallery", g.gid, g.name, c.optString("comment", ""));
                }
                return true;
            }
            case "getGalleryList":
            case "getAllGalleryList": {
                boolean all = cmd.equals("getAllGalleryList");
                int cid = c.optInt("cid", 0);
                boolean readOnly = c.optBoolean("isReadOnlyMode", true);
                JSONArray list = new JSONArray();
                for (ChatState.Gallery g : s.galleries.values()) {
                    ChatState.Channel ch = channelOf(s, g.cid, aid);
                    if (ch == null || (!all && g.cid != cid) || !(readOnly ? canSee(s, g, aid) : canEdit(s, g, aid))) {
                        continue;
                    }
                    list.put(obj("gid", g.gid, "name", g.name, "isPublic", g.isPublic, "channelName",
                            channelName(s, ch, aid), "updateTimestamp", g.updated, "isGroupDeleted", ch.deleted, "cid", g.cid));
                }
                JSONObject d = obj("list", list);
                if (!all) {
                    put(d, "cid", cid);
                }
                s.link.send(socket, reply(cmd + "Response", d));
                return true;
            }
            case "getGalleryPhoto": {
                ChatState.Gallery g = s.galleries.get(c.optInt("gid", 0));
                if (g == null || !canSee(s, g, aid)) {
                    s.fail(socket, "getGalleryPhotoResponse", "no such gallery");
                    return true;
                }
                JSONArray photos = new JSONArray();
                for (ChatState.FileRec f : g.photos) {
                    photos.put(fileJson(f, f.fid));
                }
                s.link.send(socket, reply("getGalleryPhotoResponse", obj("gid", g.gid, "name", g.name,
                        "isPublic", g.isPublic, "photos", photos)));
                return true;
            }
            case "addPhotoToGallery": {
                ChatState.Gallery g = s.galleries.get(c.optInt("gid", 0));
                ChatState.Channel ch = s.member(c.optInt("cid", 0), aid);
                if (g == null || ch == null || !canEdit(s, g, aid)) {
                    return true;
                }
                for (ChatState.Msg m : pick(s.visible(ch, aid), ChatState.ids(c.opt("mids")))) {
                    ChatState.FileRec f = fileOf(s, m);
                    if (f != null && !g.photos.contains(f)) {
                        g.photos.add(f);
                    }
                }
                notifyGallery(s, g);
                return true;
            }
            case "deleteGalleryPhoto": {
                ChatState.Gallery g = s.galleries.get(c.optInt("gid", 0));
                if (g != null && canEdit(s, g, aid)) {
                    List<Long> fids = ChatState.ids(c.opt("fids"));
                    g.photos.removeIf(f -> fids.contains((long) f.fid));
                    notifyGallery(s, g);
                }
                return true;
            }
            case "deleteGallery":
            case "publicGallery":
            case "alterGalleryName": {
                ChatState.Gallery g = s.galleries.get(c.optInt("gid", 0));
                if (g == null || !canEdit(s, g, aid)) {
                    return true;
                }
                if (cmd.equals("deleteGallery")) {
                    g.deleted = true;
                    s.pushAll(s.channels.get(g.cid), null, reply("galleryDeleteResponse", obj("gid", g.gid)));
                } else if (cmd.equals("publicGallery")) {
                    if (!g.isPublic) {
                        g.isPublic = true;
                        announce(s, g.cid, aid, "gallery", g.gid, g.name, "");
                    }
                    notifyGallery(s, g);
                } else if (!c.optString("name", "").trim().isEmpty()) {
                    g.name = c.optString("name").trim();
                    notifyGallery(s, g);
                }
                return true;
            }
            default:
                return false;
        }
    }

    static JSONObject fileJson(ChatState.FileRec f, int fid) {
        return obj("fid", fid, "size", f.data.length, "filename", f.filename, "path", f.path, "uuid", f.uuid,
                "imageWidth", f.imageWidth, "imageHeight", f.imageHeight, "uploadtimestamp", f.uploaded);
    }
}
