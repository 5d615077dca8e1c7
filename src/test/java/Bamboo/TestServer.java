package Bamboo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/* Test support: the server started once in this JVM (working folder target/testwork), its settings, the remote-services stub, requests. */
public class TestServer {
    private static int port;
    private static String stubBase;
    private static final HttpClient client = HttpClient.newHttpClient();

    public static synchronized void start(String... settings) throws Exception {
        // Port 0 means not started. Only the first call clears data files and starts the server;
        // later calls only rewrite settings.
        if (port == 0) {
            // Database, CSV and log are deleted so the run starts with no earlier data.
            for (String f : new String[]{Config.DATABASE_FILE, Config.REGISTRATIONS_CSV, Config.ORDERS_LOG}) {
                Files.deleteIfExists(Path.of(f));
            }
            // The socket only finds a free port; it is closed so the server can bind that port.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            // Written before main so the server reads this port.
            settings();
            Bamboo_2.main(new String[0]);
        }
        // Each call rewrites the whole file, dropping lines given by earlier calls.
        settings(settings);
    }

    /* writes settings.properties: the server's port, the stub's URLs when it runs, then the given key=value lines */
    public static void settings(String... lines) throws Exception {
        StringBuilder sb = new StringBuilder("port=" + port + "\n");
        if (stubBase != null) {
            // Stub URLs appear only after startStub has run.
            sb.append("fastpassurl=").append(stubBase).append("/fastpass\ngradurl=").append(stubBase)
                    .append("/grad\nsuperselfieurl=").append(stubBase).append("/superselfie\n");
        }
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        Files.writeString(Path.of(Config.SETTINGS_FILE), sb.toString());
    }

    /* starts stubs/remote_services.py on a free port with the given data; it stops with the JVM */
    public static synchronized void startStub(String dataJson) throws Exception {
        // A unique name per call keeps each stub's data separate.
        Path data = Files.writeString(Path.of("stubdata-" + UUID.randomUUID() + ".json"), dataJson);
        // basedir defaults to two folders above the working folder.
        File script = new File(System.getProperty("basedir", "../.."), "stubs/remote_services.py");
        // Port "0" lets the stub choose. stderr is merged, so the banner must still be the first
        // line.
        Process stub = new ProcessBuilder("python3", script.getPath(), "0", data.toString()).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        // Blocks until the stub prints its first line; the port is the last word of that line.
        String line = out.readLine();
        if (line == null || !line.startsWith("remote services on port ")) {
            throw new IllegalStateException("stub did not start: " + line);
        }
        stubBase = "http://localhost:" + line.substring(line.lastIndexOf(' ') + 1).trim();
        // The remaining output is drained so the stub never stalls on a full pipe.
        new Thread(() -> out.lines().forEach(l -> { })).start();
    }

    /* the first column of the first row of a query on the server's database, null when no row */
    public static String sql(String query) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + Config.DATABASE_FILE);
             ResultSet rs = db.createStatement().executeQuery(query)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /* what the server logs while the requests run and in the moment after they are answered */
    public static String logged(Callable<?> requests) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            requests.call();
            // Waits 300 ms so lines logged just after the answer are caught. Only System.out is
            // captured, including output from other threads in that window.
            Thread.sleep(300);
        } finally {
            System.setOut(out);
        }
        return log.toString();
    }

    public static HttpResponse<String> get(String path, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        // Headers come as name, value pairs. An odd count throws on the last name.
        for (int i = 0; i < headers.length; i += 2) {
            b.header(headers[i], headers[i + 1]);
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /* posts the fields as a multipart form, as the registration form does */
    public static HttpResponse<String> post(String path, Map<String, String> fields) throws Exception {
        String boundary = "----form" + UUID.randomUUID();
        StringBuilder body = new StringBuilder();
        // Values are written raw. The random boundary keeps field text from ending a part early.
        fields.forEach((k, v) -> body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(k)
                .append("\"\r\n\r\n").append(v).append("\r\n"));
        body.append("--").append(boundary).append("--\r\n");
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }
}
