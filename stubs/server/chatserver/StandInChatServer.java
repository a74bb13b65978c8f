// Stand-in for the app's chat server: one Jetty server on a loopback port serving the Socket.IO v4
// session (paths /socket.io/socket4 and /socket.io/socket4vip) and the HTTP endpoints (chatapi/,
// upload/, channelexporter/), all worked in memory from the accounts in users.json.
package chatserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoServerOptions;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

public final class StandInChatServer {
    public static final String[] SOCKET_PATHS = {"/socket.io/socket4", "/socket.io/socket4vip"};

    private final Path dataFile;
    private Server jetty;
    private EngineIoServer engineIo;
    private ChatState state;
    private int port;
    /** Prints each socket command as it arrives (the standalone run turns it on). */
    public boolean verbose;
    private ExecutorService worker;
    private final Map<SocketIoSocket, String> sessions = new HashMap<>();
    private final Map<Integer, Set<SocketIoSocket>> sockets = new HashMap<>();

    public StandInChatServer() {
        this(defaultDataFile());
    }

    public StandInChatServer(Path dataFile) {
        this.dataFile = dataFile;
    }

    /** users.json beside this source: -Dchatserver.data names another file. */
    public static Path defaultDataFile() {
        String given = System.getProperty("chatserver.data");
        if (given != null && !given.isEmpty()) {
            return Paths.get(given);
        }
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path p = dir.resolve("stubs/server/users.json");
            if (Files.exists(p)) {
                return p;
            }
        }
        return Paths.get("stubs/server/users.json");
    }

    /** Starts on 127.0.0.1 at port (0 takes a free one) with fresh state; returns the bound port. */
    public synchronized int start(int port) throws Exception {
        state = new ChatState(dataFile, new ChatState.Link() {
            @Override
            public void send(Object socket, JSONObject message) {
                ((SocketIoSocket) socket).send("message", message);
            }

            @Override
            public void sendUser(int aid, Object exceptSocket, JSONObject message) {
                for (SocketIoSocket s : new ArrayList<>(sockets.getOrDefault(aid, new LinkedHashSet<>()))) {
                    if (s != exceptSocket) {
                        s.send("message", message);
                    }
                }
            }
        });
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "stand-in chat server");
            t.setDaemon(true);
            return t;
        });
        EngineIoServerOptions options = EngineIoServerOptions.newFromDefault();
        options.setAllowedCorsOrigins(EngineIoServerOptions.ALLOWED_CORS_ORIGIN_ALL);
        engineIo = new EngineIoServer(options);
        SocketIoServer socketIo = new SocketIoServer(engineIo);
        SocketIoNamespace namespace = socketIo.namespace("/");
        namespace.on("connection", args -> onConnection((SocketIoSocket) args[0]));

        jetty = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        ServletHolder engineHolder = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                engineIo.handleRequest(req, resp);
            }
        });
        engineHolder.setAsyncSupported(true);
        for (String path : SOCKET_PATHS) {
            context.addServlet(engineHolder, path + "/*");
        }
        ServletHolder api = new ServletHolder(new HttpApi(state));
        api.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(api, "/");
        DynamicFormApi.register(context, state, dataFile.resolveSibling("forms.json"));
        NativeWebSocketServletContainerInitializer.configure(context, (servletContext, config) -> {
            for (String path : SOCKET_PATHS) {
                config.addMapping(path + "/*", (request, response) -> new JettyWebSocketHandler(engineIo));
            }
        });
        WebSocketUpgradeFilter.configure(context);
        jetty.setHandler(context);
        jetty.setStopTimeout(1000);
        jetty.start();
        this.port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
        return this.port;
    }

    public synchronized void stop() throws Exception {
        if (jetty != null) {
            jetty.stop();
            engineIo.shutdown();
            worker.shutdownNow();
            jetty = null;
        }
        sessions.clear();
        sockets.clear();
    }

    /** The base URL the app takes as a server address: http://127.0.0.1:<port>/ */
    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    /**
     * The push notifications this server would have handed to a push cloud for an account (a new
     * message for each other member, a call for the callee), taken out of the queue.
     */
    public List<JSONObject> takePushes(String account) {
        synchronized (state) {
            return state.takePushes(state.byAccount(account).aid);
        }
    }

    /** The download-click and screenshot logs the app has sent so far, oldest first. */
    public List<JSONObject> logs() {
        synchronized (state) {
            return new ArrayList<>(state.logs);
        }
    }

    /** The server's record of the call in a channel (state, by, callTime), or null before any. */
    public JSONObject call(int cid) {
        synchronized (state) {
            JSONObject call = state.calls.get(cid);
            return call == null ? null : ChatState.obj("caller", call.opt("caller"), "isVideoCall", call.opt("isVideoCall"),
                    "state", call.opt("state"), "by", call.opt("by"), "callTime", call.opt("callTime"));
        }
    }

    /** The push tokens an account's app last gave with tokenVerify: pushToken (FCM) and JPushToken. */
    public JSONObject pushTokens(String account) {
        synchronized (state) {
            ChatState.User u = state.byAccount(account);
            return ChatState.obj("pushToken", u.pushToken, "JPushToken", u.jpushToken);
        }
    }

    /**
     * A channel as an account sees it (its channel-list fields, isHide among them), with what only
     * the server knows: groupname, deleted, and roles {account: 100 owner, 50 manager, 0 member};
     * null when there is no such channel.
     */
    public JSONObject channel(String account, int cid) {
        synchronized (state) {
            ChatState.Channel ch = state.channels.get(cid);
            if (ch == null) {
                return null;
            }
            JSONObject o = state.channelJson(ch, state.byAccount(account));
            JSONObject roles = new JSONObject();
            for (Map.Entry<Integer, Integer> e : ch.perm.entrySet()) {
                ChatState.put(roles, state.user(e.getKey()).account, e.getValue());
            }
            ChatState.put(o, "groupname", ch.name, "deleted", ch.deleted, "roles", roles);
            return o;
        }
    }

    /** The cids of the groups of that name that are not deleted, oldest first. */
    public List<Integer> groupsNamed(String name) {
        synchronized (state) {
            List<Integer> cids = new ArrayList<>();
            for (ChatState.Channel ch : state.channels.values()) {
                if (ch.isGroup && !ch.deleted && ch.name.equals(name)) {
                    cids.add(ch.cid);
                }
            }
            return cids;
        }
    }

    /** The accounts an account has as friends (hidden ones too). */
    public List<String> friends(String account) {
        synchronized (state) {
            List<String> accounts = new ArrayList<>();
            for (int aid : state.byAccount(account).friends.keySet()) {
                accounts.add(state.user(aid).account);
            }
            return accounts;
        }
    }

    /** The notes of a channel, deleted ones too: nid, pnid, name, isPublic, deleted, texts (its messages' texts). */
    public List<JSONObject> notes(int cid) {
        synchronized (state) {
            List<JSONObject> out = new ArrayList<>();
            for (ChatState.Note n : state.notes.values()) {
                if (n.cid == cid) {
                    List<String> texts = new ArrayList<>();
                    n.messages.forEach(m -> texts.add(m.message));
                    out.add(ChatState.obj("nid", n.nid, "pnid", n.pnid, "name", n.name, "isPublic", n.isPublic,
                            "deleted", n.deleted, "texts", new JSONArray(texts)));
                }
            }
            return out;
        }
    }

    /** The galleries of a channel, deleted ones too: gid, name, isPublic, deleted, photos (file names). */
    public List<JSONObject> galleries(int cid) {
        synchronized (state) {
            List<JSONObject> out = new ArrayList<>();
            for (ChatState.Gallery g : state.galleries.values()) {
                if (g.cid == cid) {
                    List<String> photos = new ArrayList<>();
                    g.photos.forEach(f -> photos.add(f.filename));
                    out.add(ChatState.obj("gid", g.gid, "name", g.name, "isPublic", g.isPublic, "deleted", g.deleted, "photos", new JSONArray(photos)));
                }
            }
            return out;
        }
    }

    /** The texts of a channel's messages, oldest first. */
    public List<String> texts(int cid) {
        synchronized (state) {
            List<String> out = new ArrayList<>();
            state.channels.get(cid).messages.forEach(m -> out.add(m.message));
            return out;
        }
    }

    /** The file names in an account's cloud files. */
    public List<String> cloudFiles(String account) {
        synchronized (state) {
            List<String> out = new ArrayList<>();
            state.cloud.getOrDefault(state.byAccount(account).aid, new ArrayList<>()).forEach(e -> out.add(e.file.filename));
            return out;
        }
    }

    static JSONObject json(Object[] args) {
        if (args.length > 0 && args[0] instanceof JSONObject) {
            return (JSONObject) args[0];
        }
        try {
            return new JSONObject(args.length > 0 && args[0] != null ? args[0].toString() : "{}");
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Socket events are worked one at a time on the worker thread, never on the thread that
     * delivered them: engine.io holds a socket's lock while it delivers, and an answer to another
     * socket must not wait for it.
     */
    private void later(Runnable work) {
        worker.execute(() -> {
            synchronized (state) {
                try {
                    work.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void onConnection(SocketIoSocket socket) {
        socket.on("tokenVerify", args -> later(() -> {
            JSONObject c = json(args);
            int aid = state.verify(c);
            if (aid == 0) {
                socket.send("message", ChatState.obj("command", "tokenVerifyResponse",
                        "error", "invalid access token", "code", 1001));
                return;
            }
            unbind(socket);
            sessions.put(socket, c.optString("accessToken"));
            sockets.computeIfAbsent(aid, k -> new LinkedHashSet<>()).add(socket);
            socket.send("message", ChatState.reply("tokenVerifyResponse", ChatState.obj("aid", aid)));
            int update = state.updateCode(c.optString("appVersion", ""));
            if (update != 0) {
                JSONObject notice = state.updateNotice(update);
                notice.remove("error");
                ChatState.put(notice, "command", "updateApp");
                socket.send("message", notice);
            }
        }));
        socket.on("command", args -> later(() -> {
            JSONObject c = json(args);
            Integer aid = state.tokens.get(sessions.getOrDefault(socket, ""));
            if (aid == null) {
                socket.send("message", ChatState.obj("command", c.optString("command", "") + "Response",
                        "error", "token not verified", "code", 1001));
                return;
            }
            if (verbose) {
                System.out.println(state.user(aid).account + " -> " + c);
            }
            try {
                state.command(socket, aid, c);
            } catch (RuntimeException e) {
                e.printStackTrace();
                socket.send("message", ChatState.obj("command", c.optString("command", "") + "Response",
                        "error", e.toString(), "code", 500));
            }
        }));
        socket.on("encryptedCommand", args -> later(() -> socket.send("message", ChatState.obj("command",
                "encryptedCommandResponse", "error", "this server offers no encrypted session", "code", 400))));
        socket.on("disconnect", args -> later(() -> unbind(socket)));
    }

    private void unbind(SocketIoSocket socket) {
        sessions.remove(socket);
        for (Set<SocketIoSocket> set : sockets.values()) {
            set.remove(socket);
        }
    }

    /**
     * Starts the server alone: arguments [port [users.json]], or -Dchatserver.port (8080 when
     * neither is given); port 0 takes a free one.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("chatserver.port", 8080);
        StandInChatServer server = args.length > 1 ? new StandInChatServer(Paths.get(args[1])) : new StandInChatServer();
        server.verbose = true;
        int bound = server.start(port);
        System.out.println("Stand-in chat server on http://127.0.0.1:" + bound + "/ (accounts from " + server.dataFile + ")");
        server.jetty.join();
    }
}
