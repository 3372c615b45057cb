/*
 * Local stand-in for the public web that the light browser (BrowserActivity, app.reader.ConnectionHolder)
 * reads, which cannot be reached here. A small HTTPS server on localhost (certificate from LocalTls)
 * that holds a few HTML pages, plus any page a test puts in, and answers searches the way Bing
 * (RSS with format=rss), DuckDuckGo Lite and Baidu do, with results computed from the query over the
 * pages it holds. start() sets the system property "watch.browser.base" that ConnectionHolder reads:
 * an address https://host/path?query then reaches this server as <base>/host/path?query.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the held HTML pages and three kinds of search answer from one handler, which splits each
 * request path into a host and a path and picks Bing RSS or HTML, DuckDuckGo Lite, Baidu, or a
 * plain page lookup from them. All three search answers draw their rows from search(), which
 * scores the held pages against the query. The page map is guarded by the instance monitor, so
 * put() can run while requests are being served.
 */
public final class PageServer {
    public static final String PROPERTY = "watch.browser.base";
    private static PageServer shared;

    public final HttpsServer server;
    public final String base;
    // Page address (https://host/path) -> HTML, in the order added.
    private final Map<String, String> pages = new LinkedHashMap<>();

    private PageServer() throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(LocalTls.serverContext()));
        server.createContext("/", this::handle);
        server.start();
        base = "https://localhost:" + server.getAddress().getPort();
        addSamplePages();
    }

    /** Starts the shared server once and points the browser's fetch at it. */
    public static synchronized PageServer start() {
        try {
            if (shared == null) shared = new PageServer();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the page server", e);
        }
        System.setProperty(PROPERTY, shared.base);
        return shared;
    }

    /** Adds or replaces the page served at url (https://host/path). */
    public synchronized void put(String url, String html) {
        pages.put(url, html);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            int slash = path.indexOf('/', 1);
            String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String rest = slash < 0 ? "/" : path.substring(slash);
            if (host.equals("www.bing.com") && rest.equals("/search")) {
                String q = parameter(query, "q");
                if ("rss".equals(parameter(query, "format"))) {
                    send(exchange, 200, "application/rss+xml; charset=utf-8", bingRss(q));
                } else {
                    send(exchange, 200, "text/html; charset=utf-8", resultPage(q + " - Bing", q, "<ol>", "<li><h2><a href=\"%s\">%s</a></h2><p>%s</p></li>", "</ol>"));
                }
            } else if (host.equals("lite.duckduckgo.com") && rest.startsWith("/lite")) {
                String q = parameter(query, "q");
                send(exchange, 200, "text/html; charset=utf-8", resultPage(q + " at DuckDuckGo", q, "<table>",
                        "<tr><td><a rel=\"nofollow\" class=\"result-link\" href=\"%s\">%s</a></td></tr><tr><td class=\"result-snippet\">%s</td></tr>", "</table>"));
            } else if (host.equals("www.baidu.com") && rest.equals("/s")) {
                String q = parameter(query, "wd");
                send(exchange, 200, "text/html; charset=utf-8", resultPage(q + "_\u767e\u5ea6\u641c\u7d22", q, "<div id=\"content_left\">",
                        "<div class=\"result\"><h3><a href=\"%s\">%s</a></h3><div class=\"c-abstract\">%s</div></div>", "</div>"));
            } else {
                String html;
                synchronized (this) {
                    html = pages.get("https://" + host + rest);
                }
                if (html == null) {
                    send(exchange, 404, "text/html; charset=utf-8", "<html><head><title>404 Not Found</title></head><body><h1>Not Found</h1></body></html>");
                } else {
                    send(exchange, 200, "text/html; charset=utf-8", html);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String parameter(String query, String name) {
        if (query == null) return "";
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) return URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    /** Bing's RSS answer: one item (title, link, description) per matching page. */
    private String bingRss(String q) {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?><rss version=\"2.0\"><channel><title>Bing: ")
                .append(escape(q)).append("</title><link>https://www.bing.com/search?q=")
                .append(escape(URLEncoder.encode(q, StandardCharsets.UTF_8))).append("&amp;format=rss</link><description>Search results</description>");
        for (String[] hit : search(q)) {
            rss.append("<item><title>").append(escape(hit[1])).append("</title><link>").append(escape(hit[0]))
                    .append("</link><description>").append(escape(hit[2])).append("</description></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    /** An HTML result page: the list opening, one formatted row (link, title, snippet) per hit, the closing. */
    private String resultPage(String title, String q, String open, String row, String close) {
        StringBuilder html = new StringBuilder("<html><head><title>").append(escape(title)).append("</title></head><body>")
                .append("<form><input name=\"q\" value=\"").append(escape(q)).append("\"></form>").append(open);
        for (String[] hit : search(q)) {
            html.append(String.format(row, escape(hit[0]), escape(hit[1]), escape(hit[2])));
        }
        return html.append(close).append("</body></html>").toString();
    }

    /**
     * The held pages whose text contains every word of the query (case-insensitive), most
     * occurrences first, at most 20: {address, title, snippet around the first match}.
     */
    private synchronized List<String[]> search(String q) {
        String[] words = q.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<String[]> hits = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        if (q.trim().isEmpty()) return hits;
        for (Map.Entry<String, String> page : pages.entrySet()) {
            String html = page.getValue();
            String text = unescape(html.replaceAll("(?is)<(script|style|title)[^>]*>.*?</\\1>", " ")
                    .replaceAll("<[^>]*>", " ")).replaceAll("\\s+", " ").trim();
            String lower = text.toLowerCase(Locale.ROOT);
            int score = 0;
            for (String word : words) {
                int count = 0;
                for (int at = lower.indexOf(word); at >= 0; at = lower.indexOf(word, at + word.length())) count++;
                if (count == 0) {
                    score = 0;
                    break;
                }
                score += count;
            }
            if (score == 0) continue;
            int first = lower.indexOf(words[0]);
            int from = Math.max(0, first - 60);
            int to = Math.min(text.length(), first + words[0].length() + 100);
            String snippet = (from > 0 ? "\u2026" : "") + text.substring(from, to).trim() + (to < text.length() ? "\u2026" : "");
            java.util.regex.Matcher title = java.util.regex.Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
            String[] hit = {page.getKey(), title.find() ? unescape(title.group(1)).trim() : page.getKey(), snippet};
            int index = 0;
            while (index < scores.size() && scores.get(index) >= score) index++;
            hits.add(index, hit);
            scores.add(index, score);
        }
        return hits.size() > 20 ? new ArrayList<>(hits.subList(0, 20)) : hits;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&nbsp;", " ").replace("&amp;", "&");
    }

    /** A small site at https://pages.example/ to open, search and page through. */
    private void addSamplePages() {
        put("https://pages.example/", "<html><head><title>Pages Example</title></head><body><h1>Pages Example</h1>"
                + "<p>A small site for reading on a watch.</p><ul>"
                + "<li><a href=\"https://pages.example/watch-care\">Caring for a smartwatch</a></li>"
                + "<li><a href=\"https://pages.example/tea\">Green tea</a></li>"
                + "<li><a href=\"https://pages.example/handbook\">Trail handbook</a></li></ul></body></html>");
        put("https://pages.example/watch-care", "<html><head><title>Caring for a smartwatch</title><style>p{color:red}</style>"
                + "<script>document.write('ads')</script></head><body><nav><a href=\"https://pages.example/\">Home</a></nav>"
                + "<h1>Caring for a smartwatch</h1>"
                + "<p>Charge the watch when the battery falls below twenty percent; a full charge takes about an hour.</p>"
                + "<p>Rinse the band with fresh water after swimming in the sea and let it dry before wearing it again.</p>"
                + "<p>Turn the screen brightness down at night. The <strong>battery</strong> lasts a day longer.</p>"
                + "<p>See also <a href=\"https://pages.example/tea\">green tea</a> for a calm evening.</p>"
                + "<footer>Pages Example</footer></body></html>");
        put("https://pages.example/tea", "<html><head><title>Green tea</title></head><body><h1>Green tea</h1>"
                + "<p>Green tea is brewed with water at about eighty degrees for two minutes.</p>"
                + "<p>A second infusion of the same leaves needs a little more time.</p></body></html>");
        StringBuilder handbook = new StringBuilder("<html><head><title>Trail handbook</title></head><body><h1>Trail handbook</h1>");
        String[] topics = {"water", "map", "boots", "weather", "battery", "first aid"};
        for (int stage = 1; stage <= 30; stage++) {
            handbook.append("<p>Stage ").append(stage).append(": check your ").append(topics[stage % topics.length])
                    .append(" before walking the next ").append(stage * 2).append(" kilometres.</p>");
        }
        put("https://pages.example/handbook", handbook.append("</body></html>").toString());
    }
}
