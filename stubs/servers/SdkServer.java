// Stand-in for the SDK's servers and Google's web services, which can't be had here: one local
// HTTPS server (OkHttp's MockWebServer) on port 443 of the address the hosts file gives those hosts
// (127.0.0.1 in stubs/hosts) that answers for every host the SDK names. The JVM reaches it through
// jdk.net.hosts.file and trusts it through a trust store made here for a certificate of those hosts.
//
// It serves a solution's data from <data>/<key>/ (one JSON file per sync endpoint, <name>-<lang>.json
// where the data has the language asked for), answers 403 for a key it has no data for, sends
// Last-Modified and answers 304 to If-Modified-Since, and keeps the log packages posted to it.
// https://assets.example/<path> is served from <data>/assets/<path> (images, tiles); a <folder>.zip
// that is not there is that folder zipped, as the data set's tile archives are.
// LiveDataServer answers for the live data web API's host.
package servers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.internal.http2.StreamResetException;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public final class SdkServer extends Dispatcher {

    /** The hosts the SDK and Google's web services are reached at; stubs/hosts lists the same. */
    static final String[] HOSTS = {
            "api.sync-service.example", "api.service.example", "api.quadarix.com",
            "api.venue-service.example", "assets.example", "maps.googleapis.com",
            LiveDataServer.HOST
    };

    /**
     * OkHttp's logger, kept here so its filter stays (java.util.logging holds loggers weakly). A
     * call the SDK cancels (QuadaRix.destroy) resets its stream while the answer is being written,
     * which OkHttp logs with a stack trace; that is only noise here.
     */
    private static final Logger OKHTTP_LOG = Logger.getLogger(OkHttpClient.class.getName());

    private static SdkServer instance;

    private final File data;
    private final MockWebServer server = new MockWebServer();
    private final List<RecordedRequest> requests = new ArrayList<>();
    private final List<String> logPackages = new ArrayList<>();
    private volatile boolean reachable = true;

    private SdkServer(File data) {
        this.data = data;
    }

    /**
     * Starts the server once per JVM, serving the data folder given (e.g. stubs/data). Must run
     * before the JVM's first TLS connection, since the trust store is read then.
     */
    public static synchronized SdkServer start(File data) throws IOException {
        if (instance == null) {
            instance = new SdkServer(data);
            instance.listen();
        }
        return instance;
    }

    private void listen() throws IOException {
        HeldCertificate.Builder certificate = new HeldCertificate.Builder().commonName(HOSTS[0]);
        for (String host : HOSTS) {
            certificate.addSubjectAlternativeName(host);
        }
        HeldCertificate held = certificate.build();
        trust(held);
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(held)
                .build();
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.setDispatcher(this);
        OKHTTP_LOG.setFilter(record -> !(record.getThrown() instanceof StreamResetException));
        server.start(InetAddress.getByName(HOSTS[0]), 443);
    }

    private static void trust(HeldCertificate held) throws IOException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("sdk-server", held.certificate());
            File file = File.createTempFile("sdk-server", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** An unreachable server drops every connection at its first request, as a network that is down would. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /** Every request received so far, oldest first. */
    public synchronized List<RecordedRequest> requests() {
        return new ArrayList<>(requests);
    }

    /** The bodies of the log packages posted so far, oldest first. */
    public synchronized List<String> logPackages() {
        return new ArrayList<>(logPackages);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        synchronized (this) {
            requests.add(request);
        }
        if (!reachable) {
            return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        }
        // The host comes from the Host header (":authority" over HTTP/2): the request URL that
        // MockWebServer makes names the socket's address, which the hosts file turns into its first
        // host name.
        String authority = request.getHeader("Host") != null ? request.getHeader("Host") : request.getHeader(":authority");
        HttpUrl url = request.getRequestUrl().newBuilder()
                .host(authority.replaceFirst(":\\d+$", ""))
                .build();
        List<String> path = url.pathSegments();
        MockResponse route = RouteServer.dispatch(url, data);
        if (route != null) {
            return route;
        }
        switch (url.host()) {
            case "api.sync-service.example":
                if (path.size() == 2 && path.get(0).equals("sync")) {
                    return sync(request, url.queryParameter("solutionId"), path.get(1), url.queryParameter("lr"));
                }
                if (path.size() == 3 && path.get(1).equals("api") && path.get(2).equals("logPackage")) {
                    return logPackage(request, path.get(0));
                }
                break;
            case "assets.example":
                return asset(request, path);
            case "api.service.example":
                if (path.size() == 2 && path.get(1).equals("api")) {
                    return sync(request, path.get(0), "gateway", null);
                }
                break;
            case LiveDataServer.HOST:
                return new LiveDataServer(data).dispatch(url);
            default:
                break;
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse sync(RecordedRequest request, String key, String name, String language) {
        File folder = key == null ? null : new File(data, key);
        if (folder == null || !folder.isDirectory()) {
            return new MockResponse().setResponseCode(403);
        }
        File file = new File(folder, name + "-" + language + ".json");
        if (language == null || !file.isFile()) {
            file = new File(folder, name + ".json");
        }
        if (!file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        return file(request, file);
    }

    private MockResponse file(RecordedRequest request, File file) {
        long modified = file.lastModified() / 1000 * 1000;
        Date since = parseDate(request.getHeader("If-Modified-Since"));
        if (since != null && modified <= since.getTime()) {
            return new MockResponse().setResponseCode(304);
        }
        try {
            return new MockResponse()
                    .setHeader("Last-Modified", formatDate(modified))
                    .setHeader("Content-Type", "application/json")
                    .setBody(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    /**
     * Serves <data>/assets/<path>, or for a missing <folder>.zip the folder zipped: entries stored
     * with their sizes, as FileUtils.unpackZip needs, named from the folder on.
     */
    private MockResponse asset(RecordedRequest request, List<String> path) {
        File file = new File(data, "assets" + File.separator + String.join(File.separator, path));
        File folder = new File(file.getPath().replaceFirst("\\.zip$", ""));
        if (!file.isFile() && !(file.getName().endsWith(".zip") && folder.isDirectory())) {
            return new MockResponse().setResponseCode(404);
        }
        File source = file.isFile() ? file : folder;
        long modified = lastModified(source) / 1000 * 1000;
        Date since = parseDate(request.getHeader("If-Modified-Since"));
        if (since != null && modified <= since.getTime()) {
            return new MockResponse().setResponseCode(304);
        }
        try {
            byte[] bytes = file.isFile() ? Files.readAllBytes(file.toPath()) : zip(folder);
            return new MockResponse()
                    .setHeader("Last-Modified", formatDate(modified))
                    .setHeader("Content-Type", file.getName().endsWith(".png") ? "image/png" : "application/zip")
                    .setBody(new Buffer().write(bytes));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private static long lastModified(File file) {
        long modified = file.lastModified();
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                modified = Math.max(modified, lastModified(child));
            }
        }
        return modified;
    }

    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, folder, folder.getName());
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File file, String name) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                addToZip(zip, child, name + "/" + child.getName());
            }
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        CRC32 crc = new CRC32();
        crc.update(content);
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(content.length);
        entry.setCompressedSize(content.length);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(content);
        zip.closeEntry();
    }

    private MockResponse logPackage(RecordedRequest request, String key) {
        if (!new File(data, key).isDirectory()) {
            return new MockResponse().setResponseCode(403);
        }
        synchronized (this) {
            logPackages.add(request.getBody().readUtf8());
        }
        return new MockResponse().setResponseCode(200);
    }

    private static String formatDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    private static Date parseDate(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
