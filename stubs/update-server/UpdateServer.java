/*
 * Stand-in for the update host https://vendor.example, which can't be reached here: an HTTPS server on
 * 127.0.0.1:443 serving the update manifests (update.json, update-macos.json, update-linux.json under
 * /docs/apps/eclerk-20/update/) and the package they name. The manifest's version is taken from the
 * package file's name, its SHA-256 and size computed from the file. JDK only; start.sh beside this file
 * makes the keystore and the hosts file and starts it.
 *
 * usage: java UpdateServer.java <dir holding keystore.p12> [package file] [--tamper]
 *   without a package file, a placeholder eclerk-2.0_2.0.2_all.<deb|dmg|exe> is written to <dir>;
 *   --tamper serves the package with one byte more than the manifest's SHA-256 covers.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    static final String BASE = "/docs/apps/eclerk-20/update/";

    public static void main(String[] argv) throws Exception {
        List<String> args = new ArrayList<>(List.of(argv));
        boolean tamper = args.remove("--tamper");
        Path dir = Path.of(args.get(0));
        Path pkg;
        if (args.size() > 1) {
            pkg = Path.of(args.get(1));
        } else {
            String os = System.getProperty("os.name").toLowerCase();
            pkg = dir.resolve("eclerk-2.0_2.0.2_all." + (os.contains("win") ? "exe" : os.contains("mac") ? "dmg" : "deb"));
            Files.writeString(pkg, "EClerk 2.0 placeholder package 2.0.2\n");
        }
        String name = pkg.getFileName().toString();
        Matcher m = Pattern.compile("\\d+\\.\\d+\\.\\d+").matcher(name);
        if (!m.find()) throw new IllegalArgumentException("No version x.y.z in the package file name: " + name);
        byte[] body = Files.readAllBytes(pkg);
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
        String art = String.format("\"downloadUrl\":\"https://vendor.example%s%s\",\"sha256\":\"%s\",\"sizeBytes\":%d",
                BASE, name, sha, body.length);
        byte[] manifest = String.format("{\"versionSemver\":\"%s\",%s,\"packages\":[{\"arch\":\"amd64\",%s},{\"arch\":\"arm64\",%s}]}",
                m.group(), art, art, art).getBytes(StandardCharsets.UTF_8);
        byte[] served = tamper ? Arrays.copyOf(body, body.length + 1) : body;

        char[] pass = "changeit".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(dir.resolve("keystore.p12").toFile(), pass), pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(BASE, ex -> {
            String file = ex.getRequestURI().getPath().substring(BASE.length());
            byte[] out = file.matches("update(-macos|-linux)?\\.json") ? manifest : file.equals(name) ? served : null;
            if (out == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, out.length);
                ex.getResponseBody().write(out);
            }
            ex.close();
        });
        server.start();
        System.out.println("Update stand-in on https://vendor.example" + BASE + ": " + m.group() + " " + pkg
                + " sha256 " + sha + (tamper ? " (served tampered)" : ""));
    }
}
