/*
 * Stand-in for the game server, which is not rebuilt here. A plain in-memory server on loopback
 * port 5129 that speaks the client's protocol with the client's own
 * unnamed.MapMessage encoding, so that every job of the MIDlet can run: accounts, rooms, desks,
 * games and scores, all computed from what the phones send. A line typed on standard input sends
 * a server dialog (CTRL) to the phones:
 *     notice <action> <text>     a notice (type 1)
 *     ask <action> <text>        a yes/no question (type 2)
 * where action 0 returns to the phone's screen and 1 exits the MIDlet.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.MapMessage;
import unnamed.ProtocolFields;

/**
 * Each HTTP request carries newline-separated MapMessage lines; handle decodes them under the
 * server's lock, routes each through dispatch, and answers with whatever send has queued for that
 * session, so messages meant for another phone wait in its queue until that phone's next request.
 * A request without an X-Session header gets a new session whose key comes back in that header,
 * and an unknown key gets 403. Commands other than ACTIVE, LOGON, UPDATE and CTRL need a logged-on
 * account, else a NAK with code 2. Sessions move from room to desk to game: sit and restart mark a
 * seat ready, startIfReady opens a Game once both seats are ready, and finish settles scores and
 * coins when a king is taken, checks run past three in a row, an ENDGAM of type 1 or 2 arrives, a
 * player leaves mid-game, or a draw offer is answered with state 1. A daemon thread every two
 * seconds logs out sessions silent longer than DROP_MILLIS, which frees their seats and counts a
 * running game as lost by them.
 */
public final class GameServer {

    /** A phone that stops polling for this long has dropped. */
    static final long DROP_MILLIS = 60000;

    /** Score from which each level starts, as the client's help screen lists them. */
    static final int[] LEVEL_FROM = {1, 50, 150, 400, 700, 1000, 1500, 2000, 2500, 3000, 3500,
            4000, 5000, 6000, 7000, 8000, 10000};

    static final class Account {
        final String id;
        String password;
        String nick;
        int sex = 1;
        long score;
        long play;
        long win;
        long runaway;
        long tie;
        long money = 1000;
        Session online;

        Account(String id, String password) {
            this.id = id;
            this.password = password;
            this.nick = id;
        }

        int level() {
            int level = 1;
            while (level <= LEVEL_FROM.length && score >= LEVEL_FROM[level - 1]) {
                level++;
            }
            return level;
        }
    }

    static final class Session {
        final String key;
        final List<MapMessage> queue = new ArrayList<>();
        long lastSeen = System.currentTimeMillis();
        Account account;
        Room room;
        Desk desk;
        int seat;
        boolean ready;
        /** Seated through a game that has ended: the phone is on the score board or waiting. */
        boolean afterGame;

        Session(String key) {
            this.key = key;
        }

        String name() {
            return account == null ? key : account.id;
        }
    }

    static final class Room {
        final int id;
        final String nameen;
        final String namecn;
        final String description;
        final int max;
        final long minScore;
        final int chessTime;
        final int stepTime;
        final Desk[] desks;
        final List<Session> members = new ArrayList<>();

        Room(int id, String nameen, String namecn, String description, int desks, int max,
                long minScore, int chessTime, int stepTime) {
            this.id = id;
            this.nameen = nameen;
            this.namecn = namecn;
            this.description = description;
            this.max = max;
            this.minScore = minScore;
            this.chessTime = chessTime;
            this.stepTime = stepTime;
            this.desks = new Desk[desks];
            for (int i = 0; i < desks; i++) {
                this.desks[i] = new Desk(this, i + 1);
            }
        }
    }

    static final class Desk {
        final Room room;
        final int id;
        /** Seats 1 and 2; index 0 is unused. */
        final Session[] seats = new Session[3];
        /** The seat taken first, which plays red. */
        int firstSeat;
        Game game;

        Desk(Room room, int id) {
            this.room = room;
            this.id = id;
        }

        Session other(Session s) {
            return seats[s.seat == 1 ? 2 : 1];
        }
    }

    /** Board in red's coordinates: x 0..8, y 0..9, red on rows 0..4. */
    static final class Game {
        final String[][] board = new String[10][9];
        final Session red;
        final Session black;
        Session turn;
        final Map<Session, Integer> checksInRow = new HashMap<>();

        Game(Session red, Session black) {
            this.red = red;
            this.black = black;
            this.turn = red;
            String[] back = {"C", "M", "X", "S", "J", "S", "X", "M", "C"};
            for (int x = 0; x < 9; x++) {
                board[0][x] = "R" + back[x];
                board[9][x] = "B" + back[x];
            }
            for (int x = 0; x < 9; x += 2) {
                board[3][x] = "RZ";
                board[6][x] = "BZ";
            }
            board[2][1] = board[2][7] = "RP";
            board[7][1] = board[7][7] = "BP";
        }

        char side(Session s) {
            return s == red ? 'R' : 'B';
        }
    }

    final List<Room> rooms = new ArrayList<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    private int nextId = 10001;
    private int nextSession = 1;
    private int nextGame = 1;
    private int nextSeq = 1;
    private HttpServer http;

    public GameServer() {
        rooms.add(new Room(1, "Novice", "\u65b0\u624b\u623f", "\u65b0\u624b\u7ec3\u4e60, \u6bcf\u5c4030\u5206\u949f, \u6bcf\u6b653\u5206\u949f.",
                8, 50, Long.MIN_VALUE, 30, 3));
        rooms.add(new Room(2, "Blitz", "\u5feb\u68cb\u623f", "\u5feb\u68cb: \u6bcf\u5c401\u5206\u949f, \u6bcf\u6b651\u5206\u949f.",
                5, 50, Long.MIN_VALUE, 1, 1));
        rooms.add(new Room(3, "Masters", "\u9ad8\u624b\u623f", "\u79ef\u5206100\u4ee5\u4e0a\u624d\u80fd\u8fdb\u5165.",
                4, 50, 100, 30, 3));
        rooms.add(new Room(4, "Private", "\u5305\u95f4", "\u53ea\u5bb9\u4e00\u4eba.", 2, 1,
                Long.MIN_VALUE, 30, 3));
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 5129);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            server.operator(line.trim());
        }
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        Thread reaper = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
                dropSilent(System.currentTimeMillis() - DROP_MILLIS);
            }
        }, "drops");
        reaper.setDaemon(true);
        reaper.start();
        log("listening on port " + port);
    }

    public void stop() {
        http.stop(0);
    }

    static void log(String line) {
        System.out.println("[server] " + line);
    }

    // ---- HTTP: one message in, everything queued for the session out ----

    private void handle(HttpExchange ex) throws IOException {
        String text;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            text = body.toString(StandardCharsets.UTF_8);
        }
        StringBuilder answer = new StringBuilder();
        int status = 200;
        synchronized (this) {
            String key = ex.getRequestHeaders().getFirst("X-Session");
            Session s;
            if (key == null) {
                s = new Session("s" + nextSession++);
                sessions.put(s.key, s);
                ex.getResponseHeaders().set("X-Session", s.key);
                log(s.key + " new session");
            } else {
                s = sessions.get(key);
            }
            if (s == null) {
                status = 403;
                log(key + " unknown session");
            } else {
                s.lastSeen = System.currentTimeMillis();
                for (String line : text.split("\n")) {
                    if (line.isEmpty()) {
                        continue;
                    }
                    MapMessage msg;
                    try {
                        msg = MapMessage.decode(line);
                    } catch (IllegalArgumentException e) {
                        log(s.name() + " bad line " + line);
                        continue;
                    }
                    if (!msg.command.equals("ACTIVE")) {
                        log(s.name() + " > " + line);
                    }
                    try {
                        dispatch(s, msg);
                    } catch (RuntimeException e) {
                        log(s.name() + " failed on " + msg.command + ": " + e);
                        e.printStackTrace();
                    }
                }
                for (MapMessage out : s.queue) {
                    answer.append(out.encode()).append('\n');
                }
                s.queue.clear();
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    void send(Session to, MapMessage msg) {
        if (to == null) {
            return;
        }
        to.queue.add(msg);
        log(to.name() + " < " + msg.encode());
    }

    static MapMessage msg(String[] fields, String... pairs) {
        MapMessage m = new MapMessage(fields);
        for (int i = 0; i < pairs.length; i += 2) {
            m.setValue(pairs[i], pairs[i + 1]);
        }
        return m;
    }

    static MapMessage nak(int code, String command) {
        return msg(ProtocolFields.GENERIC_NAK_FIELDS, "code", Integer.toString(code), "command", command);
    }

    private void dispatch(Session s, MapMessage m) {
        switch (m.command) {
            case "ACTIVE":
                return;
            case "LOGON":
                logon(s, m);
                return;
            case "UPDATE":
                update(s, m);
                return;
            case "CTRL":
                log(s.name() + " answered dialog " + m.getValue("seqid") + ": "
                        + ("1".equals(m.getValue("reply")) ? "yes" : "2".equals(m.getValue("reply")) ? "no" : "seen"));
                return;
            default:
                break;
        }
        if (s.account == null) {
            send(s, nak(2, m.command));
            return;
        }
        switch (m.command) {
            case "LOGOUT":
                logout(s);
                break;
            case "ROOM_DETAIL":
                roomDetail(s, m);
                break;
            case "ENTER":
                enter(s, m);
                break;
            case "LEAVEROOM":
                leaveRoom(s);
                send(s, msg(ProtocolFields.GENERIC_ACK_FIELDS, "result", "0"));
                break;
            case "GETSEATINFO":
                seatInfo(s, m);
                break;
            case "SIT":
                sit(s, m);
                break;
            case "UP":
                standUp(s);
                break;
            case "RESTART":
                restart(s);
                break;
            case "MOVE":
                move(s, m);
                break;
            case "CHAT":
                chat(s, m);
                break;
            case "ENDGAM":
                endGame(s, m);
                break;
            default:
                send(s, nak(3, m.command));
        }
    }

    // ---- accounts ----

    private void logon(Session s, MapMessage m) {
        String name = m.getValueUnicode("username");
        String password = m.getValue("password");
        Account a;
        if ("register".equals(name)) {
            a = new Account(Integer.toString(nextId++), password);
            accounts.put(a.id, a);
        } else {
            a = name == null ? null : accounts.get(name);
            if (a == null) {
                send(s, nak(6, "LOGON"));
                return;
            }
            if (!a.password.equals(password)) {
                send(s, nak(7, "LOGON"));
                return;
            }
            if (a.online != null && a.online != s) {
                send(s, nak(1, "LOGON"));
                return;
            }
        }
        a.online = s;
        s.account = a;
        MapMessage profile = new MapMessage(ProtocolFields.LOBBY_PROFILE_FIELDS);
        profile.setValue("userid", a.id);
        profile.setEncodedValue("nickname", a.nick);
        profile.setIntValue("sex", a.sex);
        profile.setIntValue("icon", 0);
        send(s, profile);
        MapMessage info = new MapMessage(ProtocolFields.LOBBY_ROOMINFO_FIELDS);
        info.setIntValue("count", rooms.size());
        for (int i = 0; i < rooms.size(); i++) {
            Room r = rooms.get(i);
            info.setValue("nameen" + i, r.nameen);
            info.setEncodedValue("namecn" + i, r.namecn);
            info.setEncodedValue("namebig" + i, r.namecn);
            info.setIntValue("playercount" + i, r.members.size());
            info.setIntValue("maxcount" + i, r.max);
        }
        send(s, info);
    }

    private void update(Session s, MapMessage m) {
        Account a = m.getValue("userid") == null ? null : accounts.get(m.getValue("userid"));
        if (a == null) {
            send(s, nak(6, "UPDATE"));
            return;
        }
        if (m.getValue("nickname") != null) {
            a.nick = m.getValueUnicode("nickname");
        }
        if ("0".equals(m.getValue("sex")) || "1".equals(m.getValue("sex"))) {
            a.sex = m.getValueInt("sex");
        }
        send(s, msg(ProtocolFields.GENERIC_ACK_FIELDS, "result", "0"));
    }

    private void logout(Session s) {
        leaveRoom(s);
        if (s.account != null && s.account.online == s) {
            s.account.online = null;
        }
        sessions.remove(s.key);
        log(s.name() + " gone");
    }

    synchronized void dropSilent(long before) {
        for (Iterator<Session> it = new ArrayList<>(sessions.values()).iterator(); it.hasNext(); ) {
            Session s = it.next();
            if (s.lastSeen < before) {
                log(s.name() + " dropped");
                logout(s);
            }
        }
    }

    // ---- rooms and desks ----

    private Room room(MapMessage m) {
        try {
            int id = m.getValueInt("roomid");
            return id >= 1 && id <= rooms.size() ? rooms.get(id - 1) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void roomDetail(Session s, MapMessage m) {
        Room r = room(m);
        if (r == null) {
            send(s, nak(3, "ROOM_DETAIL"));
            return;
        }
        MapMessage d = new MapMessage(ProtocolFields.LOBBY_RDTLI_FIELDS);
        d.setIntValue("roomid", r.id);
        d.setValue("nameen", r.nameen);
        d.setValue("minscore", Long.toString(r.minScore == Long.MIN_VALUE ? 0 : r.minScore));
        d.setEncodedValue("namecn", r.namecn);
        d.setIntValue("deskcount", r.desks.length);
        d.setIntValue("seatcount", 2);
        d.setIntValue("minmoney", 0);
        d.setEncodedValue("namebig", r.namecn);
        d.setEncodedValue("description", r.description);
        d.setIntValue("playercount", r.members.size());
        d.setIntValue("maxcount", r.max);
        d.setIntValue("roomtype", 0);
        send(s, d);
    }

    private void enter(Session s, MapMessage m) {
        Room r = room(m);
        if (r == null) {
            send(s, nak(3, "ENTER"));
            return;
        }
        if (s.room != r) {
            if (r.members.size() >= r.max) {
                send(s, nak(4, "ENTER"));
                return;
            }
            if (s.account.score < r.minScore) {
                send(s, nak(10, "ENTER"));
                return;
            }
            leaveRoom(s);
            s.room = r;
            r.members.add(s);
        }
        send(s, deskInfo(r));
    }

    private MapMessage deskInfo(Room r) {
        MapMessage d = new MapMessage(ProtocolFields.LOBBY_DESKINFO_FIELDS);
        d.setIntValue("roomid", r.id);
        d.setIntValue("deskcount", r.desks.length);
        for (int i = 0; i < r.desks.length; i++) {
            // one digit a seat: 2 taken, 0 empty
            d.setValue("status" + i, (r.desks[i].seats[1] != null ? "2" : "0")
                    + (r.desks[i].seats[2] != null ? "2" : "0"));
        }
        return d;
    }

    /** Desks changed: everyone in the room who is not seated sees them again. */
    private void deskChanged(Room r, Session except) {
        for (Session b : r.members) {
            if (b.desk == null && b != except) {
                send(b, deskInfo(r));
            }
        }
    }

    private void leaveRoom(Session s) {
        if (s.desk != null) {
            leaveDesk(s);
        }
        if (s.room != null) {
            s.room.members.remove(s);
            s.room = null;
        }
    }

    private void seatInfo(Session s, MapMessage m) {
        Room r = s.room;
        int id;
        try {
            id = Integer.parseInt(m.getValue("deskid"));
        } catch (NumberFormatException e) {
            id = 0;
        }
        if (r == null || id < 1 || id > r.desks.length) {
            send(s, nak(3, "GETSEATINFO"));
            return;
        }
        send(s, seatInfo(r.desks[id - 1]));
    }

    private MapMessage seatInfo(Desk d) {
        MapMessage m = new MapMessage(ProtocolFields.LOBBY_SEATINFO_FIELDS);
        m.setIntValue("roomid", d.room.id);
        m.setIntValue("deskid", d.id);
        m.setIntValue("count", 2);
        for (int i = 0; i < 2; i++) {
            Session p = d.seats[i + 1];
            if (p == null) {
                m.setValue("state" + i, "0");
                m.setValue("userid" + i, "-1");
            } else {
                m.setValue("state" + i, p.ready ? "2" : "1");
                putPlayer(m, p.account, Integer.toString(i));
            }
        }
        return m;
    }

    private static void putPlayer(MapMessage m, Account a, String suffix) {
        m.setValue("userid" + suffix, a.id);
        m.setEncodedValue("nickname" + suffix, a.nick);
        m.setValue("icon" + suffix, "0");
        m.setIntValue("sex" + suffix, a.sex);
        m.setValue("score" + suffix, Long.toString(a.score));
        m.setIntValue("level" + suffix, a.level());
        m.setValue("play" + suffix, Long.toString(a.play));
        m.setValue("win" + suffix, Long.toString(a.win));
        m.setValue("runaway" + suffix, Long.toString(a.runaway));
        m.setValue("tie" + suffix, Long.toString(a.tie));
        m.setValue("money" + suffix, Long.toString(a.money));
    }

    /** STATE naming the player in a seat. */
    private static MapMessage stateOf(Session p) {
        MapMessage m = new MapMessage(ProtocolFields.LOBBY_STATE_FIELDS);
        m.setIntValue("seatid", p.seat);
        m.setValue("state", p.ready ? "2" : "1");
        putPlayer(m, p.account, "");
        return m;
    }

    /** STATE that changes a seat's state without naming a player. */
    private static MapMessage seatState(int seat, int state) {
        return msg(ProtocolFields.LOBBY_STATE_FIELDS, "seatid", Integer.toString(seat), "state",
                Integer.toString(state));
    }

    private void sit(Session s, MapMessage m) {
        Room r = s.room;
        int id;
        try {
            id = m.getValueInt("deskid");
        } catch (NumberFormatException e) {
            id = 0;
        }
        if (r == null || id < 1 || id > r.desks.length || s.desk != null) {
            send(s, nak(3, "SIT"));
            return;
        }
        Desk d = r.desks[id - 1];
        int seat = d.seats[1] == null ? 1 : d.seats[2] == null ? 2 : 0;
        if (seat == 0) {
            send(s, nak(5, "SIT"));
            return;
        }
        d.seats[seat] = s;
        s.desk = d;
        s.seat = seat;
        if (d.other(s) == null) {
            d.firstSeat = seat;
        }
        s.ready = true;
        s.afterGame = false;
        for (int i = 1; i <= 2; i++) {
            send(d.seats[i], stateOf(s));
        }
        deskChanged(r, null);
        startIfReady(d);
    }

    private void standUp(Session s) {
        Room r = s.room;
        if (s.desk != null) {
            leaveDesk(s);
        }
        if (r != null) {
            send(s, deskInfo(r));
        }
    }

    /** Frees the seat; a game running there is lost by the one who leaves. */
    private void leaveDesk(Session s) {
        Desk d = s.desk;
        Session o = d.other(s);
        if (d.game != null) {
            if (o != null) {
                send(o, msg(ProtocolFields.LOBBY_EXPSTATE_FIELDS, "userid", o.account.id, "state", "1"));
            }
            finish(d, o, s);
        }
        d.seats[s.seat] = null;
        if (o != null) {
            d.firstSeat = o.seat;
        }
        s.desk = null;
        s.ready = false;
        s.afterGame = false;
        if (o != null && o.afterGame) {
            send(o, seatState(s.seat, 0));
        }
        deskChanged(d.room, s);
    }

    private void restart(Session s) {
        Desk d = s.desk;
        if (d == null || d.game != null) {
            return;
        }
        s.ready = true;
        Session o = d.other(s);
        send(s, seatState(s.seat, 2));
        if (o != null && o.afterGame) {
            send(o, seatState(s.seat, 2));
        } else if (o != null) {
            send(s, stateOf(o));
        }
        startIfReady(d);
    }

    private void startIfReady(Desk d) {
        Session a = d.seats[1];
        Session b = d.seats[2];
        if (a == null || b == null || !a.ready || !b.ready || d.game != null) {
            return;
        }
        Session red = d.seats[d.firstSeat];
        d.game = new Game(red, d.other(red));
        MapMessage seats = seatInfo(d);
        MapMessage start = new MapMessage(ProtocolFields.CHES_GAMESTART_FIELDS);
        start.setIntValue("roomid", d.room.id);
        start.setIntValue("deskid", d.id);
        start.setIntValue("gameid", nextGame++);
        start.setIntValue("gametype", 0);
        start.setIntValue("chesstype", 0);
        start.setIntValue("chesstime", d.room.chessTime);
        start.setValue("redplayerid", red.account.id);
        start.setIntValue("steptime", d.room.stepTime);
        for (int i = 1; i <= 2; i++) {
            d.seats[i].afterGame = false;
            send(d.seats[i], seats);
            send(d.seats[i], start);
        }
    }

    // ---- the game ----

    private void move(Session s, MapMessage m) {
        Desk d = s.desk;
        Game g = d == null ? null : d.game;
        int fx, fy, tx, ty;
        try {
            fx = m.getValueInt("fromx");
            fy = m.getValueInt("fromy");
            tx = m.getValueInt("tox");
            ty = m.getValueInt("toy");
        } catch (NumberFormatException e) {
            return;
        }
        if (g == null || g.turn != s || !inside(fx, fy) || !inside(tx, ty)
                || g.board[fy][fx] == null || g.board[fy][fx].charAt(0) != g.side(s)) {
            log(s.name() + " move refused");
            return;
        }
        String taken = g.board[ty][tx];
        g.board[ty][tx] = g.board[fy][fx];
        g.board[fy][fx] = null;
        Session o = d.other(s);
        g.turn = o;
        boolean check = givesCheck(g, g.side(s));
        int inRow = check ? g.checksInRow.getOrDefault(s, 0) + 1 : 0;
        g.checksInRow.put(s, inRow);
        MapMessage relay = new MapMessage(ProtocolFields.CHES_MOVE_FIELDS);
        for (String f : new String[] {"userid", "chessman", "fromx", "fromy", "tox", "toy", "sparetime"}) {
            relay.setValue(f, m.getValue(f));
        }
        relay.setValue("userid", s.account.id);
        relay.setIntValue("isjiangjun", check ? 1 : 0);
        send(o, relay);
        // A third check in a row is warned; a fourth loses.
        send(s, msg(ProtocolFields.CHES_MOVERE_FIELDS, "result", inRow == 3 ? "2" : check ? "1" : "0"));
        if (taken != null && taken.charAt(1) == 'J') {
            finish(d, s, null);
        } else if (inRow > 3) {
            finish(d, o, null);
        }
    }

    static boolean inside(int x, int y) {
        return x >= 0 && x < 9 && y >= 0 && y < 10;
    }

    /** Whether side's pieces now attack the other king. */
    static boolean givesCheck(Game g, char side) {
        char enemy = side == 'R' ? 'B' : 'R';
        int kx = -1;
        int ky = -1;
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 9; x++) {
                if ((enemy + "J").equals(g.board[y][x])) {
                    kx = x;
                    ky = y;
                }
            }
        }
        if (kx < 0) {
            return false;
        }
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 9; x++) {
                String p = g.board[y][x];
                if (p != null && p.charAt(0) == side && attacks(g.board, p, x, y, kx, ky)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int between(String[][] b, int x, int y, int tx, int ty) {
        int n = 0;
        int dx = Integer.signum(tx - x);
        int dy = Integer.signum(ty - y);
        for (x += dx, y += dy; x != tx || y != ty; x += dx, y += dy) {
            if (b[y][x] != null) {
                n++;
            }
        }
        return n;
    }

    static boolean attacks(String[][] b, String piece, int x, int y, int tx, int ty) {
        int dx = tx - x;
        int dy = ty - y;
        boolean line = (dx == 0) != (dy == 0);
        switch (piece.charAt(1)) {
            case 'C':
                return line && between(b, x, y, tx, ty) == 0;
            case 'P':
                return line && between(b, x, y, tx, ty) == 1;
            case 'J':
                // kings facing on one file
                return dx == 0 && between(b, x, y, tx, ty) == 0;
            case 'M':
                if (Math.abs(dx) == 1 && Math.abs(dy) == 2) {
                    return b[y + dy / 2][x] == null;
                }
                if (Math.abs(dx) == 2 && Math.abs(dy) == 1) {
                    return b[y][x + dx / 2] == null;
                }
                return false;
            case 'Z':
                int forward = piece.charAt(0) == 'R' ? 1 : -1;
                boolean crossed = piece.charAt(0) == 'R' ? y > 4 : y < 5;
                return (dx == 0 && dy == forward) || (crossed && dy == 0 && Math.abs(dx) == 1);
            default:
                return false;
        }
    }

    private void chat(Session s, MapMessage m) {
        if (s.desk != null) {
            send(s.desk.other(s), msg(ProtocolFields.CHES_CHAT_FIELDS, "userid", s.account.id,
                    "message", m.getValue("message")));
        }
    }

    private void endGame(Session s, MapMessage m) {
        Desk d = s.desk;
        if (d == null || d.game == null) {
            return;
        }
        Session o = d.other(s);
        String type = m.getValue("endtype");
        String state = m.getValue("state");
        MapMessage out = msg(ProtocolFields.CHES_ENDGAM_FIELDS, "requestplayer",
                m.getValue("requestplayer"), "endtype", type, "state", state);
        if ("0".equals(type)) {
            // a draw offer goes to the opponent, the answer back to the one who offered
            send(o, out);
            if ("1".equals(state)) {
                finish(d, null, null);
            }
        } else if ("1".equals(type)) {
            send(s, out);
            send(o, out);
            finish(d, o, null);
        } else if ("2".equals(type)) {
            send(s, out);
            send(o, out);
            finish(d, o, null);
        }
    }

    /**
     * Ends the desk's game: winner null is a draw, and a runaway, who left mid-game, gets the
     * loss and no GAMEOVER. The winner takes 10 points and 200 coins from the loser.
     */
    private void finish(Desk d, Session winner, Session runaway) {
        Game g = d.game;
        d.game = null;
        Session[] players = {d.seats[1], d.seats[2]};
        long[] points = new long[2];
        long[] coins = new long[2];
        for (int i = 0; i < 2; i++) {
            Account a = players[i].account;
            a.play++;
            if (winner == null) {
                a.tie++;
            } else if (players[i] == winner) {
                a.win++;
                points[i] = 10;
                coins[i] = 200;
            } else {
                points[i] = -10;
                coins[i] = -200;
            }
            if (players[i] == runaway) {
                a.runaway++;
            }
            a.score += points[i];
            a.money += coins[i];
            players[i].ready = false;
            players[i].afterGame = true;
        }
        MapMessage over = new MapMessage(ProtocolFields.CHES_GAMEOVER_FIELDS);
        over.setValue("winnerid", winner == null ? "0" : winner.account.id);
        over.setIntValue("count", 2);
        for (int i = 0; i < 2; i++) {
            Account a = players[i].account;
            over.setValue("userid" + i, a.id);
            over.setValue("tscore" + i, Long.toString(a.score));
            over.setValue("score" + i, Long.toString(points[i]));
            over.setIntValue("level" + i, a.level());
            over.setValue("play" + i, Long.toString(a.play));
            over.setValue("win" + i, Long.toString(a.win));
            over.setValue("runaway" + i, Long.toString(a.runaway));
            over.setValue("tie" + i, Long.toString(a.tie));
            over.setValue("money" + i, Long.toString(a.money));
            over.setValue("currmoney" + i, Long.toString(coins[i]));
        }
        for (Session p : players) {
            if (p != runaway) {
                send(p, over);
            }
        }
        log("game over at room " + d.room.id + " desk " + d.id + ": "
                + (winner == null ? "draw" : winner.account.id + " won") + " (" + g.red.account.id
                + " red, " + g.black.account.id + " black)");
    }

    // ---- the operator's dialogs ----

    public synchronized void operator(String line) {
        String[] parts = line.split(" ", 3);
        if (parts.length < 3 || !(parts[0].equals("notice") || parts[0].equals("ask"))
                || !(parts[1].equals("0") || parts[1].equals("1"))) {
            log("type: notice <0|1> <text>   or   ask <0|1> <text>   (action 1 exits the phone)");
            return;
        }
        for (Session s : sessions.values()) {
            MapMessage ctrl = new MapMessage(ProtocolFields.LOBBY_CTRL_FIELDS);
            ctrl.setValue("userid", s.account == null ? "0" : s.account.id);
            ctrl.setIntValue("seqid", nextSeq++);
            ctrl.setIntValue("type", parts[0].equals("notice") ? 1 : 2);
            ctrl.setIntValue("pos", 0);
            ctrl.setEncodedValue("message", parts[2]);
            ctrl.setValue("action", parts[1]);
            ctrl.setIntValue("reply", 0);
            ctrl.setIntValue("param", 0);
            send(s, ctrl);
        }
    }
}
