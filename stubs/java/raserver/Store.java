// Stand-in replacement for the RA/CA server, written from the app's own calls. It is NOT the real
// server: only a small working replacement so the app can be run and tested on this machine.
package raserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The replacement's state, kept in memory: the certificate requests (seeded from
 * {@code /raserver/requests.json} on the class path), the certificates it issued, the uploads it
 * received, the face verification requests and, per user, the history of handled actions. Every
 * method is synchronized on the store.
 */
public class Store {

    /** One certificate request, with the fields of the data file. */
    public static class Request {
        public String name;
        public String corpName;
        public String creditCode;
        public String requestType;
        public String sealType;
        public String verifyCode;
        public String raRequestId;
        public String raUserTableId;
        /** Set once a certificate was issued for it; closed requests are no longer listed. */
        transient boolean closed;
    }

    /** One handled action of a user's history. */
    public record HistoryEntry(String requestAction, String description, String createTime, String result) {
    }

    /** One uploaded log file (decoded). */
    public record LogFile(String suffix, byte[] content) {
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final List<Request> requests = new ArrayList<>();
    /** name|creditCode|sealType -> the latest certificate issued for it. */
    private final Map<String, X509Certificate> issued = new HashMap<>();
    private final Map<String, List<String>> messages = new HashMap<>();
    private final Map<String, List<LogFile>> logFiles = new HashMap<>();
    private final Map<String, byte[]> sealPictures = new HashMap<>();
    private final Map<String, List<HistoryEntry>> history = new HashMap<>();
    /** Face verification requestId -> certifyId ("" until a token was asked for). */
    private final Map<String, String> faceRequests = new HashMap<>();

    /** Reads the shipped requests from {@code /raserver/requests.json}: {"requests":[...]}. */
    static Store load() throws IOException {
        Store store = new Store();
        try (InputStream in = Store.class.getResourceAsStream("/raserver/requests.json")) {
            if (in == null) {
                throw new IOException("raserver/requests.json is not on the class path");
            }
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            JsonObject root = new Gson().fromJson(reader, JsonObject.class);
            Request[] list = new Gson().fromJson(root.get("requests"), Request[].class);
            Collections.addAll(store.requests, list);
        }
        return store;
    }

    /** The open requests of that user, in file order. */
    public synchronized List<Request> openRequests(String name) {
        List<Request> list = new ArrayList<>();
        for (Request r : requests) {
            if (!r.closed && r.name.equals(name)) {
                list.add(r);
            }
        }
        return list;
    }

    /** The request with that raRequestId, open or closed, or null. */
    synchronized Request findRequest(String raRequestId) {
        for (Request r : requests) {
            if (r.raRequestId.equals(raRequestId)) {
                return r;
            }
        }
        return null;
    }

    /** Closes the request and remembers the certificate issued for it. */
    synchronized void closeWith(Request r, X509Certificate cert) {
        r.closed = true;
        issued.put(key(r.name, r.creditCode, r.sealType), cert);
    }

    /** The latest certificate issued to that user, company and seal type, or null. */
    public synchronized X509Certificate issuedCertificate(String name, String creditCode, String sealType) {
        return issued.get(key(name, creditCode, sealType));
    }

    synchronized void addMessage(String name, String content) {
        messages.computeIfAbsent(name, k -> new ArrayList<>()).add(content);
    }

    /** The UPLOAD_APP_ERROR contents that user sent, oldest first. */
    public synchronized List<String> messages(String name) {
        return new ArrayList<>(messages.getOrDefault(name, Collections.emptyList()));
    }

    synchronized void addLogFile(String name, String suffix, byte[] content) {
        logFiles.computeIfAbsent(name, k -> new ArrayList<>()).add(new LogFile(suffix, content));
    }

    /** The log files that user uploaded (decoded), oldest first. */
    public synchronized List<LogFile> logFiles(String name) {
        return new ArrayList<>(logFiles.getOrDefault(name, Collections.emptyList()));
    }

    synchronized void setSealPicture(String name, byte[] png) {
        sealPictures.put(name, png);
    }

    /** The PNG that user set as signature picture last, or null. */
    public synchronized byte[] sealPicture(String name) {
        return sealPictures.get(name);
    }

    /** Starts a face verification request and returns its new requestId. */
    synchronized String newFaceRequest() {
        String requestId = UUID.randomUUID().toString().replace("-", "");
        faceRequests.put(requestId, "");
        return requestId;
    }

    /** Issues a new certifyId for a known requestId; null when the requestId is unknown. */
    synchronized String newCertifyId(String requestId) {
        if (!faceRequests.containsKey(requestId)) {
            return null;
        }
        String certifyId = UUID.randomUUID().toString().replace("-", "");
        faceRequests.put(requestId, certifyId);
        return certifyId;
    }

    /** The certifyId of a face request ("" when none yet), or null when the requestId is unknown. */
    synchronized String certifyIdOf(String requestId) {
        return faceRequests.get(requestId);
    }

    /** Adds a handled action to the user's history, stamped with the current time. */
    synchronized void record(String name, String requestAction, String description, String result) {
        history.computeIfAbsent(name, k -> new ArrayList<>())
                .add(new HistoryEntry(requestAction, description, LocalDateTime.now().format(TIME), result));
    }

    /** The user's history, newest first. */
    public synchronized List<HistoryEntry> history(String name) {
        List<HistoryEntry> list = new ArrayList<>(history.getOrDefault(name, Collections.emptyList()));
        Collections.reverse(list);
        return list;
    }

    private static String key(String name, String creditCode, String sealType) {
        return name + "|" + creditCode + "|" + sealType;
    }
}
