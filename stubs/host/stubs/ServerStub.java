/*
 * ServerStub: a stand-in for the thesaurus service (service.example) and the crash-report
 * server (reports.example), for tests and the start command. It serves HTTPS on port 443 of the
 * address that the hosts file (stubs/hosts) gives service.example,
 * and answers thesaurus queries from Debian's mythes data in /usr/share/mythes; crash reports
 * posted to it are appended to a file, which reports() reads back.
 *
 * System properties: stub.keystore, stub.keystore.password (PKCS12 key store with the
 * certificate), stub.reports (report file, default target/stub-reports.txt).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServerStub {

    private static final String MYTHES = "/usr/share/mythes/";
    private static final Map<String, String> FILES = Map.of(
            "en", "th_en_US_v2", "it", "th_it_IT_v2", "fr", "th_fr_FR_v2",
            "de", "th_de_DE_v2", "es", "th_es_ES_v2");
    private static final Map<String, Dictionary> DICTIONARIES = new ConcurrentHashMap<>();
    private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
    private static final Charset UTF8 = StandardCharsets.UTF_8;

    private ServerStub() { }

    /** Starts the server once; later calls, or a port already served by another copy, do nothing. */
    public static synchronized void start() {
        // One server for the JVM, whichever class loader asks first.
        if (System.getProperty("stub.started") != null) {
            return;
        }
        try {
            String keyStorePath = System.getProperty("stub.keystore");
            if (keyStorePath == null) {
                throw new IllegalStateException("system property stub.keystore is not set");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            char[] password = System.getProperty("stub.keystore.password", "").toCharArray();
            try (InputStream in = Files.newInputStream(Paths.get(keyStorePath))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("service.example"), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/thesaurus/v2", ServerStub::thesaurus);
            server.createContext("/error", ServerStub::report);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "server-stub");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes its daemon flag from the thread that starts the server.
            Thread starter = new Thread(server::start, "server-stub-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.setProperty("stub.started", "true");
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the server stub", e);
        }
    }

    // ---- thesaurus ----

    private static void thesaurus(HttpExchange ex) throws IOException {
        try {
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            String lang = params.getOrDefault("language", "");
            String word = new String(Base64.getUrlDecoder().decode(params.getOrDefault("q", "")), UTF8);
            String page = FILES.containsKey(lang) ? lookup(dictionary(lang), word) : null;
            if (page != null) {
                send(ex, 200, "text/html; charset=utf-8", page);
            } else {
                send(ex, 404, "text/html; charset=utf-8", "<html><head><style></style></head><body><p>"
                        + "The word <b>" + html(word) + "</b> was not found.</p></body></html>");
            }
        } catch (IllegalArgumentException e) { // q is not Base64, or a bad % escape
            send(ex, 400, "text/plain; charset=utf-8", String.valueOf(e));
        }
    }

    /** A mythes thesaurus: the charset, and the byte offset into the .dat file of each word. */
    private static final class Dictionary {
        final Path dat;
        final Charset charset;
        final Map<String, Long> offsets = new HashMap<>();
        final List<String> words = new ArrayList<>();

        Dictionary(String name) throws IOException {
            dat = Paths.get(MYTHES + name + ".dat");
            // Latin-1 maps bytes to chars one to one, so each line can be decoded again below.
            List<String> lines = Files.readAllLines(Paths.get(MYTHES + name + ".idx"), LATIN1);
            charset = Charset.forName(lines.get(0).trim());
            for (String line : lines.subList(2, lines.size())) {
                int bar = line.lastIndexOf('|');
                String word = new String(line.substring(0, Math.max(bar, 0)).getBytes(LATIN1), charset);
                if (bar > 0 && offsets.putIfAbsent(word, Long.parseLong(line.substring(bar + 1).trim())) == null) {
                    words.add(word);
                }
            }
        }
    }

    private static Dictionary dictionary(String lang) {
        return DICTIONARIES.computeIfAbsent(lang, l -> {
            try {
                return new Dictionary(FILES.get(l));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Returns the result page for the word, or null when the thesaurus does not have it. */
    private static String lookup(Dictionary dict, String word) throws IOException {
        if ("@random@".equals(word)) {
            word = dict.words.get(ThreadLocalRandom.current().nextInt(dict.words.size()));
        }
        Long offset = dict.offsets.get(word);
        if (offset == null) {
            offset = dict.offsets.get(word.toLowerCase(Locale.ROOT));
        }
        if (offset == null || word.isBlank()) {
            return null;
        }
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><!--YhCrAnA-->");
        try (RandomAccessFile in = new RandomAccessFile(dict.dat.toFile(), "r")) {
            in.seek(offset);
            String[] head = decode(in.readLine(), dict.charset).split("\\|");
            page.append("<span class=\"word\">").append(html(head[0])).append("</span><hr>");
            int meanings = Integer.parseInt(head[1].trim());
            for (int m = 0; m < meanings; m++) {
                String[] fields = decode(in.readLine(), dict.charset).split("\\|");
                page.append("<p>");
                if (!fields[0].equals("-")) {
                    page.append("<i>").append(html(fields[0])).append("</i> ");
                }
                String separator = "";
                for (int i = 1; i < fields.length; i++) {
                    if (!fields[i].isBlank()) {
                        page.append(separator).append(link(fields[i]));
                        separator = ", ";
                    }
                }
                page.append("</p>");
            }
        }
        return page.append("<!--yHcRaNa--></body></html>").toString();
    }

    /** A link to the synonym; notes such as " (antonym)" or " (ugs.)" stay in the text only. */
    private static String link(String synonym) {
        String target = synonym.replace('\u00a0', ' ').trim();
        String shorter;
        while (!(shorter = target.replaceFirst("\\s*\\([^()]*\\)$", "")).equals(target) && !shorter.isEmpty()) {
            target = shorter;
        }
        if (target.matches("\\([^()]*\\)")) { // only a note, such as "(Jahreszahl)"
            return html(synonym);
        }
        return "<a href=\"th:" + URLEncoder.encode(target, UTF8) + "\">" + html(synonym) + "</a>";
    }

    /** RandomAccessFile.readLine gives one char per byte; this decodes the line properly. */
    private static String decode(String line, Charset charset) {
        return new String(line.getBytes(LATIN1), charset);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- crash reports ----

    private static void report(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain; charset=utf-8", "POST only");
            return;
        }
        // The form body is one line of encoded fields; it is stored as it came and parsed by reports().
        String line;
        try (InputStream in = ex.getRequestBody()) {
            line = new String(in.readAllBytes(), UTF8).trim();
        }
        synchronized (ServerStub.class) {
            Path file = reportFile();
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.write(file, List.of(line), UTF8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        send(ex, 200, "text/plain; charset=utf-8", "OK");
    }

    /** The reports received so far, oldest first, each as its form fields (key, msg, s, l, uid). */
    public static synchronized List<Map<String, String>> reports() {
        List<Map<String, String>> reports = new ArrayList<>();
        Path file = reportFile();
        try {
            for (String line : Files.exists(file) ? Files.readAllLines(file, UTF8) : List.<String>of()) {
                reports.add(parseForm(line));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return reports;
    }

    public static synchronized void clearReports() {
        try {
            Files.deleteIfExists(reportFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path reportFile() {
        return Paths.get(System.getProperty("stub.reports", "target/stub-reports.txt"));
    }

    // ---- helpers ----

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(name, UTF8), URLDecoder.decode(value, UTF8));
            }
        }
        return fields;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
