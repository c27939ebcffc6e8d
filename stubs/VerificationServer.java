/*
 * Stand-in for the verification server that SyncWorker posts to; not the real service.
 * POST /api/payments with header X-API-Key and form fields (deviceId, amount, sender, txnId, method,
 * timestamp) stores the payment, gives it an id and answers {"id":"N","matchResult":"MATCHED"} when
 * its txnId and amount match a line "txnId,amount" of the file read at start, else UNMATCHED.
 * A request without an API key is refused with 401.
 * Run: java stubs/VerificationServer.java [port] [expected-payments file]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerificationServer {
    private final Map<String, Double> expected = new HashMap<>();
    private final HttpServer server;
    public final List<Map<String, String>> payments = new ArrayList<>();

    public VerificationServer(int port, Path expectedPayments) throws IOException {
        for (String line : Files.readAllLines(expectedPayments)) {
            String[] fields = line.split(",");
            expected.put(fields[0].trim(), Double.valueOf(fields[1].trim()));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/payments", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String apiKey = exchange.getRequestHeaders().getFirst("X-API-Key");
        int status = 401;
        String answer = "{\"error\":\"missing API key\"}";
        if (apiKey != null && !apiKey.isBlank()) {
            Map<String, String> payment = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                payment.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[kv.length - 1], StandardCharsets.UTF_8));
            }
            payments.add(payment);
            Double expectedAmount = expected.get(payment.get("txnId"));
            boolean matched = expectedAmount != null && expectedAmount.equals(Double.valueOf(payment.get("amount")));
            status = 200;
            answer = "{\"id\":\"" + payments.size() + "\",\"matchResult\":\"" + (matched ? "MATCHED" : "UNMATCHED") + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/expected-payments.csv");
        VerificationServer server = new VerificationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, file);
        System.out.println("Verification stand-in on http://127.0.0.1:" + server.port() + ", expecting " + server.expected);
    }
}
