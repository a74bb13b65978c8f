// Stand-in for the app's form server: the endpoints of the form module (tw.com.solroro.FPCDynamicForm)
// under dynamicFormCommonAPI/, answered from the forms, lists and update answer in forms.json (beside
// users.json). A form request carries the one-time token of chatapi/getDisposableToken under the key
// groupnetToken; uploads and submissions are kept in memory.
package chatserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static chatserver.ChatState.obj;

public final class DynamicFormApi extends HttpServlet {
    public static final String PATH = "dynamicFormCommonAPI/";
    public static final String TOKEN_KEY = "groupnetToken";
    /** The message type of a form message in a chat (ChatMessage2.MessageType.DynamicForm). */
    public static final int FORM_MESSAGE_TYPE = 9;
    /** The one registered last: tests start one server at a time. */
    public static DynamicFormApi latest;

    /** One submission: the form, the account that sent it and the form with its values (formString). */
    public static final class Submission {
        public final String formId;
        public final String account;
        public final JSONObject form;

        Submission(String formId, String account, JSONObject form) {
            this.formId = formId;
            this.account = account;
            this.form = form;
        }
    }

    private final ChatState s;
    private final JSONObject data;
    private final Map<String, JSONObject> forms = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<Submission> submissions = new ArrayList<>();

    DynamicFormApi(ChatState state, Path formsFile) throws IOException, JSONException {
        this.s = state;
        this.data = new JSONObject(new String(Files.readAllBytes(formsFile), StandardCharsets.UTF_8));
        JSONArray list = data.getJSONArray("forms");
        for (int i = 0; i < list.length(); i++) {
            forms.put(list.getJSONObject(i).getString("formID"), list.getJSONObject(i));
        }
    }

    /** Serves the form endpoints under /dynamicFormCommonAPI/ of the chat server's context. */
    static void register(ServletContextHandler context, ChatState state, Path formsFile) throws IOException, JSONException {
        latest = new DynamicFormApi(state, formsFile);
        ServletHolder holder = new ServletHolder(latest);
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(holder, "/" + PATH + "*");
    }

    /** The submissions of a form so far, oldest first. */
    public List<Submission> submissions(String formId) {
        synchronized (s) {
            List<Submission> out = new ArrayList<>();
            for (Submission sub : submissions) {
                if (sub.formId.equals(formId)) {
                    out.add(sub);
                }
            }
            return out;
        }
    }

    /**
     * Posts a form message from account into the group named group, as the systems that hand out
     * forms do: its text is the form's title and its extra the form's address under serverUrl.
     * Returns the message id.
     */
    public long postForm(String serverUrl, String account, String group, String formId) {
        synchronized (s) {
            ChatState.User u = s.byAccount(account);
            for (ChatState.Channel ch : s.channels.values()) {
                if (ch.isGroup && !ch.deleted && ch.name.equals(group) && ch.perm.containsKey(u.aid)) {
                    ChatState.Msg m = s.newMsg(ch, u.aid, FORM_MESSAGE_TYPE, forms.get(formId).optString("formTitle"));
                    m.extra = serverUrl + PATH + "getForm?formId=" + formId;
                    s.post(ch, m, null);
                    return m.mid;
                }
            }
            throw new IllegalArgumentException("no group " + group + " of " + account);
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getRequestURI().replaceFirst("^/+", "").substring(PATH.length());
        String api = "http://" + (req.getHeader("Host") == null ? "127.0.0.1" : req.getHeader("Host")) + "/" + PATH;
        Map<String, String> p = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        try {
            String type = req.getContentType();
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                for (Part part : req.getParts()) {
                    if (part.getSubmittedFileName() != null) {
                        fileName = part.getSubmittedFileName();
                        file = HttpApi.readAll(part.getInputStream());
                    } else {
                        p.put(part.getName(), new String(HttpApi.readAll(part.getInputStream()), StandardCharsets.UTF_8));
                    }
                }
            } else {
                for (String k : req.getParameterMap().keySet()) {
                    p.put(k, req.getParameter(k));
                }
            }
        } catch (Exception e) {
            resp.sendError(400, e.toString());
            return;
        }
        Object out;
        synchronized (s) {
            try {
                out = route(path, p, fileName, file, api);
            } catch (JSONException e) {
                resp.sendError(500, e.toString());
                return;
            }
        }
        if (out == null) {
            resp.sendError(404);
        } else if (out instanceof byte[]) {
            resp.setContentType(HttpApi.contentType(path));
            resp.getOutputStream().write((byte[]) out);
        } else {
            resp.setContentType("application/json; charset=utf-8");
            resp.getOutputStream().write(out.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object route(String path, Map<String, String> p, String fileName, byte[] file, String api) throws JSONException {
        // Addresses that the module fetches without a token: the selection lists and the files.
        if (path.equals("selectionForm")) {
            return selectionForm(p, api);
        }
        if (path.equals("search")) {
            return search(p);
        }
        if (path.startsWith("tempfile/")) {
            return uploads.get(path.substring("tempfile/".length()).split("/")[0]);
        }
        if (path.startsWith("file/")) {
            return sampleFile(path.substring("file/".length()));
        }
        ChatState.User u = userOf(p.get(TOKEN_KEY));
        if (u == null) {
            return obj("result", "FAIL", "msg", "invalid token");
        }
        switch (path) {
            case "getFormList":
                return formAnswer(listForm(), api);
            case "getForm": {
                JSONObject form = forms.get(value(p, "formId"));
                return form == null ? obj("result", "FAIL", "msg", "no such form") : formAnswer(form, api);
            }
            case "getFormById": {
                JSONObject form = lastOf(value(p, "formId"));
                if (form == null) {
                    return obj("result", "FAIL", "msg", "no such form");
                }
                return obj("result", "SUCCESS", "formJson", obj("formJson", formAnswer(form, api).toString()));
            }
            case "tempupload": {
                if (file == null) {
                    return obj("result", "FAIL", "msg", "no file");
                }
                String id = UUID.randomUUID().toString();
                uploads.put(id, file);
                return obj("result", "SUCCESS", "data", obj("fileurl", api + "tempfile/" + id + "/" + fileName,
                        "originalname", fileName));
            }
            case "submit": {
                JSONObject form;
                try {
                    form = new JSONObject(value(p, "formString"));
                } catch (Exception e) {
                    return obj("result", "FAIL", "msg", "formString is not a form");
                }
                if (!forms.containsKey(value(p, "formId"))) {
                    return obj("result", "FAIL", "msg", "no such form");
                }
                submissions.add(new Submission(value(p, "formId"), u.account, form));
                return obj("result", "SUCCESS", "msg", "");
            }
            case "checkAppUpdateInformation": {
                JSONObject update = data.getJSONObject("update");
                return obj("result", "APP_FORCE_UPDATE", "updateComment", update.getString("updateComment"),
                        "storeAppURL", update.getString("storeAppURL"));
            }
            default:
                return null;
        }
    }

    private static String value(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    /** The account whose access token hashes to the one-time token, as chatapi/getDisposableToken hands it out. */
    private ChatState.User userOf(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, Integer> e : s.tokens.entrySet()) {
            if (ChatState.sha256(e.getKey()).equals(token)) {
                return s.user(e.getValue());
            }
        }
        return null;
    }

    /** A form answer: the definition (or a stored form) with {api} filled in. */
    private JSONObject formAnswer(JSONObject form, String api) throws JSONException {
        JSONObject body = new JSONObject(form.toString().replace("{api}", api));
        return obj("result", "SUCCESS", "storeAppURL", "", "updateComment", "", "data", body);
    }

    /** The form last sent under formId, or its definition when none was sent yet. */
    private JSONObject lastOf(String formId) {
        for (int i = submissions.size() - 1; i >= 0; i--) {
            if (submissions.get(i).formId.equals(formId)) {
                return submissions.get(i).form;
            }
        }
        return forms.get(formId);
    }

    /** The form of all forms: one label a form, each opening its form. */
    private JSONObject listForm() throws JSONException {
        JSONArray cells = new JSONArray();
        for (JSONObject form : forms.values()) {
            cells.put(obj("type", "label", "title", form.getString("formTitle"), "actions",
                    new JSONArray().put(obj("actionType", "form", "url", "{api}getForm?formId=" + form.getString("formID")))));
        }
        return obj("formID", "", "formTitle", "Forms", "versionCode", data.getInt("versionCode"),
                "cells", cells, "buttons", new JSONArray());
    }

    /** The form of a selection list: its title and a search button (a GET one for multiple=1). */
    private Object selectionForm(Map<String, String> p, String api) throws JSONException {
        JSONObject list = data.getJSONObject("lists").optJSONObject(value(p, "list"));
        if (list == null) {
            return null;
        }
        JSONObject button = value(p, "multiple").equals("1")
                ? obj("name", "Search", "type", "searchGet", "url", api + "search?list=" + value(p, "list") + "&pattern=")
                : obj("name", "Search", "type", "searchPost", "url", api + "search?list=" + value(p, "list"));
        return obj("result", "SUCCESS", "data", obj("formID", "", "formTitle", list.getString("title"),
                "cells", new JSONArray(), "buttons", new JSONArray().put(button)));
    }

    /** The items of a list whose name holds the pattern (any case), each with its key-value row. */
    private Object search(Map<String, String> p) throws JSONException {
        JSONObject list = data.getJSONObject("lists").optJSONObject(value(p, "list"));
        if (list == null) {
            return null;
        }
        String pattern = value(p, "pattern").trim().toLowerCase(Locale.ROOT);
        JSONArray items = list.getJSONArray("items");
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!item.getString("name").toLowerCase(Locale.ROOT).contains(pattern)) {
                continue;
            }
            JSONArray row = new JSONArray()
                    .put(obj("title", "Name", "color", "", "size", 14))
                    .put(obj("title", item.getString("name"), "color", "", "size", 16))
                    .put(obj("title", "Dept", "color", "", "size", 14))
                    .put(obj("title", item.getString("dept"), "color", "", "size", 14));
            out.put(obj("id", item.getString("id"), "name", item.getString("name"), "isSelected", false,
                    "isRemove", false, "jsonString", item.toString(), "keyValueArray", row));
        }
        return obj("result", "SUCCESS", "data", out);
    }

    /** The files the forms show: a small picture for .png, a few bytes of text otherwise. */
    private static byte[] sampleFile(String name) {
        if (name.endsWith(".png")) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    img.setRGB(x, y, new Color(0x26, 0xA6, 0x9A).getRGB());
                }
            }
            return Images.encode(img, "png");
        }
        return ("Sample file " + name).getBytes(StandardCharsets.UTF_8);
    }
}
