// A stand-in for the network's web API, which can't be had here: it serves the three calls that
// WebServicesManager makes (login, token, post) on the address of the app's api_url setting, for the
// accounts in accounts.txt beside it ("user password" a line). Run from the project's folder:
// java stubs/ApiStub.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiStub {

    static final Map<String, String> accounts = new HashMap<>();
    static final Map<String, String> tokens = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/accounts.txt"))) {
            String[] account = line.trim().split("\\s+");
            accounts.put(account[0], account.length > 1 ? account[1] : "");
        }
        Matcher setting = Pattern.compile("name=\"api_url\">([^<]+)").matcher(Files.readString(Paths.get("src/main/res/values/strings.xml")));
        setting.find();
        URI api = URI.create(setting.group(1));
        HttpServer server = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
        server.createContext("/", ApiStub::handle);
        server.start();
        System.out.println("API stand-in on " + api + " for " + accounts.keySet());
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
            String[] field = pair.split("=", 2);
            form.put(field[0], URLDecoder.decode(field.length > 1 ? field[1] : "", "UTF-8"));
        }
        String user = form.get("user");
        boolean known = accounts.containsKey(user) && accounts.get(user).equals(form.get("password"));
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/login") && known) {
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID());
            answer(exchange, 200, "{\"status\":0,\"result\":\"" + user + "\"}");
        } else if (path.equals("/token") && known) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            answer(exchange, 200, "{\"status\":0,\"result\":\"" + token + "\"}");
        } else if (path.equals("/login") || path.equals("/token")) {
            answer(exchange, 200, "{\"status\":-1,\"result\":\"\"}");
        } else if (path.equals("/post") && tokens.containsKey(form.get("token"))) {
            System.out.println("Post by " + tokens.get(form.get("token")) + ": " + form.get("text"));
            answer(exchange, 200, "{\"result\":\"posted\"}");
        } else {
            answer(exchange, path.equals("/post") ? 401 : 404, "{\"result\":\"refused\"}");
        }
    }

    static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
