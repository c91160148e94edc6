/*
 * Stand-in for the app's news, push and subscription servers (news.example, newsportal.example,
 * push.example, subscriptions.example), which can't be had: one small JDK HTTP server serving the
 * files under stubs/backend/data (or the folder of the system property "backend.data").
 * Usage: NewsBackend backend = NewsBackend.start();  // binds 127.0.0.1 and proxies the JVM's http
 *        ... run the app code ...; backend.requests() / backend.deleteQueue() tell what it got;
 *        backend.stop();  // gives the JVM its previous ProxySelector back
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

public class NewsBackend implements HttpHandler {

    private static final String TAG = NewsBackend.class.getSimpleName();
    private static ProxySelector sOriginalSelector;

    private final File mDataDir;
    private final HttpServer mServer;
    private final ProxySelector mSelector;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> mDeleteQueue = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Integer> mPurchases = new HashMap<String, Integer>();
    private int mNextUserId = 1001;

    public static NewsBackend start() {
        return start(System.getProperty("backend.data", "stubs/backend/data"));
    }

    public static synchronized NewsBackend start(String dataDir) {
        try {
            NewsBackend backend = new NewsBackend(new File(dataDir));
            if (sOriginalSelector == null) {
                sOriginalSelector = ProxySelector.getDefault();
            }
            ProxySelector.setDefault(backend.mSelector);
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException(TAG + ": cannot start", e);
        }
    }

    private NewsBackend(File dataDir) throws IOException {
        mDataDir = dataDir;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this);
        mServer.start();
        final List<Proxy> viaUs = Collections.singletonList(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port())));
        mSelector = new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                if ("http".equalsIgnoreCase(uri.getScheme()) && host != null
                        && !host.equals("127.0.0.1") && !host.equalsIgnoreCase("localhost")) {
                    return viaUs;
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        };
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        synchronized (NewsBackend.class) {
            if (ProxySelector.getDefault() == mSelector) {
                ProxySelector.setDefault(sOriginalSelector);
            }
        }
    }

    public List<String> requests() {
        return mRequests;
    }

    public List<String> deleteQueue() {
        return mDeleteQueue;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        String body = scanner.hasNext() ? scanner.next() : "";
        mRequests.add(method + " " + path + (query != null ? "?" + query : "")
                + (method.equals("POST") ? " " + body : ""));
        Map<String, String> params = form(query);
        params.putAll(form(method.equals("POST") ? body : null));

        String type = "application/json; charset=utf-8", text = null;
        File file = null;
        if (path.equals("/app/config/seccats.json")) {
            file = new File(mDataDir, "seccats.json");
        } else if (path.startsWith("/app/feeds/")) {
            file = new File(mDataDir, "feeds/" + new File(path).getName());
        } else if (path.startsWith("/images/")) {
            file = new File(mDataDir, "images/" + new File(path).getName());
            file = file.isFile() ? file : new File(mDataDir, "images/default.png");
            type = "image/png";
        } else if (path.equals("/") && "rss2".equals(params.get("feed")) && params.containsKey("p")) {
            text = "{\"items\":[" + findStory(params.get("p")) + "]}";
        } else if (path.equals("/push/register.php")) {
            String userId = params.get("userId");
            synchronized (this) {
                if (userId == null || userId.length() == 0 || userId.equals("0")) {
                    userId = String.valueOf(mNextUserId++);
                }
            }
            text = "REGOK:USER-" + userId;
        } else if (path.equals("/push/post_delete_story.php")) {
            mDeleteQueue.add(params.get("sid"));
            text = "OK";
        } else if (path.equals("/apps/common/subscriptions/common_register_purchase.php")) {
            synchronized (this) {
                Integer before = mPurchases.get(params.get("payload"));
                text = "REGOK," + (before == null ? 0 : before);
                mPurchases.put(params.get("payload"), before == null ? 1 : before + 1);
            }
        }
        if (text != null && !text.startsWith("{")) {
            type = "text/plain";
        }

        int status = 200;
        byte[] bytes;
        if (file != null && file.isFile()) {
            bytes = Files.readAllBytes(file.toPath());
        } else if (text != null) {
            bytes = text.getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            bytes = "Not found".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The item of that articleid from any feed or stories file, or "" when there is none. */
    private String findStory(String sid) throws IOException {
        Pattern idPattern = Pattern.compile("\"articleid\"\\s*:\\s*\"" + Pattern.quote(sid) + "\"");
        for (String folder : new String[]{"feeds", "stories"}) {
            File[] files = new File(mDataDir, folder).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                for (String item : items(new String(Files.readAllBytes(files[i].toPath()),
                        StandardCharsets.UTF_8))) {
                    if (idPattern.matcher(item).find()) {
                        return item;
                    }
                }
            }
        }
        return "";
    }

    /** The objects of the top "items" array, as JSON text (strings and nesting respected). */
    private static List<String> items(String json) {
        List<String> result = new ArrayList<String>();
        int i = json.indexOf('[', json.indexOf("\"items\""));
        int depth = 0, start = 0;
        boolean inString = false;
        for (i = i + 1; i > 0 && i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                if (depth++ == 0) start = i;
            } else if (c == '}' || c == ']') {
                if (depth == 0) break;
                if (--depth == 0) result.add(json.substring(start, i + 1));
            }
        }
        return result;
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (text == null || text.length() == 0) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }
}
