package app.reader;

import app.util.math.AppUtilsKt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads a page for the light browser over HTTPS and hands the text to ArticleExtractor. Runs
 * on a worker thread (UiUpdateRunnable kind 2); every failure is thrown to the caller, which shows
 * its message.
 */
public final class ConnectionHolder {
    public final Response fetch(String url) throws Exception {
        // "watch.browser.base" (e.g. https://localhost:8443) sends every page to a local page
        // server, as the tests and the start do: https://host/path is fetched as <base>/host/path.
        String base = System.getProperty("watch.browser.base");
        boolean local = base != null && url.startsWith("https://");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(local ? base + "/" + url.substring(8) : url).openConnection();
        try {
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(20_000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "text/html,application/rss+xml,application/xml;q=0.9,*/*;q=0.8");
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code);
            }
            // After redirects this is the address the page really came from.
            String finalUrl = connection.getURL().toString();
            if (local && finalUrl.startsWith(base + "/")) finalUrl = "https://" + finalUrl.substring(base.length() + 1);
            Charset charset = Charset.forName("UTF-8");
            String type = connection.getContentType();
            if (type != null) {
                int at = type.toLowerCase(Locale.ROOT).indexOf("charset=");
                if (at >= 0) {
                    String name = type.substring(at + 8).split(";")[0].trim().replace("\"", "");
                    charset = Charset.forName(name);
                }
            }
            String text;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset), 8192)) {
                text = AppUtilsKt.readAll(reader);
            }
            return new Response(finalUrl, ArticleExtractor.extract(text, finalUrl));
        } finally {
            connection.disconnect();
        }
    }
}
