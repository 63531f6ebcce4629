/*
 * Stand-in for the community server, which can't be had here. It answers GameClient's
 * requests (http://<host>/jk/<name>.aspx?<params>) from accounts, codes, questions, votes,
 * comments and uploads kept in memory, seeded with a few invented sample games and players.
 * Its SMS gateway is the console: every text it sends is printed and kept in `sms`.
 * Run: java stubs/CommunityServer.java [port]   (default 8090, the port in h.ko)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CommunityServer {

    static class Game {
        String gid, name, date, intro, description, detail;
        boolean recommended;
        int up, down;
        List<String> upVoters = new ArrayList<>();
        List<String[]> comments = new ArrayList<>(); // uid, date, text, cid

        Game(String gid, String name, String date, String intro, boolean recommended) {
            this.gid = gid;
            this.name = name;
            this.date = date;
            this.intro = intro;
            this.recommended = recommended;
            this.description = name + "：" + intro + "。支持排行榜与成就，适合随时随地玩上一局。";
            this.detail = name + "，上架日期" + date + "。";
        }
    }

    static class Account {
        String phone, password, nick, uid, sign = "这个人很懒", sex = "保密", area = "未知";
        boolean activated;
        String code, question, answer;
        List<String> friends = new ArrayList<>();
        List<String[]> messages = new ArrayList<>(); // sender uid, text
        List<String[]> achievements = new ArrayList<>(); // gid, date

        Account(String phone, String password, String nick, String uid) {
            this.phone = phone;
            this.password = password;
            this.nick = nick;
            this.uid = uid;
        }
    }

    final Map<String, Game> games = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final List<String> online = new ArrayList<>();
    final List<String> sms = Collections.synchronizedList(new ArrayList<>());
    final Random random = new Random();
    HttpServer http;
    int nextComment = 1;

    CommunityServer() {
        game("101", "星际探险", "8-1", "驾驶飞船穿越星海", false);
        game("102", "森林迷宫", "8-2", "在迷宫里寻找出口", true);
        game("103", "海底寻宝", "8-3", "潜入深海收集宝物", false);
        game("104", "赛车大师", "8-4", "弯道漂移争夺冠军", true);
        game("105", "方块消除", "8-5", "三个相连即可消除", false);
        game("106", "古城守卫", "8-6", "布置塔防守住城门", true);
        game("107", "飞龙传说", "8-7", "骑着飞龙闯荡大陆", true);
        game("108", "棋盘对决", "8-8", "与好友来一盘象棋", false);
        Account ming = account("13800000001", "123456", "小明", true);
        Account hong = account("13800000002", "123456", "小红", true);
        ming.question = "我的名字是？";
        ming.answer = "小明";
        ming.friends.add(hong.uid);
        hong.friends.add(ming.uid);
        ming.messages.add(new String[] { hong.uid, "周末一起玩吧" });
        hong.messages.add(new String[] { ming.uid, "好的，不见不散" });
        ming.achievements.add(new String[] { "102", "8-9" });
        vote(ming.uid, "101", true);
        vote(ming.uid, "102", true);
        vote(ming.uid, "103", true);
        vote(hong.uid, "101", true);
        vote(hong.uid, "104", true);
        vote(hong.uid, "105", false);
        comment(ming.uid, "101", "很好玩，推荐");
        comment(hong.uid, "101", "画面不错");
    }

    void game(String gid, String name, String date, String intro, boolean recommended) {
        games.put(gid, new Game(gid, name, date, intro, recommended));
    }

    Account account(String phone, String password, String nick, boolean activated) {
        Account a = new Account(phone, password, nick, String.valueOf(2001 + accounts.size()));
        a.activated = activated;
        accounts.put(phone, a);
        return a;
    }

    Account byUid(String uid) {
        for (Account a : accounts.values())
            if (a.uid.equals(uid))
                return a;
        return null;
    }

    void vote(String uid, String gid, boolean up) {
        Game g = games.get(gid);
        if (up) {
            g.up++;
            if (uid != null && !g.upVoters.contains(uid))
                g.upVoters.add(uid);
        } else {
            g.down++;
        }
    }

    void comment(String uid, String gid, String text) {
        games.get(gid).comments.add(0, new String[] { uid, today(), text, String.valueOf(nextComment++) });
    }

    static String today() {
        LocalDate d = LocalDate.now();
        return d.getMonthValue() + "-" + d.getDayOfMonth();
    }

    void text(String phone, String message) {
        String line = "SMS to " + phone + ": " + message;
        sms.add(line);
        System.out.println(line);
    }

    // The data page: sections s0 to s9, each list padded with "0|" rows to its row count.
    String page(Account a, String tid) {
        Game g = games.get(tid);
        StringBuilder s = new StringBuilder();
        s.append("s0=[").append(tid).append('|').append(a != null && a.activated ? "1" : "0")
                .append('|').append(online.size()).append("|]");
        List<String> rows = new ArrayList<>();
        rows.add("好游戏,我顶！(" + (g == null ? 0 : g.up) + ")+++差游戏,我踩！(" + (g == null ? 0 : g.down) + ")");
        rows.add("点击获取最新评论");
        if (g != null)
            for (String[] c : g.comments) {
                rows.add(byUid(c[0]).nick + "{U:" + c[0] + "}+" + c[1] + "+" + c[2] + "+回复{C:" + c[3] + "}");
            }
        section(s, "s1", rows, 7);
        section(s, "s2", liked(tid), 10);
        List<Game> all = new ArrayList<>(games.values());
        all.sort(Comparator.comparingInt((Game x) -> -x.up));
        rows = new ArrayList<>();
        for (Game x : all)
            rows.add(x.name + "{I:" + x.gid + "}+顶(" + x.up + ")");
        section(s, "s3", rows, 10);
        rows = new ArrayList<>();
        List<Game> newest = new ArrayList<>(games.values());
        Collections.reverse(newest);
        for (Game x : newest)
            rows.add(x.name + "{I:" + x.gid + "}+" + x.date);
        section(s, "s4", rows, 10);
        rows = new ArrayList<>();
        for (Game x : games.values())
            if (x.recommended)
                rows.add(x.name + "{I:" + x.gid + "}+" + x.intro);
        section(s, "s5", rows, 10);
        List<String> friends = new ArrayList<>(), achievements = new ArrayList<>(), messages = new ArrayList<>();
        if (a != null) {
            for (String uid : a.friends) {
                Account f = byUid(uid);
                friends.add(f.nick + "{U:" + uid + "}+" + f.sign);
            }
            for (String[] done : a.achievements)
                achievements.add(games.get(done[0]).name + "{I:" + done[0] + "}+" + done[1]);
            for (String[] m : a.messages)
                messages.add(byUid(m[0]).nick + "{U:" + m[0] + "}+" + m[1]);
        }
        section(s, "s6", friends, 5);
        section(s, "s7", achievements, 5);
        section(s, "s8", messages, 5);
        s.append("s9=[").append(a == null ? "" : profile(a, true)).append("|]");
        return s.toString();
    }

    // Games up-voted by the players who up-voted this one, most shared first.
    List<String> liked(String tid) {
        Game g = games.get(tid);
        List<String> rows = new ArrayList<>();
        if (g == null)
            return rows;
        Map<Game, Integer> shared = new HashMap<>();
        for (Game x : games.values())
            if (x != g)
                for (String uid : x.upVoters)
                    if (g.upVoters.contains(uid))
                        shared.merge(x, 1, Integer::sum);
        List<Game> order = new ArrayList<>(shared.keySet());
        order.sort(Comparator.comparingInt((Game x) -> -shared.get(x)).thenComparingInt(x -> -x.up).thenComparing(x -> x.gid));
        for (Game x : order)
            rows.add(x.name + "{I:" + x.gid + "}+" + x.intro);
        return rows;
    }

    static void section(StringBuilder s, String key, List<String> rows, int count) {
        s.append(key).append("=[");
        for (int i = 0; i < count; i++)
            s.append(i < rows.size() ? rows.get(i) : "0").append('|');
        s.append(']');
    }

    String profile(Account a, boolean withId) {
        return a.nick + (withId ? "{U:" + a.uid + "}" : "") + "+" + a.sign + "+" + a.sex + "+" + a.area + "+"
                + (1 + a.achievements.size());
    }

    // Computes the answer to one request.
    synchronized String answer(String name, Map<String, String> q) {
        String mob = q.getOrDefault("mob", "");
        String tid = q.getOrDefault("tid", "");
        Account a = accounts.get(mob);
        switch (name) {
        case "dl": {
            if (!q.containsKey("un"))
                return page(null, tid);
            Account user = accounts.get(q.get("un"));
            if (user == null || !user.password.equals(q.get("pa")))
                return "0";
            if (!online.contains(user.uid))
                online.add(user.uid);
            return page(user, tid);
        }
        case "zc": {
            String phone = q.getOrDefault("un", "");
            if (!phone.matches("\\d{11}"))
                return "0";
            if (accounts.containsKey(phone))
                return "1";
            Account user = account(phone, q.get("pa"), q.get("nc"), false);
            online.add(user.uid);
            return page(user, tid);
        }
        case "rjh":
            if (a == null)
                return "0";
            if (a.activated)
                return "1";
            a.code = String.valueOf(100000 + random.nextInt(900000));
            text(mob, "您的激活码是" + a.code);
            return "5";
        case "jh":
            if (a == null || !q.containsKey("jm"))
                return "0";
            if (a.code == null || !a.code.equals(q.get("jm")))
                return "1";
            a.activated = true;
            a.code = null;
            return "3";
        case "pw":
            if (a == null)
                return "0";
            text(mob, "您的密码是" + a.password);
            return "1";
        case "zcl":
            if (a == null)
                return "1";
            a.question = q.get("qu");
            a.answer = q.get("an");
            return "0";
        case "hd":
            if (q.getOrDefault("qu", "").isEmpty()) {
                if (a == null)
                    return "0";
                return a.question == null ? "1" : a.question;
            }
            if (a == null || !q.get("qu").equals(a.question) || !q.getOrDefault("an", "").equals(a.answer))
                return "2";
            return a.password;
        case "user": {
            Account user = byUid(q.getOrDefault("uid", ""));
            return user == null ? "0" : profile(user, false);
        }
        case "dw":
        case "gd": {
            Game g = games.get(q.getOrDefault("gid", ""));
            return g == null ? "0" : name.equals("dw") ? g.description : g.detail;
        }
        case "dg": {
            Game g = games.get(q.getOrDefault("gid", ""));
            if (g == null)
                return "0";
            Account user = byUid(q.getOrDefault("user", ""));
            vote(user == null ? null : user.uid, g.gid, "d".equals(q.get("ty")));
            return page(user, g.gid);
        }
        case "bj": {
            Account user = byUid(q.getOrDefault("user", ""));
            if (user == null)
                return "1";
            if (!games.containsKey(tid))
                return "2";
            user.achievements.add(0, new String[] { tid, today() });
            return "0";
        }
        case "tj": {
            String to = q.getOrDefault("to", "");
            if (!to.matches("\\d{11}"))
                return "0";
            text(to, "好友" + mob + "向您推荐：" + q.getOrDefault("msg", ""));
            return "1";
        }
        default:
            return "0";
        }
    }

    // A small square picture whose colour comes from the game id.
    byte[] picture(String gid) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(32, 32,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(gid.hashCode() * 2654435 & 0xFFFFFF | 0x404040));
        g.fillRect(0, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.replaceAll("^.*/", "").replace(".aspx", "");
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body;
        if (name.equals("pic")) {
            body = games.containsKey(q.get("gid")) ? picture(q.get("gid")) : new byte[0];
            ex.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            body = answer(name, q).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static CommunityServer start(int port) throws IOException {
        CommunityServer server = new CommunityServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/jk/", server::handle);
        server.http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.http.start();
        return server;
    }

    int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        CommunityServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Community server stand-in on 127.0.0.1:" + server.port());
    }
}
