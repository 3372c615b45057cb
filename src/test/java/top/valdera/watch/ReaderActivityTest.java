/*
 * Exercises ReaderActivity end to end under Robolectric, with native graphics on a small round
 * screen, so page counts and line positions come from real text layout. Before each test the watch
 * logs in against the local server (TestEnv) and stores that session in the "watch-v1" secure
 * store. Each reader is then started with the same bookId and bookTitle extras the shelf passes.
 * Chapters load off the main thread, so the tests poll with until(), which advances the main
 * looper in 20 ms steps, and ready() decides when a chapter has settled. Every started controller
 * is tracked so that closeAll can destroy it and wait for its I/O executor to finish.
 */
package top.valdera.watch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.reader.SecureStore;
import app.reader.WatchApiClient;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader's jobs, each from ReaderActivity's own start with the Intent the shelf uses, for a
 * local TXT and for cloud books served by the local watch server (TestEnv).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round")
public class ReaderActivityTest {
    /**
     * start() adds each controller here and close() removes it, so closeAll reaches every reader a
     * test left open.
     */
    private final List<ActivityController<ReaderActivity>> controllers = new ArrayList<>();
    private Context app;
    /**
     * The login session's device id; the local-book test stamps it into the content store so the
     * reader accepts that text as this account's.
     */
    private String deviceId;

    /** Signs the watch in against the local server, as the shelf would have done before. */
    @Before
    public void signIn() throws Exception {
        TestEnv.start();
        app = RuntimeEnvironment.getApplication();
        // Logs in as the server's demo account. The session is written under "session" into the
        // watch-v1 store's data, the state whose clearing closes the reader in the sign-out test.
        JSONObject login = new WatchApiClient(app).request("login", new JSONObject().put("identifier", "demo")
                .put("password", "watch-demo").put("name", "reader-test"), null, false);
        deviceId = login.getJSONObject("session").getString("deviceId");
        SecureStore store = new SecureStore(app, "watch-v1");
        store.writeState(store.getData().put("session", login.getJSONObject("session")));
    }

    @After
    public void closeAll() throws Exception {
        // TestEnv.start() runs first so that a test which pointed watch.api.base at a closed port
        // leaves nothing behind. The loop takes index 0 each time because close() removes that
        // controller from the list.
        TestEnv.start();
        while (!controllers.isEmpty()) close(controllers.get(0));
    }

    @Test
    public void importTxtSplitsItIntoChaptersListedInGroups() throws Exception {
        ReaderActivity a = start("local", null);
        until(() -> a.overlayView != null);
        assertEquals("阅读菜单", title(a));
        assertTrue(a.text.getText().toString().startsWith("导入 TXT 后可离线阅读"));
        // A file over 2 MB is refused.
        pick(a, new byte[2_000_001]);
        until(() -> "TXT 不能超过 2 MB".equals(ShadowToast.getTextOfLatestToast()));
        // A GB18030 file with CRLF lines: text before the first heading becomes "前言".
        StringBuilder txt = new StringBuilder("开篇的话。\r\n");
        // 35 headed chapters plus the text before the first heading make 36 entries, matching the
        // count checked below.
        for (int i = 1; i <= 35; i++) txt.append("第").append(i).append("章 山路\r\n正文").append(i).append("：夜色沉下来。\r\n");
        pick(a, txt.toString().getBytes(Charset.forName("GB18030")));
        until(() -> ready(a));
        assertEquals("前言", a.headerView.getText().toString());
        assertEquals("开篇的话。", a.text.getText().toString().trim());
        menu(a, "目录");
        assertEquals("共 36 章", hint(a));
        // The local list shows 30 entries per group, the preface plus chapters 1 to 29, and the
        // second group holds chapters 30 to 35 with no further group.
        assertNotNull(button(a, "第29章 山路"));
        assertNull(button(a, "第30章 山路"));
        assertNull(button(a, "上一组章节"));
        click(a, "下一组章节");
        assertNotNull(button(a, "上一组章节"));
        assertNull(button(a, "下一组章节"));
        click(a, "第35章 山路");
        until(() -> ready(a) && a.headerView.getText().toString().equals("第35章 山路"));
        assertEquals("正文35：夜色沉下来。", a.text.getText().toString());
        // On the book's last chapter, the body button offers a return to the shelf instead of a
        // next chapter.
        assertEquals("全书结束 · 返回书架", a.nextButton.getText().toString());
    }

    @Test
    public void cloudBookOpensAndItsBodyButtonGoesToTheNextChapter() throws Exception {
        ReaderActivity a = start("b1", "星河夜读");
        until(() -> ready(a));
        assertEquals("第1章", a.headerView.getText().toString());
        assertTrue(a.text.getText().toString().startsWith("夜色沉下来，河面上浮着细碎的星光。"));
        // A freshly opened chapter starts at 0% in the footer.
        assertTrue(a.footerView.getText().toString().startsWith("0%"));
        assertEquals("下一章  ↓", a.nextButton.getText().toString());
        a.nextButton.performClick();
        until(() -> ready(a) && a.headerView.getText().toString().equals("第2章"));
    }

    @Test
    public void remoteChapterListGroupsAndScrollModeAppendAndPreviousChapter() throws Exception {
        ReaderActivity a = start("b1", "星河夜读");
        until(() -> ready(a));
        menu(a, "目录");
        until(() -> "章节目录".equals(title(a)));
        // Remote lists come in groups of 20. The back-to-start entry appears only once the list
        // has left the first group.
        assertNotNull(button(a, "第20章"));
        assertNull(button(a, "第21章"));
        assertNull(button(a, "从目录开头"));
        click(a, "下一组章节");
        // The second group reaches chapter 30 and offers no next group after it.
        until(() -> button(a, "第30章") != null);
        assertNull(button(a, "下一组章节"));
        click(a, "从目录开头");
        until(() -> button(a, "第1章") != null);
        click(a, "第7章");
        // Chapter 7 is longer than one 6000-character window: scrolling to its end appends the rest.
        until(() -> ready(a) && a.headerView.getText().toString().equals("第7章"));
        // The body button says more text remains because the chapter continues past the loaded
        // window.
        assertEquals("继续载入正文", a.nextButton.getText().toString());
        int first = a.text.getText().length();
        // The first 40 characters are kept to prove that the next window is added after them
        // rather than replacing them.
        String head = a.text.getText().subSequence(0, 40).toString();
        // Scrolling by the full text height reaches the bottom, which is what triggers loading the
        // next window.
        a.readingScroll.scrollTo(0, a.text.getHeight());
        until(() -> ready(a) && a.text.getText().length() > first);
        assertTrue("appended, not replaced", a.text.getText().toString().startsWith(head));
        menu(a, "上一段／上一章");
        until(() -> ready(a) && a.headerView.getText().toString().equals("第6章"));
        // Going back a chapter opens that chapter at its end, so the scroll position is not at the
        // top.
        assertTrue("opens at the chapter end", a.readingScroll.getScrollY() > 0);
    }

    @Test
    public void pageModeTurnsPagesAndChapters() throws Exception {
        ReaderActivity a = start("b1", "星河夜读");
        until(() -> ready(a));
        menu(a, "排版与主题");
        // The button names the current mode, scroll; clicking it switches to page mode, whose
        // footer carries the "n/m" that page() parses.
        click(a, "阅读方式 · 上下滚动");
        until(() -> page(a) != null && !a.loading);
        int pages = page(a)[1];
        assertEquals(1, page(a)[0]);
        assertTrue(pages > 1);
        // D-pad right and left turn one page each, and a tap at 90% of the width turns forward.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(2, page(a)[0]);
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(1, page(a)[0]);
        tap(a, 0.9f);
        assertEquals(2, page(a)[0]);
        // From page 2, pages − 1 presses: pages − 2 of them reach the last page and the final one
        // moves on to page 1 of chapter 2.
        for (int i = 2; i <= pages; i++) key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        until(() -> !a.loading && "第2章".contentEquals(a.headerView.getText()) && page(a) != null && page(a)[0] == 1);
        // Back from the first page of chapter 2 opens chapter 1 on its last page, where page
        // equals pages.
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        until(() -> !a.loading && "第1章".contentEquals(a.headerView.getText()) && page(a) != null);
        assertEquals(page(a)[1], page(a)[0]);
        assertTrue("the last page shows text", a.text.length() > 0);
        // A tap in the middle third opens the menu instead of turning the page.
        tap(a, 0.5f);
        assertEquals("阅读菜单", title(a));
    }

    @Test
    public void searchJumpsToAResultAndItsButtonsDoWhatTheySay() throws Exception {
        ReaderActivity a = start("b1", "星河夜读");
        until(() -> ready(a));
        // An empty keyword only raises a toast; search() does not wait for results in that case.
        search(a, "");
        assertEquals("请输入关键词", ShadowToast.getTextOfLatestToast());
        search(a, "渡口");
        // "重新搜索" goes back to the search form, and "返回阅读菜单" goes back to the reading menu.
        click(a, "重新搜索");
        assertEquals("查找正文", title(a));
        search(a, "渡口");
        click(a, "返回阅读菜单");
        assertEquals("阅读菜单", title(a));
        search(a, "渡口");
        List<Button> hits = buttons(a, "渡口");
        assertTrue(hits.size() > 3);
        String content = a.currentChapter.getString("content");
        // Each indexOf starts one past the previous hit, giving the third occurrence; hits at 10,
        // 50 and 90 would yield 90.
        int third = content.indexOf("渡口", content.indexOf("渡口", content.indexOf("渡口") + 1) + 1);
        hits.get(2).performClick();
        // Choosing a hit closes the overlay and scrolls. The line at the top of the viewport must
        // contain the hit's offset.
        until(() -> ready(a) && a.overlayView == null && a.readingScroll.getScrollY() > 0);
        Layout layout = a.text.getLayout();
        int line = layout.getLineForVertical(a.readingScroll.getScrollY());
        assertTrue(layout.getLineStart(line) <= third && third < layout.getLineEnd(line));
    }

    @Test
    public void progressJumpAndBookmarkInALocalBook() throws Exception {
        StringBuilder body = new StringBuilder();
        while (body.length() < 20000) body.append("春风吹过山岗，溪水一路向东。\n");
        new SecureStore(app, "reader-content-v1").writeState(new JSONObject().put("device", deviceId)
                .put("localText", "第1章 长夜\n" + body));
        ReaderActivity a = start("local", null);
        until(() -> ready(a));
        menu(a, "跳到书签");
        assertEquals("尚未保存书签", ShadowToast.getTextOfLatestToast());
        menu(a, "本章进度跳转");
        click(a, "75%");
        // The footer must land on 74 or 75 percent after the 75% jump.
        until(() -> ready(a) && percent(a) >= 74);
        assertTrue(percent(a) <= 75);
        assertEquals(12000, a.currentChapter.optInt("offset"));
        menu(a, "保存书签");
        until(() -> "书签已保存".equals(ShadowToast.getTextOfLatestToast()));
        menu(a, "本章进度跳转");
        click(a, "0%");
        until(() -> ready(a) && percent(a) == 0);
        menu(a, "跳到书签");
        // Jumping to 0% and then to the bookmark must bring the reader back near 75%.
        until(() -> ready(a) && percent(a) >= 74);
    }

    @Test
    public void autoScrollRunsStopsWithTheMenuAndEndsAtTheChapterEnd() throws Exception {
        ReaderActivity a = start("b1", "星河夜读");
        until(() -> ready(a));
        menu(a, "自动滚动");
        click(a, "60 dp／秒");
        // idleFor advances the looper clock by one second, running the scroller's delayed steps,
        // so the position moves down.
        idle(1000);
        int y = a.readingScroll.getScrollY();
        assertTrue(y > 0);
        // The footer tap opens the menu, which stops the scroll; one more second leaves the
        // position where it was.
        a.footerView.performClick();
        idle(1000);
        assertEquals(y, a.readingScroll.getScrollY());
        // A touch on the text pauses it too.
        click(a, "自动滚动");
        click(a, "60 dp／秒");
        idle(1000);
        int z = a.readingScroll.getScrollY();
        tap(a, 0.5f);
        idle(1000);
        assertEquals(z, a.readingScroll.getScrollY());
        // Chapter 4 is longer than one window: auto scroll carries on into the appended window.
        menu(a, "目录");
        until(() -> button(a, "第4章") != null);
        click(a, "第4章");
        until(() -> ready(a) && "第4章".contentEquals(a.headerView.getText()));
        int first = a.text.getText().length();
        // Starting 300 dp above the bottom lets the scroll reach the window's end and trigger the
        // append while until() waits.
        a.readingScroll.scrollTo(0, a.text.getHeight() - a.readingScroll.getHeight() - a.dp(300));
        menu(a, "自动滚动");
        click(a, "60 dp／秒");
        until(() -> ready(a) && a.text.getText().length() > first);
        int w = a.readingScroll.getScrollY();
        idle(1000);
        assertTrue(a.readingScroll.getScrollY() > w);
        // 20 dp above the end takes only about a third of a second at 60 dp/s, so within 3 s it
        // reaches the real end and reports it.
        a.readingScroll.scrollTo(0, a.text.getHeight() - a.readingScroll.getHeight() - a.dp(20));
        idle(3000);
        assertEquals("本章阅读结束", ShadowToast.getTextOfLatestToast());
        assertFalse(a.readingScroll.canScrollVertically(1));
    }

    @Test
    public void fontSpacingThemeAndKeepScreenApplyAndComeBackOnReopen() throws Exception {
        ReaderActivity a = start("b1", "星河夜读");
        until(() -> ready(a));
        menu(a, "排版与主题");
        // Each setting button shows its current value and opens a list of choices; the keep-screen
        // label flips from 关闭 to 开启 once chosen.
        click(a, "字号  18");
        click(a, "22 号");
        menu(a, "排版与主题");
        click(a, "行距  舒适");
        click(a, "宽松");
        menu(a, "排版与主题");
        click(a, "主题 · 纸色");
        menu(a, "排版与主题");
        click(a, "阅读时常亮 · 关闭");
        assertNotNull(button(a, "阅读时常亮 · 开启"));
        checkLayout(a);
        // The reader is destroyed and reopened so that checkLayout proves the settings were
        // stored, not merely applied in memory.
        close(controllers.get(0));
        ReaderActivity b = start("b1", "星河夜读");
        until(() -> ready(b));
        checkLayout(b);
    }

    private void checkLayout(ReaderActivity a) {
        // The expected values are 22 sp text, 6 dp extra line spacing, the paper theme's
        // background and text colours, and the keep-screen-on window flag.
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, a.getResources().getDisplayMetrics());
        assertEquals(sp, a.text.getTextSize(), 0.01f);
        assertEquals(a.dp(6), a.text.getLineSpacingExtra(), 0.01f);
        assertEquals(Color.rgb(235, 223, 199), ((ColorDrawable) a.hostLayout.getBackground()).getColor());
        assertEquals(Color.rgb(61, 51, 37), a.text.getCurrentTextColor());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void progressComesBackFromTheCacheAndAFailedLoadCanBeRetried() throws Exception {
        ReaderActivity a = start("b1", "星河夜读");
        until(() -> ready(a));
        a.nextButton.performClick();
        until(() -> ready(a) && "第2章".contentEquals(a.headerView.getText()));
        menu(a, "本章进度跳转");
        click(a, "50%");
        // The footer must show at least 45 percent after the 50% jump; that value is saved for
        // comparison after reopening.
        until(() -> ready(a) && percent(a) >= 45);
        int saved = percent(a);
        close(controllers.get(0));
        // Reopened without a network: the position and the cached text come back.
        try (ServerSocket closed = new ServerSocket(0)) {
            // Binding and closing a socket yields a port with no listener, so the reopened reader
            // has no network.
            System.setProperty("watch.api.base", "https://localhost:" + closed.getLocalPort() + "/api/watch/v1/");
        }
        ReaderActivity b = start("b1", "星河夜读");
        until(() -> ready(b));
        assertEquals("第2章", b.headerView.getText().toString());
        // Chapter 2 and the saved percentage come back from the cache without the server.
        assertEquals(saved, percent(b));
        // Refresh skips the cache, so it fails offline; so does an uncached next chapter.
        menu(b, "刷新正文");
        // Both the refresh and the uncached chapter fail with the retry hint shown in the footer.
        until(() -> !b.loading && "读取失败 · 菜单可重试".contentEquals(b.footerView.getText()));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        menu(b, "下一章");
        until(() -> !b.loading && "读取失败 · 菜单可重试".contentEquals(b.footerView.getText()));
        TestEnv.start();
        // The request count is taken before the retry, so the sublist holds only the retry's own
        // requests, which must include the chapter fetch.
        int before = TestEnv.server().requests().size();
        menu(b, "重试载入");
        until(() -> ready(b) && "第3章".contentEquals(b.headerView.getText()));
        assertTrue(TestEnv.server().requests().subList(before, TestEnv.server().requests().size())
                .contains("POST reader/chapter"));
        // After a successful load, the footer menu no longer offers a retry.
        b.footerView.performClick();
        assertNull(button(b, "重试载入"));
    }

    @Test
    public void anotherAccountsBookIsDroppedAndSigningOutClosesTheReader() throws Exception {
        // The content store is tagged with a different device id, so the reader discards its local
        // text and shows the import hint.
        new SecureStore(app, "reader-content-v1").writeState(new JSONObject().put("device", "someone-else")
                .put("localText", "第1章 旧书\n旧内容"));
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(app, ReaderActivity.class).putExtra("bookId", "local")).setup();
        controllers.add(controller);
        ReaderActivity a = controller.get();
        until(() -> a.overlayView != null);
        assertTrue(a.text.getText().toString().startsWith("导入 TXT 后可离线阅读"));
        assertFalse(new SecureStore(app, "reader-content-v1").getData().has("localText"));
        // Clearing the session and then cycling pause and resume makes the reader notice the
        // change and finish with a toast.
        new SecureStore(app, "watch-v1").clearSession();
        controller.pause().resume();
        until(a::isFinishing);
        assertEquals("账号已退出或改变", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- helpers

    private ReaderActivity start(String bookId, String title) {
        Intent intent = new Intent(app, ReaderActivity.class).putExtra("bookId", bookId);
        // bookTitle is optional: local books are started without it, as the shelf does.
        if (title != null) intent.putExtra("bookTitle", title);
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Closes the reader as leaving it does, and waits for its queued saves. */
    private void close(ActivityController<ReaderActivity> controller) throws Exception {
        controllers.remove(controller);
        controller.pause().stop().destroy();
        ReaderActivity a = controller.get();
        // ioExecutor only reaches terminated after destroy shuts it down and its queued saves have
        // run, so the next reader reads what was saved.
        until(a.ioExecutor::isTerminated);
    }

    private static boolean ready(ReaderActivity a) {
        // Tests wait for this before reading the header, text or footer, since all three change
        // while a load is in flight.
        return a.currentChapter.has("content") && !a.loading && !a.contentLoaded && a.lastRequest == null;
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 3000 rounds, each advancing 20 ms of looper time and sleeping 5 ms of real time so
        // that background threads can post their results. That is 60 s simulated and at least 15 s
        // real before the test fails.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            Thread.sleep(5);
        }
        fail("timed out");
    }

    private static void idle(long millis) {
        // Runs every main-looper task that falls due within the given simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the reading menu from the footer, as a tap on it does, and picks an entry. */
    private static void menu(ReaderActivity a, String label) {
        a.footerView.performClick();
        click(a, label);
    }

    private static void click(ReaderActivity a, String label) {
        Button button = button(a, label);
        assertNotNull("no button \"" + label + "\"", button);
        button.performClick();
        // idle(0) runs the tasks that are already due, such as posts made by the click handler.
        idle(0);
    }

    private static void search(ReaderActivity a, String keyword) throws InterruptedException {
        if (!"查找正文".equals(title(a))) menu(a, "查找正文");
        find(a.overlayView, EditText.class).setText(keyword);
        click(a, "搜索");
        if (!keyword.isEmpty()) until(() -> button(a, "重新搜索") != null);
    }

    private static void pick(ReaderActivity a, byte[] file) {
        // Opens the menu when no overlay is up, since the import entry lives there.
        if (a.overlayView == null) a.footerView.performClick();
        click(a, "导入本机 TXT");
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("text/*", request.intent.getType());
        // The URI carries the file's length, so each picked file gets its own stream registration.
        Uri uri = Uri.parse("content://documents/book" + file.length + ".txt");
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(file));
        // The result is delivered as the document picker would, with RESULT_OK and the URI as
        // data.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static void key(ReaderActivity a, int code) throws InterruptedException {
        // Only ACTION_DOWN is sent; it is enough for the activity to turn the page.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        until(() -> !a.loading);
    }

    /** A tap on the page text at the given fraction of its width. */
    private static void tap(ReaderActivity a, float across) throws InterruptedException {
        float x = a.text.getWidth() * across;
        // Taps at the vertical middle: DOWN and then UP 50 ms later at the same point, so it
        // counts as a tap rather than a drag.
        float y = a.text.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        a.text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        a.text.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        until(() -> !a.loading);
    }

    /** {page, pages} from the page-mode footer, or null in scroll mode. */
    private static int[] page(ReaderActivity a) {
        // Matches "·  n/m  ·" with two spaces on each side; returns null when the footer has no
        // page counter, as in scroll mode.
        Matcher m = Pattern.compile("·  (\\d+)/(\\d+)  ·").matcher(a.footerView.getText());
        return m.find() ? new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))} : null;
    }

    private static int percent(ReaderActivity a) {
        Matcher m = Pattern.compile("^(\\d+)%").matcher(a.footerView.getText());
        // Reads the leading digits before "%", and returns -1 when the footer does not start with
        // a percentage.
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    private static String title(ReaderActivity a) {
        // The overlay's first TextView is its title and the second is its hint, as hint() uses.
        return a.overlayView == null ? null : texts(a.overlayView, TextView.class).get(0).getText().toString();
    }

    private static String hint(ReaderActivity a) {
        return texts(a.overlayView, TextView.class).get(1).getText().toString();
    }

    private static Button button(ReaderActivity a, String prefix) {
        List<Button> found = buttons(a, prefix);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<Button> buttons(ReaderActivity a, String prefix) {
        List<Button> out = new ArrayList<>();
        // Searches the overlay when one is open, otherwise the reading layout. Matching is by
        // prefix, so "第1章" would also match "第10章" and later chapters; the first match in tree
        // order wins.
        for (Button b : texts(a.overlayView != null ? a.overlayView : a.hostLayout, Button.class)) {
            if (b.getText().toString().startsWith(prefix)) out.add(b);
        }
        return out;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        List<T> all = texts(root, type);
        assertFalse(all.isEmpty());
        return all.get(0);
    }

    /**
     * Collects every view of the given type, not only TextViews, in depth-first order with the
     * root checked first.
     */
    private static <T extends View> List<T> texts(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i), type));
        }
        return out;
    }
}
