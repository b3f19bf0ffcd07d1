// Stand-in for the app's server (api.example and credibility2.example in the code), which can't be
// had: a small working HTTPS server on port 443 (its key, made by keytool at build, is the JVM's key
// and trust store) that keeps its state in memory and answers the twelve fn= calls the app makes,
// computed from what earlier calls stored. The code "sent by SMS" is printed
// on its output and kept in sms.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * Parses each request's query into a map, dispatches on its fn in answer and wraps the result as
 * {"result": ...}; an unknown fn, a null result or a thrown runtime or JSON error gives a bare
 * 400. The one instance that start makes holds the tokens, motions and feedback, and the
 * synchronized handle takes requests one at a time. A stored motion's id is its 1-based place in
 * motions; one with value 0 or out equal to in is not stored and answers id 0. Its sender can
 * cancel a pending motion and its receiver can confirm or decline it, and only confirmed motions
 * count in balances and chains.
 */
public class ServerStub {
    /** The last code sent to each phone. */
    public static final Map<String, String> sms = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private final Random random = new Random();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Motion> motions = new ArrayList<>();
    private final List<String> feedback = new ArrayList<>();

    private static class Motion {
        int id;
        long out, in;
        int value;
        String comment, date, dateStatus;
        String status = "pending";
    }

    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (server != null) return;
        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        ServerStub state = new ServerStub();
        server.createContext("/", exchange -> state.handle(exchange));
        server.start();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        byte[] body;
        try {
            Object result = answer(p);
            body = result == null ? null : new JSONObject().put("result", result).toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException | JSONException e) {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(400, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private Object answer(Map<String, String> p) throws JSONException {
        String fn = String.valueOf(p.get("fn"));
        String phone = p.get("phone");
        switch (fn) {
            case "users_add":
                sendCode(phone);
                return row(fn, "200");
            case "approval_users": {
                String code = p.get("code");
                if (code == null || !code.equals(sms.get(phone))) return row(fn, "-1");
                sms.remove(phone);
                tokens.put(phone, p.get("token"));
                int c = Integer.parseInt(code);
                return row(fn, String.valueOf(c / 10 + c / 100 + c / 1000));
            }
            case "check_token":
                if (p.get("token") != null && p.get("token").equals(tokens.get(phone))) return row(fn, "100");
                sendCode(phone);
                return row(fn, "200");
            case "set_motion": {
                Motion m = new Motion();
                m.out = Long.parseLong(p.get("motion_out"));
                m.in = Long.parseLong(p.get("motion_in"));
                m.comment = p.get("comment_out");
                m.date = now();
                try {
                    m.value = Integer.parseInt(p.get("motion_value"));
                } catch (NumberFormatException e) {
                    m.value = 0;
                }
                if (m.value != 0 && m.out != m.in) {
                    motions.add(m);
                    m.id = motions.size();
                }
                return new JSONObject().put(fn, m.id);
            }
            case "my_query":
            case "get_approval": {
                long tel = Long.parseLong(phone);
                JSONArray rows = new JSONArray();
                for (Motion m : motions)
                    if (m.status.equals("pending") && (fn.equals("my_query") ? m.out : m.in) == tel)
                        rows.put(new JSONObject().put("motion_id", m.id).put("motion_out", m.out).put("motion_in", m.in)
                                .put("motion_value", m.value).put("comment_out", m.comment).put("motion_date", m.date));
                return rows;
            }
            case "motion_cancel": {
                Motion m = pending(p.get("mid"));
                boolean ok = m != null && m.out == Long.parseLong(phone);
                if (ok) m.status = "cancelled";
                return row(fn, String.valueOf(ok));
            }
            case "approval": {
                Motion m = pending(p.get("mid"));
                if (m == null || m.in != Long.parseLong(phone)) return row(fn, 0);
                m.status = "true".equals(p.get("confirm")) ? "confirmed" : "declined";
                m.dateStatus = now();
                return row(fn, m.id);
            }
            case "get_balance": {
                long tel = Long.parseLong(phone);
                Map<Long, Integer> balance = new LinkedHashMap<>();
                for (Motion m : motions)
                    if (m.status.equals("confirmed") && (m.out == tel || m.in == tel))
                        balance.merge(m.out == tel ? m.in : m.out, m.out == tel ? m.value : -m.value, Integer::sum);
                JSONArray rows = new JSONArray();
                for (Map.Entry<Long, Integer> e : balance.entrySet())
                    rows.put(new JSONObject().put("tel", e.getKey()).put("balance", e.getValue()));
                return rows;
            }
            case "get_history": {
                long tel = Long.parseLong(phone);
                JSONArray rows = new JSONArray();
                for (Motion m : motions) {
                    if (m.dateStatus == null || (m.out != tel && m.in != tel)) continue;
                    Motion link = link(m, tel);
                    boolean mine = m.out == tel;
                    rows.put(new JSONObject().put("frend", mine ? m.in : m.out)
                            .put("motion_chains", link == null ? JSONObject.NULL : link.id)
                            .put("value", mine ? m.value : -m.value)
                            .put("comment_frend", mine ? JSONObject.NULL : m.comment)
                            .put("comment_user", mine ? m.comment : JSONObject.NULL)
                            .put("motion_date", m.date).put("initiator", m.out)
                            .put("motion_date_status", m.dateStatus)
                            .put("blockchain_val", Integer.toHexString((m.id + ":" + m.out + ":" + m.in + ":" + m.value + ":" + m.status).hashCode())));
                }
                return rows;
            }
            case "get_my_chains": {
                long tel = Long.parseLong(phone);
                JSONArray rows = new JSONArray();
                for (Motion m : motions)
                    if ((m.out == tel || m.in == tel) && link(m, tel) != null)
                        rows.put(new JSONObject().put("motion_out", m.out).put("motion_in", m.in)
                                .put("val", m.value).put("motion_date", m.date));
                return rows;
            }
            case "set_feedback":
                feedback.add(p.get("feedback_text"));
                return row(fn, feedback.size());
            default:
                return null;
        }
    }

    private void sendCode(String phone) {
        String code = String.valueOf(1000 + random.nextInt(9000));
        sms.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
    }

    private Motion pending(String mid) {
        for (Motion m : motions)
            if (String.valueOf(m.id).equals(mid) && m.status.equals("pending")) return m;
        return null;
    }

    /** For a confirmed motion of tel's: a confirmed motion on tel's other side (X to tel, tel to Y). */
    private Motion link(Motion m, long tel) {
        if (!m.status.equals("confirmed")) return null;
        for (Motion other : motions)
            if (other != m && other.status.equals("confirmed") && (m.in == tel ? other.out : other.in) == tel)
                return other;
        return null;
    }

    private static JSONArray row(String key, Object value) throws JSONException {
        return new JSONArray().put(new JSONObject().put(key, value));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
