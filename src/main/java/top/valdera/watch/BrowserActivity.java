package top.valdera.watch;

import app.reader.BrowserAction;
import app.reader.BrowserSearchListener;
import app.reader.ButtonStyles;
import app.reader.ClickForwarder;
import app.reader.ConnectionHolder;
import app.reader.PageResult;
import app.reader.UiUpdateRunnable;
import app.util.math.AppUtilsKt;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONException;
import org.xml.sax.XMLReader;

/**
 * The light browser: an address/search field, the current page as sanitised HTML split into
 * pages by ArticleExtractor, a back history, bookmarks and a search engine setting kept in the
 * "watch-browser" preferences.
 */
public final class BrowserActivity extends Activity implements Html.TagHandler {
    public static final int initialValue = 0;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    // BrowserAction kind 0 opens the "watch-browser" preferences on first use.
    public final Lazy preferencesProvider = LazyKt.lazy(new BrowserAction(this, 0));
    public final ConnectionHolder connectionHolder = new ConnectionHolder();
    // Addresses to return to with goBack, the most recent last.
    public final ArrayList<String> history = new ArrayList<>();
    public String currentUrl = "";
    // Set by loadUrl: the page now shown goes to history once the page being loaded has opened.
    public boolean pushOnOpen;
    public PageResult pageSet;
    public int pageIndex;
    public int loadId;
    public EditText addressInput;
    public TextView statusView;
    public TextView pageView;
    public ScrollView scrollView;
    // Start of the <style> text being dropped by handleTag, -1 outside a style element.
    private int styleStart = -1;

    public final int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public final void addButton(LinearLayout parent, String text, boolean primary, Function0 action) {
        Button button = new Button(this);
        button.setText(text);
        ButtonStyles.styleButton(button, primary);
        // Narrow side padding: three buttons share one row of a watch screen.
        button.setPadding(dp(4), dp(10), dp(4), dp(10));
        button.setOnClickListener(new ClickForwarder(action, 0));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0F);
        params.setMargins(dp(2), dp(4), dp(2), dp(4));
        parent.addView(button, params);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(ButtonStyles.BACKGROUND);
        scroll.setFillViewport(true);
        this.scrollView = scroll;
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // Round screens get a wider side inset, as in the reader's overlays.
        float inset = getResources().getConfiguration().isScreenRound() ? 0.16f : 0.07f;
        int margin = (int) (getResources().getDisplayMetrics().widthPixels * inset);
        column.setPadding(margin, dp(30), margin, dp(40));
        scroll.addView(column);

        EditText input = new EditText(this);
        input.setHint("\u8f93\u5165\u7f51\u5740\u6216\u5173\u952e\u8bcd");
        input.setTextColor(ButtonStyles.TEXT_PRIMARY);
        input.setHintTextColor(ButtonStyles.TEXT_SECONDARY);
        input.setTextSize(14f);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_GO);
        input.setOnEditorActionListener(new BrowserSearchListener(this));
        this.addressInput = input;
        column.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout bar = new LinearLayout(this);
        addButton(bar, "\u524d\u5f80", true, new BrowserAction(this, 3));
        addButton(bar, "\u8fd4\u56de", false, new BrowserAction(this, 2));
        addButton(bar, "\u83dc\u5355", false, new BrowserAction(this, 4));
        column.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView status = new TextView(this);
        status.setTextSize(12f);
        status.setTextColor(ButtonStyles.TEXT_SECONDARY);
        status.setPadding(0, dp(4), 0, dp(4));
        this.statusView = status;
        column.addView(status);

        TextView page = new TextView(this);
        page.setTextSize(15f);
        page.setTextColor(Color.rgb(238, 238, 238));
        page.setLinkTextColor(Color.rgb(124, 187, 255));
        page.setMovementMethod(LinkMovementMethod.getInstance());
        this.pageView = page;
        column.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout pager = new LinearLayout(this);
        addButton(pager, "\u4e0a\u4e00\u9875", false, new BrowserAction(this, 5));
        addButton(pager, "\u4e0b\u4e00\u9875", false, new BrowserAction(this, 1));
        column.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(scroll);
        showHome();
    }

    @Override
    public final void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    /** The search home: no page open, the field empty, and a note on the engine in use. */
    public final void showHome() {
        // A load still running belongs to the page being left and is dropped when it ends.
        loadId++;
        if (currentUrl.length() > 0) history.add(currentUrl);
        currentUrl = "";
        pageSet = null;
        pageIndex = 0;
        addressInput.setText("");
        String engine = ((SharedPreferences) preferencesProvider.getValue()).getString("engine", "bing");
        String name = "baidu".equals(engine) ? "\u767e\u5ea6" : "duckduckgo".equals(engine) ? "DuckDuckGo \u6587\u5b57\u7248" : "\u5fc5\u5e94";
        pageView.setText("\u8f7b\u91cf\u6d4f\u89c8\u5668\n\u8f93\u5165\u5173\u952e\u8bcd\u641c\u7d22\uff0c\u6216\u8f93\u5165 https \u7f51\u5740\u3002\n\u641c\u7d22\u5f15\u64ce\uff1a" + name);
        statusView.setText("");
        scrollView.scrollTo(0, 0);
    }

    public final void submitInput() {
        submitAddress();
    }

    /** Turns the field's text into an address, or a search with the chosen engine, and opens it. */
    public final void submitAddress() {
        String url;
        try {
            url = AppUtilsKt.buildSearchUrl(addressInput.getText().toString(), ((SharedPreferences) preferencesProvider.getValue()).getString("engine", "bing"));
        } catch (IllegalArgumentException blankOrNotHttps) {
            statusView.setText("\u8bf7\u8f93\u5165\u5173\u952e\u8bcd\u6216 https \u7f51\u5740");
            return;
        }
        loadUrl(url, true);
    }

    /**
     * Starts loading url on the executor. With push the page now shown is kept for goBack once url
     * has opened; a reload or a step back passes false.
     */
    public final void loadUrl(String url, boolean push) {
        pushOnOpen = push;
        int generation = ++loadId;
        statusView.setText("\u6b63\u5728\u6253\u5f00\u2026");
        executor.execute(new UiUpdateRunnable(generation, this, url, 2));
    }

    /** Returns to the previous address, or to the search home when there is none. */
    public final void goBack() {
        if (history.isEmpty()) {
            currentUrl = "";
            showHome();
            return;
        }
        loadUrl(history.remove(history.size() - 1), false);
    }

    /** Shows pageSet.pages[pageIndex]. */
    public final void renderPage() {
        PageResult result = pageSet;
        if (result == null) return;
        String html = (String) result.pages.get(pageIndex);
        styleStart = -1;
        Spanned spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT, null, this);
        // Links open inside the browser instead of handing the address to another app.
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(link);
            int end = text.getSpanEnd(link);
            text.removeSpan(link);
            text.setSpan(new PageLink(this, link.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        pageView.setText(text);
        statusView.setText((pageIndex + 1) + " / " + result.pages.size()
                + (result.truncated ? " \u00b7 \u90e8\u5206\u5185\u5bb9\u5df2\u7701\u7565" : ""));
        scrollView.scrollTo(0, 0);
    }

    /** The saved bookmarks; an empty array when none are saved or the saved text is unreadable. */
    public final JSONArray loadBookmarks() {
        String saved = ((SharedPreferences) preferencesProvider.getValue()).getString("bookmarks", null);
        if (saved == null) return new JSONArray();
        try {
            return new JSONArray(saved);
        } catch (JSONException unreadable) {
            return new JSONArray();
        }
    }

    // Html.fromHtml shows a <style> element's text; the page's style sheet is dropped here.
    @Override
    public final void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (!"style".equalsIgnoreCase(tag)) return;
        if (opening) styleStart = output.length();
        else if (styleStart >= 0) {
            output.delete(styleStart, output.length());
            styleStart = -1;
        }
    }

    /** A link on a shown page; a click opens its address in this browser. */
    public static final class PageLink extends URLSpan {
        public final BrowserActivity activity;

        public PageLink(BrowserActivity activity, String url) {
            super(url);
            this.activity = activity;
        }

        @Override
        public final void onClick(View view) {
            activity.loadUrl(getURL(), true);
        }
    }
}
