/*
 * Plays a second client in the tests over java.net HTTP and keeps its own session and an inbox of
 * decoded answer lines. send posts one message and queues everything its answer carries. await
 * drains the inbox and polls with ACTIVE until the wanted command shows up. register has to come
 * first, as it sets the id the other messages carry. The static list lets logoutAll reach every
 * bot made since the last clear.
 */
package com.game.chess;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import unnamed.MapMessage;
import unnamed.ProtocolFields;

/** Test helper: a second player that speaks the protocol over plain HTTP to the stand-in. */
final class Bot {

    private static final List<Bot> all = new ArrayList<>();

    private final String url;
    private String session;
    private final List<MapMessage> inbox = new ArrayList<>();
    String id;

    Bot(int port) {
        url = "http://chess.example:" + port + "/";
        all.add(this);
    }

    /** Every bot logs out, which frees its seat for the next test. */
    static void logoutAll() throws Exception {
        for (Bot b : all) {
            if (b.id != null) {
                b.send(msg(ProtocolFields.LOBBY_LOGOUT_FIELDS, "userid", b.id));
            }
        }
        all.clear();
    }

    /**
     * pairs alternate name and value, so msg(f, "userid", "5") sets userid to 5; an odd count runs
     * past the array.
     */
    static MapMessage msg(String[] fields, String... pairs) {
        MapMessage m = new MapMessage(fields);
        for (int i = 0; i < pairs.length; i += 2) {
            m.setValue(pairs[i], pairs[i + 1]);
        }
        return m;
    }

    void send(MapMessage m) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        if (session != null) {
            http.setRequestProperty("X-Session", session);
        }
        try (OutputStream out = http.getOutputStream()) {
            out.write(m.encode().getBytes(StandardCharsets.UTF_8));
        }
        // Reading a header sends the request; a session, once given, goes with every later send.
        if (http.getHeaderField("X-Session") != null) {
            session = http.getHeaderField("X-Session");
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = http.getInputStream()) {
            in.transferTo(body);
        }
        // split drops trailing empty strings, and the check skips empty lines in the middle.
        for (String line : body.toString(StandardCharsets.UTF_8).split("\n")) {
            if (!line.isEmpty()) {
                inbox.add(MapMessage.decode(line));
            }
        }
    }

    /** Polls until a message with this command arrives and returns it; earlier ones are dropped. */
    MapMessage await(String command) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            while (!inbox.isEmpty()) {
                MapMessage m = inbox.remove(0);
                if (m.command.equals(command)) {
                    return m;
                }
            }
            // Each round posts ACTIVE, whose answer may fill the inbox, then sleeps 50 ms; after
            // 20 seconds the test fails.
            send(new MapMessage(ProtocolFields.GENERIC_ACTIVE_FIELDS));
            Thread.sleep(50);
        }
        fail("bot never got " + command);
        return null;
    }

    /** Registers a new account and keeps its id. */
    Bot register(String password) throws Exception {
        MapMessage logon = msg(ProtocolFields.LOBBY_LOGON_FIELDS, "authtype", "8", "password", password);
        logon.setEncodedValue("username", "register");
        send(logon);
        // The id comes from the PROFILE answer; waiting for ROOMINFO too leaves the logon exchange
        // finished before the caller's next await.
        id = await("PROFILE").getValue("userid");
        await("ROOMINFO");
        return this;
    }

    void enterAndSit(int room, int desk) throws Exception {
        send(msg(ProtocolFields.LOBBY_ENTER_FIELDS, "userid", id, "roomid", "" + room));
        await("DESKINFO");
        // The seat request goes out without waiting for any answer.
        send(msg(ProtocolFields.LOBBY_SEAT_FIELDS, "userid", id, "roomid", "" + room, "deskid",
                "" + desk, "seatid", "0"));
    }
}
