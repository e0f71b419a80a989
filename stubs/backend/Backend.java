// Stand-in for the app's backend: a small HTTPS server on 127.0.0.1:18443 that answers every
// action the client sends (POST /<name>.php with form fields, dispatched on "action"), keeps its
// state in memory and serves placeholder images, story files and the terms/privacy texts.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {
    public static final int PORT = 18443;
    public static final String SITE = "https://127.0.0.1:" + PORT + "/";

    public static class User {
        public String id, name = "", email = "", age = "", from = "", desc = "";
        public boolean vip, blocked, rated;
        public int messagesSent, generations, creations, activeGirlfriend;
        public long lastGenerate;
        public String lastImage = "";
        public int[] lastChoices = new int[0];
    }

    public static class Girlfriend {
        public int id, age, typePos, hair, appearance, figure;
        public String name, type, from, interests, photo, owner = "";
        public boolean isPublic = true;
    }

    public static class Post {
        public int id, girlfriendId;
        public String text, photo, forUser;
        public long time = System.currentTimeMillis();
        public final Set<String> likes = new HashSet<>();
    }

    public static class Message {
        public int id;
        public String sender, text;
        public boolean read;
        public long time = System.currentTimeMillis();
    }

    public static class Chat {
        public final List<Message> messages = new ArrayList<>();
        public final Map<Integer, String> media = new LinkedHashMap<>();
        public String summary = "";
    }

    public static class Story {
        public int id, girlfriendId;
        public String link;
    }

    // Rules (reset() restores these values).
    public int postsLimit, messLimit, paysActive, freeFollows, freeMessages, rateBonus, freeCreations,
            maxCreations, maxGenerations;
    public long intervalMs;
    public String latestVersion;

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<Integer, Girlfriend> girlfriends = new LinkedHashMap<>();
    public final Map<String, LinkedHashSet<Integer>> follows = new HashMap<>();
    public final List<Post> posts = new ArrayList<>();
    public final Map<String, Chat> chats = new HashMap<>();
    public final Map<String, LinkedHashSet<Integer>> favourites = new HashMap<>();
    public final List<Story> stories = new ArrayList<>();
    public final List<Map<String, String>> support = new ArrayList<>();

    private int nextGirlfriendId, nextId;
    private final Random random = new Random(7);
    private static Backend instance;

    static final String[] TYPES = {"", "Ordinary", "Mysterious", "Shy", "Flirty", "Optimistic", "Pessimistic"},
            APPEARANCE = {"", "slavic", "black", "latina", "asian", "indian", "arab"},
            FIGURE = {"", "slim", "fit", "hourglass", "curvy"},
            EYES = {"", "brown", "blue", "gray", "green", "hazel"},
            HAIR = {"", "blonde", "brunette", "red", "white", "black", "blue"},
            HAIR_LENGTH = {"", "long", "short"},
            BREAST = {"", "small", "medium", "big"},
            TATTOO = {"", "no tattoo", "tattoo"},
            GLASSES = {"", "no glasses", "glasses", "sunglasses"},
            CITIES = {"", "Moscow", "Lagos", "Lima", "Tokyo", "Mumbai", "Cairo"};

    public static synchronized Backend start() {
        if (instance == null) {
            Backend b = new Backend();
            b.reset();
            try {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                char[] pass = "changeit".toCharArray();
                try (InputStream in = new FileInputStream("stubs/backend/backend.p12")) {
                    ks.load(in, pass);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pass);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backend");
                    t.setDaemon(true);
                    return t;
                }));
                server.createContext("/", b::handle);
                server.start();
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in failed to start", e);
            }
            instance = b;
        }
        return instance;
    }

    /** Drops all state and seeds the public girlfriends again. */
    public synchronized void reset() {
        postsLimit = 10; messLimit = 100; paysActive = 1; freeFollows = 3; freeMessages = 20; rateBonus = 10;
        freeCreations = 1; maxCreations = 10; maxGenerations = 20; intervalMs = 2000; latestVersion = "1.0.0";
        users.clear(); girlfriends.clear(); follows.clear(); posts.clear(); chats.clear();
        favourites.clear(); stories.clear(); support.clear();
        nextGirlfriendId = 1; nextId = 1;
        String[][] seeds = {
                {"Anna", "23", "4", "Moscow", "music, dancing, movies", "1", "1", "2"},
                {"Maria", "25", "3", "Madrid", "reading, art, cooking", "2", "3", "1"},
                {"Sofia", "21", "5", "Rome", "traveling, yoga, languages", "3", "1", "3"},
                {"Yuki", "24", "2", "Tokyo", "gaming, technologies, art", "5", "4", "1"},
                {"Amira", "27", "1", "Dubai", "pets, cooking, traveling", "2", "6", "4"},
                {"Lena", "22", "6", "Berlin", "cars, music, reading", "4", "1", "2"}};
        for (String[] s : seeds) {
            Girlfriend g = addGirlfriend("", s[0], Integer.parseInt(s[1]), TYPES[Integer.parseInt(s[2])], s[3], s[4], true);
            g.typePos = Integer.parseInt(s[2]); g.hair = Integer.parseInt(s[5]);
            g.appearance = Integer.parseInt(s[6]); g.figure = Integer.parseInt(s[7]);
            for (String interest : interests(g)) addPost(g, postText(g, interest), null);
            if (g.id <= 4) addStory(g);
        }
        // A few other users, so followers and "most popular" have something to count.
        for (int i = 1; i <= 3; i++) for (int id = 1; id <= 4 - i; id++) follow("demo" + i, id);
    }

    // ---------------------------------------------------------------- state helpers (tests use them too)

    public synchronized User user(String id) {
        return users.computeIfAbsent(id, k -> { User u = new User(); u.id = k; return u; });
    }

    public synchronized Girlfriend addGirlfriend(String owner, String name, int age, String type, String from, String interests, boolean isPublic) {
        Girlfriend g = new Girlfriend();
        g.id = nextGirlfriendId++;
        g.owner = owner; g.name = name; g.age = age; g.type = type; g.from = from; g.interests = interests; g.isPublic = isPublic;
        g.photo = imageUrl("" + nextId++);
        girlfriends.put(g.id, g);
        return g;
    }

    public synchronized Post addPost(Girlfriend g, String text, String forUser) {
        Post p = new Post();
        p.id = nextId++; p.girlfriendId = g.id; p.text = text; p.photo = imageUrl("" + nextId++); p.forUser = forUser;
        posts.add(p);
        return p;
    }

    public synchronized Story addStory(Girlfriend g) {
        Story s = new Story();
        s.id = nextId++; s.girlfriendId = g.id; s.link = SITE + "story/" + s.id + ".mp4";
        stories.add(s);
        return s;
    }

    public synchronized void follow(String userId, int girlfriendId) {
        user(userId);
        follows.computeIfAbsent(userId, k -> new LinkedHashSet<>()).add(girlfriendId);
    }

    public synchronized Set<Integer> followed(String userId) {
        return follows.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    public synchronized int followers(int girlfriendId) {
        int n = 0;
        for (Set<Integer> s : follows.values()) if (s.contains(girlfriendId)) n++;
        return n;
    }

    public synchronized Chat chat(String userId, int girlfriendId) {
        return chats.computeIfAbsent(userId + "#" + girlfriendId, k -> new Chat());
    }

    public synchronized Message addMessage(Chat c, String sender, String text, boolean read) {
        Message m = new Message();
        m.id = nextId++; m.sender = sender; m.text = text; m.read = read;
        c.messages.add(m);
        return m;
    }

    public static String imageUrl(String key) {
        return SITE + "img/" + key + ".png";
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", png(path.substring(5, path.length() - 4)));
            } else if (path.startsWith("/story/")) {
                send(ex, 200, "video/mp4", ("placeholder story " + path).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".txt")) {
                String text = texts(path.substring(1));
                send(ex, text == null ? 404 : 200, "text/plain; charset=utf-8", (text == null ? "not found" : text).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".php") && ex.getRequestMethod().equals("POST")) {
                Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String reply;
                synchronized (this) {
                    reply = dispatch(p.getOrDefault("action", ""), p);
                }
                boolean json = reply.startsWith("[") || reply.startsWith("{");
                send(ex, reply.equals("unknown_action") ? 400 : 200,
                        json ? "application/json; charset=utf-8" : "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain; charset=utf-8", "server_error".getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return p;
    }

    // ---------------------------------------------------------------- actions

    private String dispatch(String action, Map<String, String> p) {
        String uid = p.getOrDefault("user_id", "").trim();
        if (action.equals("app_launch")) return launch(uid);
        if (uid.isEmpty()) return "no_user";
        User u = user(uid);
        int gid = num(p.get("girlfriend_id"));
        Girlfriend g = girlfriends.get(gid);
        switch (action) {
            case "load_user_info": return userInfo(u, p);
            case "save_user_info":
                if (p.getOrDefault("user_name", "").isBlank()) return "error";
                u.name = p.get("user_name").trim(); u.age = p.getOrDefault("user_age", "").trim();
                u.from = p.getOrDefault("user_from", "").trim(); u.desc = p.getOrDefault("user_desc", "").trim();
                return "success";
            case "change_user_email": {
                String e = p.getOrDefault("email", "").trim();
                if (!e.contains("@") || !e.contains(".")) return "not_correct_email";
                u.email = e;
                return "success";
            }
            case "send_support": {
                if (p.getOrDefault("text", "").isBlank()) return "error";
                Map<String, String> s = new HashMap<>(p);
                s.keySet().removeIf(k -> k.startsWith("user_") && !k.equals("user_id"));
                support.add(s);
                return "success";
            }
            case "set_rate_app": u.rated = true; return "success";
            case "pay_vip_activate": {
                String status = p.getOrDefault("status", "").trim();
                if (!status.equals("SUCCESS") && !status.equals("CONFIRMED")) return "payment_not_paid";
                u.vip = true;
                return "success";
            }
            case "generate_random_post": {
                List<Integer> ids = new ArrayList<>(followed(uid));
                if (ids.isEmpty()) return "no_girlfriends";
                Girlfriend f = girlfriends.get(ids.get(random.nextInt(ids.size())));
                List<String> in = interests(f);
                addPost(f, postText(f, in.get(random.nextInt(in.size()))), uid);
                return "success";
            }
            case "load_my_girlfriends": {
                List<String> out = new ArrayList<>();
                for (int id : followed(uid)) {
                    Girlfriend f = girlfriends.get(id);
                    if (f != null) out.add(obj("id", f.id, "name", f.name, "age", f.age, "type", f.type, "from_", f.from, "photo", f.photo));
                }
                return arr(out);
            }
            case "load_posts_feed": return feed(uid, Math.max(1, num(p.get("feed_index"))));
            case "set_post_like": {
                for (Post post : posts) if (post.id == num(p.get("id"))) {
                    if (num(p.get("set")) == 1) post.likes.add(uid); else post.likes.remove(uid);
                    return "success";
                }
                return "not_found";
            }
            case "load_girlfriends_generate": return generated(p);
            case "load_sub_girlfriends": {
                List<Girlfriend> list = publicGirlfriends();
                list.sort((a, b) -> followers(b.id) - followers(a.id));
                List<String> out = new ArrayList<>();
                for (Girlfriend f : list) out.add(obj("name", f.name, "photo", f.photo));
                return arr(out);
            }
            case "load_girlfriend_info": {
                Girlfriend f = girlfriends.get(num(p.get("id")));
                if (!visible(f, uid)) return "[]";
                boolean hasStory = stories.stream().anyMatch(s -> s.girlfriendId == f.id);
                return arr(List.of(obj("name", f.name, "age", f.age, "photo", f.photo, "userid", f.owner, "from_", f.from,
                        "type", f.type, "followers", followers(f.id), "interests", f.interests, "status", f.isPublic ? 1 : 2,
                        "stories", hasStory ? "1" : "0")));
            }
            case "load_girlfriend_photos": {
                Girlfriend f = girlfriends.get(num(p.get("id")));
                if (!visible(f, uid)) return "[]";
                List<String> out = new ArrayList<>(List.of(obj("id", 0, "photo", f.photo)));
                for (Post post : posts) if (post.girlfriendId == f.id && (post.forUser == null || post.forUser.equals(uid)))
                    out.add(obj("id", post.id, "photo", post.photo));
                return arr(out);
            }
            case "follow_girlfriend": {
                Girlfriend f = girlfriends.get(num(p.get("id")));
                if (num(p.get("param")) == 0) { followed(uid).remove(num(p.get("id"))); return "success"; }
                if (!visible(f, uid)) return "cannot_follow_girlfriend";
                if (followed(uid).contains(f.id)) return "success";
                if (!u.vip && followed(uid).size() >= freeFollows) return "need_activate_vip_status";
                follow(uid, f.id);
                return "success";
            }
            case "change_girlfriend_name": {
                if (g == null || !g.owner.equals(uid)) return "not_owner";
                String name = p.getOrDefault("girlfriend_name", "").trim();
                if (!goodName(name, 35)) return "not_correct_girlfriend_name";
                g.name = name;
                return "success";
            }
            case "status_girlfriend": {
                Girlfriend f = girlfriends.get(num(p.get("id")));
                int st = num(p.get("status"));
                if (f == null || !f.owner.equals(uid) || (st != 1 && st != 2)) return "not_owner";
                f.isPublic = st == 1;
                return "success";
            }
            case "add_to_favorites":
                if (!visible(g, uid)) return "not_found";
                favourites.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(g.id);
                return "success";
            case "load_my_favorites": {
                List<String> out = new ArrayList<>();
                for (int id : favourites.getOrDefault(uid, new LinkedHashSet<>())) {
                    Girlfriend f = girlfriends.get(id);
                    if (f != null) out.add(obj("girlfriend_id", f.id, "girlfriend_name", f.name, "girlfriend_age", f.age,
                            "girlfriend_type", f.type, "girlfriend_photo", f.photo));
                }
                return arr(out);
            }
            case "delete_from_favorites":
                return favourites.getOrDefault(uid, new LinkedHashSet<>()).remove(gid) ? "success" : "not_found";
            case "clear_my_favorites": favourites.remove(uid); return "success";
            case "load_girls_stories": return stories(u, gid);
            case "generate_new_girlfriend": return generate(u, p);
            case "create_new_girlfriend": return create(u, p);
            case "load_my_chats": return myChats(uid);
            case "chat_mark_all_read":
                for (Map.Entry<String, Chat> e : chats.entrySet())
                    if (e.getKey().startsWith(uid + "#")) for (Message m : e.getValue().messages) m.read = true;
                return "success";
            case "chat_all_delete": chats.keySet().removeIf(k -> k.startsWith(uid + "#")); return "success";
            case "chat_all_unfollow": followed(uid).clear(); return "success";
            case "chat_girlfriend_delete":
                if (g == null) return "not_found";
                chats.remove(uid + "#" + gid);
                return "success";
            case "load_girlfriend_dialog": return dialog(uid, gid, num(p.get("last_id")));
            case "send_to_chat": return sendToChat(u, girlfriends.get(num(p.get("recipient"))), p);
            case "summarize_girlfriend_chat": {
                if (g == null) return "not_found";
                Chat c = chat(uid, gid);
                List<String> words = new ArrayList<>();
                for (Message m : c.messages) if (m.sender.equals(uid)) { String t = topic(m.text); if (t != null && !words.contains(t)) words.add(t); }
                c.summary = words.isEmpty() ? "" : String.join(", ", words.subList(Math.max(0, words.size() - 3), words.size()));
                return "success";
            }
            case "chat_active_mode": {
                int on = num(p.get("activate"));
                if (on == 2) { u.activeGirlfriend = 0; return "success"; }
                if (on != 1 || g == null) return "error";
                u.activeGirlfriend = g.id;
                String last = shorten(p.getOrDefault("girlfriend_mess", ""));
                addMessage(chat(uid, gid), "" + g.id, "I am glad you want to hear from me more often, " + nameOf(u) + "!"
                        + (last.isEmpty() ? "" : " I still think about what I told you: \"" + last + "\".")
                        + " Tell me something about " + interests(g).get(0) + ".", false);
                return "success";
            }
            case "chat_load_media": {
                List<String> out = new ArrayList<>();
                for (Map.Entry<Integer, String> e : chat(uid, gid).media.entrySet()) out.add(obj("id", e.getKey(), "photo", e.getValue()));
                return arr(out);
            }
            case "delete_chat_media":
                for (Map.Entry<String, Chat> e : chats.entrySet())
                    if (e.getKey().startsWith(uid + "#") && e.getValue().media.remove(num(p.get("id"))) != null) return "success";
                return "not_found";
            default: return "unknown_action";
        }
    }

    private String launch(String uid) {
        boolean blocked = !uid.isEmpty() && user(uid).blocked;
        return arr(List.of(obj("google_client_id", "", "posts_limit", postsLimit, "mess_limit", messLimit, "pays_active", paysActive,
                "tip_text", "\u0421\u043e\u0432\u0435\u0442: \u043d\u0430\u043f\u0438\u0448\u0438\u0442\u0435 \u0435\u0439 \u043f\u0435\u0440\u0432\u044b\u043c!",
                "tip_text_en", "Tip: write to her first!", "vk_link", "https://vk.com/",
                "button_life_ru", "\u0413\u043e\u0434 \u2014 999 \u20bd", "button_sub_ru", "\u041c\u0435\u0441\u044f\u0446 \u2014 199 \u20bd",
                "button_life_en", "Year: 999 RUB", "button_sub_en", "Month: 199 RUB",
                "package_rus", "com.app.myaigirlfriend", "version_rus", latestVersion,
                "package_google", "com.app.myaigirlfriend", "version_google", latestVersion, "block", blocked ? "1" : "0")));
    }

    private String userInfo(User u, Map<String, String> p) {
        if (u.name.isEmpty()) u.name = p.getOrDefault("user_name", "").trim();
        if (u.email.isEmpty()) u.email = p.getOrDefault("user_email", "").trim();
        boolean unread = false;
        for (Map.Entry<String, Chat> e : chats.entrySet())
            if (e.getKey().startsWith(u.id + "#")) for (Message m : e.getValue().messages) unread |= !m.read;
        return obj("name", u.name, "userid", u.id, "email", u.email, "unread_mess", unread ? "1" : "0", "block", u.blocked ? "1" : "0",
                "vip", u.vip ? "1" : "0", "rate", u.rated ? "1" : "0", "mess_all", u.messagesSent,
                "age", u.age, "from", u.from, "desc", u.desc);
    }

    private String feed(String uid, int page) {
        List<Post> list = new ArrayList<>();
        for (Post post : posts)
            if (followed(uid).contains(post.girlfriendId) && (post.forUser == null || post.forUser.equals(uid))) list.add(post);
        list.sort((a, b) -> b.id - a.id);
        List<String> out = new ArrayList<>();
        for (int i = (page - 1) * postsLimit; i < Math.min(list.size(), page * postsLimit); i++) {
            Post post = list.get(i);
            Girlfriend f = girlfriends.get(post.girlfriendId);
            out.add(obj("id", post.id, "girlfriend_id", f.id, "name", f.name, "type", f.type, "icon", f.photo, "photo", post.photo,
                    "likes", post.likes.size(), "comments", chats.containsKey(uid + "#" + f.id) ? chats.get(uid + "#" + f.id).messages.size() : 0, "text", post.text, "date_stamp", date(post.time)));
        }
        return arr(out);
    }

    private String generated(Map<String, String> p) {
        List<Girlfriend> list = publicGirlfriends();
        int type = num(p.get("type"));
        if (type == 1) list.sort((a, b) -> b.id - a.id);
        else if (type == 2) list.sort((a, b) -> followers(b.id) - followers(a.id));
        else {
            String name = p.getOrDefault("girlfriend_name", "").trim().toLowerCase();
            int from = num(p.get("girlfriend_age_from")), to = num(p.get("girlfriend_age_to"));
            int t = num(p.get("girlfriend_type")), h = num(p.get("girlfriend_hair")), a = num(p.get("girlfriend_appearance")), f = num(p.get("girlfriend_figure"));
            list.removeIf(x -> !x.name.toLowerCase().contains(name) || (from > 0 && x.age < from) || (to > 0 && x.age > to)
                    || (t > 0 && x.typePos != t) || (h > 0 && x.hair != h) || (a > 0 && x.appearance != a) || (f > 0 && x.figure != f));
        }
        List<String> out = new ArrayList<>();
        for (Girlfriend x : list) out.add(obj("id", x.id, "name", x.name, "age", x.age, "type", x.type, "photo", x.photo));
        return arr(out);
    }

    private String stories(User u, int gid) {
        List<Story> list = new ArrayList<>();
        for (Story s : stories)
            if (gid == 0 ? followed(u.id).contains(s.girlfriendId) : s.girlfriendId == gid && visible(girlfriends.get(gid), u.id)) list.add(s);
        if (!u.vip && !list.isEmpty()) {
            Story demo = new Story();
            demo.id = list.get(0).id; demo.girlfriendId = list.get(0).girlfriendId; demo.link = SITE + "story/demo.mp4";
            list = List.of(demo);
        }
        List<String> out = new ArrayList<>();
        for (Story s : list) {
            Girlfriend f = girlfriends.get(s.girlfriendId);
            out.add(obj("id", s.id, "link", s.link, "girlfriend_id", f.id, "name", f.name, "type", f.type, "icon", f.photo));
        }
        return arr(out);
    }

    private static final String[] CHOICES = {"girlfriend_type", "girlfriend_appearance", "girlfriend_figure", "girlfriend_eyes",
            "girlfriend_hair_color", "girlfriend_hair_length", "girlfriend_breast", "girlfriend_tattoo", "girlfriend_glasses"};

    private String generate(User u, Map<String, String> p) {
        long now = System.currentTimeMillis();
        if (u.blocked) return "user_in_block_status";
        boolean tooSoon = now - u.lastGenerate < intervalMs;
        u.lastGenerate = now;
        if (tooSoon) return "request_interval_limit";
        if (!goodName(p.getOrDefault("girlfriend_name", "").trim(), 30)) return "not_correct_girlfriend_name";
        if (!u.vip && u.creations >= freeCreations) return "need_activate_vip_status";
        if (u.creations >= maxCreations) return "limit_max_creations";
        if (u.generations >= maxGenerations) return "limit_max_generations";
        u.generations++;
        int[] c = new int[CHOICES.length];
        StringBuilder key = new StringBuilder("g");
        for (int i = 0; i < c.length; i++) key.append(c[i] = num(p.get(CHOICES[i])));
        u.lastChoices = c;
        u.lastImage = imageUrl(key + "-" + nextId++);
        String prompt = "portrait of a " + label(TYPES, c[0]).toLowerCase() + " " + label(APPEARANCE, c[1]) + " girl, "
                + num(p.get("girlfriend_age")) + " years old, " + label(FIGURE, c[2]) + " figure, " + label(EYES, c[3]) + " eyes, "
                + label(HAIR_LENGTH, c[5]) + " " + label(HAIR, c[4]) + " hair, " + label(BREAST, c[6]) + " breast, "
                + label(TATTOO, c[7]) + ", " + label(GLASSES, c[8]) + "; likes " + p.getOrDefault("girlfriend_interests", "");
        return obj("image", u.lastImage, "prompt", prompt, "seed", 1 + random.nextInt(999999));
    }

    private String create(User u, Map<String, String> p) {
        if (u.blocked) return "user_in_block_status";
        String name = p.getOrDefault("girlfriend_name", "").trim(), photo = p.getOrDefault("girlfriend_photo", "").trim();
        if (u.lastImage.isEmpty() || !u.lastImage.equals(photo)) return "not_generated";
        if (!goodName(name, 30)) return "not_correct_girlfriend_name";
        if (!u.vip && u.creations >= freeCreations) return "need_activate_vip_status";
        if (u.creations >= maxCreations) return "limit_max_creations";
        int[] c = u.lastChoices;
        String interests = p.getOrDefault("girlfriend_interests", "").trim();
        Girlfriend g = addGirlfriend(u.id, name, num(p.get("girlfriend_age")), p.getOrDefault("girlfriend_type", "").trim(),
                label(CITIES, c[1]).isEmpty() ? "Moscow" : label(CITIES, c[1]), interests.isEmpty() ? "chatting" : interests, true);
        g.photo = photo; g.typePos = c[0]; g.appearance = c[1]; g.figure = c[2]; g.hair = c[4];
        if (g.type.isEmpty()) g.type = label(TYPES, c[0]);
        u.creations++;
        u.lastImage = "";
        follow(u.id, g.id);
        addPost(g, "Hi, I am " + g.name + " and I am new here. I love " + interests(g).get(0) + ".", null);
        return "success";
    }

    private String myChats(String uid) {
        List<String[]> rows = new ArrayList<>();
        for (int id : followed(uid)) {
            Girlfriend f = girlfriends.get(id);
            Chat c = chats.get(uid + "#" + id);
            if (f == null || c == null || c.messages.isEmpty()) continue;
            List<Message> ms = c.messages;
            Message m = ms.get(ms.size() - 1);
            rows.add(new String[]{"" + m.id, obj("id", m.id, "message", m.text, "status", m.read ? "1" : "0", "girlfriend_id", f.id,
                    "girlfriend_name", f.name, "girlfriend_age", f.age, "girlfriend_type", f.type, "girlfriend_from", f.from,
                    "girlfriend_photo", f.photo, "date_stamp", date(m.time))});
        }
        rows.sort((a, b) -> Integer.parseInt(b[0]) - Integer.parseInt(a[0]));
        List<String> out = new ArrayList<>();
        for (String[] r : rows) out.add(r[1]);
        return arr(out);
    }

    private String dialog(String uid, int gid, int lastId) {
        if (!girlfriends.containsKey(gid)) return "[]";
        List<Message> ms = chat(uid, gid).messages;
        List<String> out = new ArrayList<>();
        for (int i = ms.size() - 1; i >= 0 && out.size() < messLimit; i--) {
            Message m = ms.get(i);
            if (lastId > 0 && m.id >= lastId) continue;
            m.read = true;
            out.add(obj("id", m.id, "sender", m.sender, "message", m.text, "status", "1", "date_stamp", date(m.time)));
        }
        return arr(out);
    }

    private String sendToChat(User u, Girlfriend g, Map<String, String> p) {
        if (u.blocked) return "'user_in_block_status'";
        if (!visible(g, u.id)) return "not_found";
        String text = p.getOrDefault("message", "").trim(), ask = p.getOrDefault("ask_photo_text", "").trim();
        boolean photo = !p.containsKey("old_question_1");
        if (text.isEmpty()) return "empty_message";
        if (!u.vip && (!ask.isEmpty() || u.messagesSent >= freeMessages + (u.rated ? rateBonus : 0))) return "need_activate_vip_status";
        Chat c = chat(u.id, g.id);
        addMessage(c, u.id, ask.isEmpty() ? text : text + " (" + ask + ")", true);
        u.messagesSent++;
        String reply;
        if (photo) {
            int id = nextId++;
            reply = imageUrl(ask.isEmpty() ? "" + id : "x" + (ask.toLowerCase().hashCode() & 0x7fffffff) + "-" + id);
            c.media.put(id, reply);
        } else {
            reply = reply(u, g, c, text, p);
        }
        addMessage(c, "" + g.id, reply, true);
        return "success_" + reply;
    }

    /** The stand-in for the language model: built from the message, her profile and the history. */
    private String reply(User u, Girlfriend g, Chat c, String text, Map<String, String> p) {
        List<String> in = interests(g);
        String topic = topic(text), interest = in.get((text.length() + c.messages.size()) % in.size());
        String earlier = p.getOrDefault("old_question_1", "").trim();
        StringBuilder r = new StringBuilder();
        if (text.toLowerCase().matches("(hi|hello|hey|\u043f\u0440\u0438\u0432\u0435\u0442)\\b.*"))
            r.append("Hi ").append(nameOf(u)).append("! I am ").append(g.name).append(", ").append(g.age).append(", from ").append(g.from).append(". ");
        if (text.endsWith("?"))
            r.append("You ask about ").append(topic == null ? "that" : topic).append("? As a ").append(g.type.toLowerCase())
                    .append(" girl I would rather talk about ").append(interest).append(". ");
        else if (topic != null)
            r.append("You said \"").append(topic).append("\" and now I keep thinking about it. Do you like ").append(interest).append(" too? ");
        if (!earlier.isEmpty()) r.append("Before that you wrote \"").append(shorten(earlier)).append("\". ");
        else if (!c.summary.isEmpty()) r.append("I remember we talked about ").append(c.summary).append(". ");
        r.append("That is message ").append(c.messages.size()).append(" in our chat.");
        return r.toString();
    }

    // ---------------------------------------------------------------- small helpers

    private List<Girlfriend> publicGirlfriends() {
        List<Girlfriend> list = new ArrayList<>();
        for (Girlfriend g : girlfriends.values()) if (g.isPublic) list.add(g);
        return list;
    }

    private static boolean visible(Girlfriend g, String uid) {
        return g != null && (g.isPublic || g.owner.equals(uid));
    }

    private static List<String> interests(Girlfriend g) {
        List<String> list = new ArrayList<>();
        for (String s : g.interests.split(",")) if (!s.isBlank()) list.add(s.trim());
        if (list.isEmpty()) list.add("chatting");
        return list;
    }

    private static String postText(Girlfriend g, String interest) {
        return "Spent the whole day on " + interest + " here in " + g.from + ". What did you do today?";
    }

    private static boolean goodName(String name, int max) {
        return name.length() >= 3 && name.length() <= max && name.chars().allMatch(ch -> Character.isLetter(ch) || ch == ' ');
    }

    private static String topic(String text) {
        String best = null;
        for (String w : text.split("[^\\p{L}]+")) if (w.length() >= 4 && (best == null || w.length() > best.length())) best = w;
        return best;
    }

    private static String nameOf(User u) {
        return u.name.isEmpty() ? "dear" : u.name.split("\\s+")[0];
    }

    private static String shorten(String s) {
        s = s.trim();
        return s.length() > 40 ? s.substring(0, 40) + "..." : s;
    }

    private static String label(String[] labels, int i) {
        return i > 0 && i < labels.length ? labels[i] : "";
    }

    private static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    private static String date(long t) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date(t));
    }

    static String q(Object v) {
        if (v instanceof Number) return v.toString();
        StringBuilder b = new StringBuilder("\"");
        for (char ch : String.valueOf(v).toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    static String obj(Object... kv) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        for (int i = 0; i < kv.length; i += 2) j.add(q(kv[i]) + ":" + q(kv[i + 1]));
        return j.toString();
    }

    static String arr(List<String> items) {
        return "[" + String.join(",", items) + "]";
    }

    private static String texts(String name) {
        boolean ru = name.endsWith("_ru.txt");
        if (name.startsWith("terms_")) return ru
                ? "\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c\u0441\u043a\u043e\u0435 \u0441\u043e\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u0435\n\n"
                + "1. \u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0434\u043b\u044f \u043b\u0438\u0446 \u0441\u0442\u0430\u0440\u0448\u0435 18 \u043b\u0435\u0442.\n"
                + "2. \u0412\u0441\u0435 \u043f\u0435\u0440\u0441\u043e\u043d\u0430\u0436\u0438 \u0432\u044b\u043c\u044b\u0448\u043b\u0435\u043d\u044b.\n"
                : "Terms of use\n\n1. The app is for adults (18+).\n2. All characters are fictional.\n3. Be kind in chats.\n";
        if (name.startsWith("privacy_")) return ru
                ? "\u041f\u043e\u043b\u0438\u0442\u0438\u043a\u0430 \u043a\u043e\u043d\u0444\u0438\u0434\u0435\u043d\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u0441\u0442\u0438\n\n"
                + "1. \u041c\u044b \u0445\u0440\u0430\u043d\u0438\u043c \u0442\u043e\u043b\u044c\u043a\u043e \u0438\u043c\u044f, e-mail \u0438 \u043f\u0435\u0440\u0435\u043f\u0438\u0441\u043a\u0443.\n"
                : "Privacy policy\n\n1. We keep only your name, e-mail and chats.\n2. We share nothing with third parties.\n";
        return null;
    }

    /** A solid-colour PNG; the colour follows the key (the part before "-"), so each id gets its own. */
    static byte[] png(String key) throws java.io.IOException {
        String k = key.contains("-") ? key.substring(0, key.indexOf('-')) : key;
        double hue = k.matches("\\d+") ? (Long.parseLong(k) * 0.618034) % 1 : (k.hashCode() & 0xffff) / 65536.0;
        int i = (int) (hue * 6);
        double f = hue * 6 - i, v = 0.85, p = v * 0.45, q = v * (1 - f * 0.55), t = v * (1 - (1 - f) * 0.55);
        double[] c = switch (i % 6) {
            case 0 -> new double[]{v, t, p}; case 1 -> new double[]{q, v, p}; case 2 -> new double[]{p, v, t};
            case 3 -> new double[]{p, q, v}; case 4 -> new double[]{t, p, v}; default -> new double[]{v, p, q};
        };
        int rgb = ((int) (c[0] * 255) << 16) | ((int) (c[1] * 255) << 8) | (int) (c[2] * 255);
        int w = 240, h = 320;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + w * 3];
            for (int x = 0; x < w; x++) { row[1 + x * 3] = (byte) (rgb >> 16); row[2 + x * 3] = (byte) (rgb >> 8); row[3 + x * 3] = (byte) rgb; }
            for (int y = 0; y < h; y++) z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
