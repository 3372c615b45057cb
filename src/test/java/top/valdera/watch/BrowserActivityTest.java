/*
 * Exercises BrowserActivity on a small round screen through its own widgets. Tests type into
 * addressInput, click buttons found by label, and choose menu items by index from the latest
 * AlertDialog. Results are read back from the address field, statusView and pageView. Page loads
 * finish asynchronously, so each action is followed by settle, which runs the main looper until
 * the loading status is gone. Pages come from the local page server, and some tests replace or add
 * pages there to check reload, size limits and errors.
 */
package top.valdera.watch;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import app.reader.WatchActionRunner;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import server.PageServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The light browser's jobs, from BrowserActivity's start with the Intent WatchActivity's browser
 * entry uses, against the local page server (TestEnv starts it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round")
public class BrowserActivityTest {
    /**
     * The search home page's text starts with this, and home shows an empty address.
     */
    private static final String HOME = "\u8f7b\u91cf\u6d4f\u89c8\u5668";
    private BrowserActivity browser;

    @Before
    public void open() {
        TestEnv.start();
        // Every test starts from a browser opened with a plain Intent, on its home page.
        browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)).setup().get();
    }

    /** Opened from WatchActivity's browser entry (WatchActionRunner action 10). */
    @Test
    public void opensAnAddressAndPagesThroughIt() {
        WatchActivity watch = Robolectric.buildActivity(WatchActivity.class).setup().get();
        new WatchActionRunner(watch, 10).invoke();
        // The Intent the watch screen actually fired opens the browser, so that entry is covered.
        browser = Robolectric.buildActivity(BrowserActivity.class, shadowOf(watch).getNextStartedActivity()).setup().get();
        // An address without a scheme is completed to https.
        go("pages.example/handbook");
        assertEquals("https://pages.example/handbook", address());
        // The page is split into three screens; the first ends before Stage 12.
        assertEquals("1 / 3", status());
        assertTrue(page().startsWith("Trail handbook") && page().contains("Stage 11:") && !page().contains("Stage 12:"));
        // On the first screen this button keeps 1 / 3 rather than wrapping.
        click("\u4e0a\u4e00\u9875");
        assertEquals("1 / 3", status());
        click("\u4e0b\u4e00\u9875");
        assertEquals("2 / 3", status());
        assertTrue(page().contains("Stage 12:") && !page().contains("Stage 11:"));
        // Two more steps forward stop at the last screen, 3 / 3.
        click("\u4e0b\u4e00\u9875");
        click("\u4e0b\u4e00\u9875");
        assertEquals("3 / 3", status());
        assertTrue(page().contains("Stage 30:"));
        click("\u4e0a\u4e00\u9875");
        assertEquals("2 / 3", status());
    }

    /** Each engine, chosen in the engine dialog, answers a search computed from the query. */
    @Test
    public void switchesEngineAndSearchesWithEach() {
        // The name each engine's home page ends with, in dialog order.
        String[] names = {"\u5fc5\u5e94", "DuckDuckGo \u6587\u5b57\u7248", "\u767e\u5ea6"};
        String[] urls = {"https://www.bing.com/search?q=battery+charge&format=rss",
                "https://lite.duckduckgo.com/lite/?q=battery+charge", "https://www.baidu.com/s?wd=battery+charge"};
        String[] titles = {"Bing: battery charge", "battery charge at DuckDuckGo", "battery charge_\u767e\u5ea6\u641c\u7d22"};
        // Item 4 opens the engine dialog and item 1 returns home. The space in the query becomes +
        // in each engine's URL.
        for (int i = 0; i < 3; i++) {
            menu(4);
            choose(i);
            assertEquals("\u641c\u7d22\u5f15\u64ce\u5df2\u5207\u6362", status());
            menu(1);
            assertTrue(page().endsWith(names[i]));
            browser.addressInput.setText("battery charge");
            click("\u524d\u5f80");
            assertEquals(urls[i], address());
            // The page text is the assertion message, so a failure shows what was fetched.
            assertTrue(page(), page().startsWith(titles[i]) && page().contains("Caring for a smartwatch"));
            // "charge" is not in the handbook, which only mentions the battery.
            assertFalse(page().contains("Trail handbook"));
        }
    }

    /** Links open in the browser, reload fetches the page again, back steps to the page left, down to the search home. */
    @Test
    public void followsLinksReloadsAndGoesBack() {
        // Item 0 reloads; on the home page it shows home again.
        menu(0);
        assertTrue(page().startsWith(HOME));
        go("pages.example/watch-care");
        assertTrue(page().contains("Rinse the band"));
        // The sanitised page keeps no script, style sheet or navigation.
        assertFalse(page().contains("ads") || page().contains("{") || page().contains("Home"));
        // Tapping the span calls its click handler, which opens the link in the browser.
        link("green tea");
        assertEquals("https://pages.example/tea", address());
        // start returns the page server TestEnv already started, whose pages can be replaced
        // between loads.
        PageServer pages = PageServer.start();
        pages.put("https://pages.example/news", "<html><head><title>News</title></head><body><p>First edition</p></body></html>");
        go("pages.example/news");
        // The page changes after the first load, so only a fresh fetch shows Second edition.
        pages.put("https://pages.example/news", "<html><head><title>News</title></head><body><p>Second edition</p></body></html>");
        menu(0);
        assertTrue(page().contains("Second edition"));
        // After this failed load, back leads to tea, so the 404 added no history entry of its own.
        go("pages.example/missing");
        assertEquals("HTTP 404", status());
        click("\u8fd4\u56de");
        assertEquals("https://pages.example/tea", address());
        click("\u8fd4\u56de");
        assertEquals("https://pages.example/watch-care", address());
        click("\u8fd4\u56de");
        assertEquals("", address());
        assertTrue(page().startsWith(HOME));
        go("pages.example/tea");
        // Item 1 goes home as a new history entry, so back returns to tea before reaching the
        // start.
        menu(1);
        assertEquals("", address());
        assertTrue(page().startsWith(HOME));
        click("\u8fd4\u56de");
        assertEquals("https://pages.example/tea", address());
        click("\u8fd4\u56de");
        assertEquals("", address());
    }

    @Test
    public void bookmarksAddListOpenAndClear() {
        // Adding on the home page leaves the status blank; an empty list shows a status instead of
        // a dialog.
        menu(2);
        assertEquals("", status());
        menu(3);
        assertEquals("\u6682\u65e0\u4e66\u7b7e", status());
        go("pages.example/tea");
        menu(2);
        assertEquals("\u5df2\u6536\u85cf", status());
        go("pages.example/");
        // The second add of the same address is ignored, so the list holds two.
        menu(2);
        menu(2);
        menu(3);
        assertArrayEquals(new CharSequence[] {"https://pages.example/tea", "https://pages.example/"}, shadowOf(dialog()).getItems());
        choose(0);
        assertEquals("https://pages.example/tea", address());
        JSONArray full = new JSONArray();
        for (int i = 0; i < 30; i++) full.put("https://pages.example/" + i);
        // Fills stored bookmarks to 30 directly; one more add is refused with a status.
        browser.getSharedPreferences("watch-browser", 0).edit().putString("bookmarks", full.toString()).commit();
        menu(2);
        assertEquals("\u6700\u591a 30 \u4e2a\u4e66\u7b7e", status());
        menu(3);
        assertEquals(30, shadowOf(dialog()).getItems().length);
        // Item 5 clears all bookmarks.
        menu(5);
        menu(3);
        assertEquals("\u6682\u65e0\u4e66\u7b7e", status());
    }

    @Test
    public void showsLicencesAndExits() {
        // Item 6 shows the licences dialog; item 7 finishes the activity.
        menu(6);
        String message = shadowOf(dialog()).getMessage().toString();
        assertTrue(message.contains("NativeHTML Apache-2.0 / jsoup MIT\n"));
        assertTrue(message.contains("Apache License") && message.contains("The MIT License"));
        menu(7);
        assertTrue(browser.isFinishing());
    }

    /** Failed pages show their error; refused input and answers for a page already left change nothing. */
    @Test
    public void showsErrorTextWhenAPageFails() throws Exception {
        go("pages.example/missing");
        assertEquals("HTTP 404", status());
        // A page of just over a million characters is refused with its own status.
        PageServer.start().put("https://pages.example/huge", "<p>" + "a".repeat(1_100_000) + "</p>");
        go("pages.example/huge");
        assertEquals("\u7f51\u9875\u8fc7\u5927\uff0c\u8bf7\u9009\u62e9\u6587\u5b57\u7248\u9875\u9762", status());
        // Plain http is refused before any request.
        go("http://pages.example/tea");
        assertEquals("\u8bf7\u8f93\u5165\u5173\u952e\u8bcd\u6216 https \u7f51\u5740", status());
        browser.addressInput.setText("pages.example/tea");
        find(browser.getWindow().getDecorView(), "\u524d\u5f80").performClick();
        find(browser.getWindow().getDecorView(), "\u83dc\u5355").performClick();
        shadowOf(dialog()).clickOnItem(1);
        // Go is clicked and home is chosen before settling. Waiting on a no-op on the browser's
        // executor gives the fetch time to post its answer, which must then change nothing.
        browser.executor.submit(() -> { }).get();
        settle();
        assertEquals("", address());
        assertTrue(page().startsWith(HOME));
    }

    /**
     * Submits through the keyboard's Go action rather than the button.
     */
    private void go(String input) {
        browser.addressInput.setText(input);
        browser.addressInput.onEditorAction(EditorInfo.IME_ACTION_GO);
        settle();
    }

    private void menu(int item) {
        click("\u83dc\u5355");
        choose(item);
    }

    private void choose(int item) {
        // Clicks the item in the most recently shown dialog.
        shadowOf(dialog()).clickOnItem(item);
        settle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(String label) {
        find(browser.getWindow().getDecorView(), label).performClick();
        settle();
    }

    private void link(String text) {
        // Looks for a ClickableSpan covering exactly this text and clicks it; fails the test when
        // none matches.
        Spanned shown = (Spanned) browser.pageView.getText();
        for (ClickableSpan span : shown.getSpans(0, shown.length(), ClickableSpan.class)) {
            if (shown.subSequence(shown.getSpanStart(span), shown.getSpanEnd(span)).toString().equals(text)) {
                span.onClick(browser.pageView);
                settle();
                return;
            }
        }
        fail("no link " + text);
    }

    private static View find(View view, String label) {
        // Depth-first search for the first Button whose text equals label; returns null when none
        // exists.
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the page being opened has arrived or failed. */
    private void settle() {
        // 500 rounds with 20 ms sleeps give a slow load about ten seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!status().equals("\u6b63\u5728\u6253\u5f00\u2026")) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("page still loading");
    }

    private String address() {
        return browser.addressInput.getText().toString();
    }

    private String status() {
        return browser.statusView.getText().toString();
    }

    private String page() {
        return browser.pageView.getText().toString();
    }
}
