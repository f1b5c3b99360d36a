// Stand-in for the OEI meter verification server that FgisMeterVerification.check() asks, for use on this machine.
// Start: java stubs/verification-server/VerificationServer.java <port> [records.csv]
// GET <any path>?regkey=K&export_type=2&mi_number=N&mitypeNumber=T answers {"data":[...]}: the rows of the data
// file (';'-separated, first line = JSON field names) whose mi_number contains N and whose mitypeNumber is T.
// A missing regkey or an export_type other than 2 gets HTTP 400. It listens on 127.0.0.1 only.
// The program reaches it as the one host it allows over plain http: user Preferences meterVerification.baseUrl =
// http://oei-proxy.example/ and meterVerification.regKey = any, started with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerificationServer {
    public static void main(String[] args) throws Exception {
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/verification-server/records.csv");
        List<String> rows = Files.readAllLines(file, StandardCharsets.UTF_8);
        String[] head = rows.get(0).split(";");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String p : raw == null ? new String[0] : raw.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
            }
            String serial = q.getOrDefault("mi_number", "");
            String type = q.getOrDefault("mitypeNumber", "");
            int code = 200;
            StringBuilder sb = new StringBuilder("{\"data\":[");
            if (q.getOrDefault("regkey", "").isEmpty() || !"2".equals(q.get("export_type"))) {
                code = 400;
                sb = new StringBuilder("{\"error\":\"regkey and export_type=2 are required\"");
            } else {
                for (String row : rows.subList(1, rows.size())) {
                    String[] f = row.split(";", -1);
                    Map<String, String> r = new HashMap<>();
                    for (int i = 0; i < head.length && i < f.length; i++) r.put(head[i], f[i]);
                    if (row.isBlank() || serial.isEmpty() || !r.getOrDefault("mi_number", "").contains(serial)
                        || !r.getOrDefault("mitypeNumber", "").equals(type)) continue;
                    if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
                    sb.append('{');
                    for (int i = 0; i < head.length && i < f.length; i++) {
                        if (i > 0) sb.append(',');
                        sb.append('"').append(head[i]).append("\":\"")
                            .append(f[i].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
                    }
                    sb.append('}');
                }
                sb.append(']');
            }
            byte[] body = sb.append('}').toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("Verification stand-in on 127.0.0.1:" + server.getAddress().getPort() + ", " + file);
    }
}
