/*
 * Runs a watch e-book reader screen that shows one chapter segment at a time, either in a scroll
 * view or as pages, with full-screen menu overlays on top. Text comes either from a local file
 * split by parseChapters into (title, content) pairs and served in 6000-character windows, or from
 * the remote "reader/chapter" call. loadChapter runs on executor, keeps up to 10 segments in
 * memory and writes fetched ones to a store. Positions flow from updateProgress or showPage into
 * lastPosition and pendingPosition, then through saveProgress to ioExecutor together with a
 * snapshot of the settings. While the loading flag is set, startLoad, showChapterList and
 * moveChapterOrPage ignore new requests, and a non-null overlayView makes back and key presses act
 * on the overlay.
 */
package top.valdera.watch;

import app.reader.ActionHandler;
import app.reader.ActionTask;
import app.reader.WatchApiClient;
import app.reader.BackgroundTask;
import app.reader.ButtonStyles;
import app.reader.ChapterPattern;
import app.reader.ClickForwarder;
import app.reader.DeviceSyncTask;
import app.reader.IconDrawable;
import app.reader.LoadChapterTask;
import app.reader.ScrollViewMotionListener;
import app.reader.ReaderAction;
import app.reader.ReaderClickListener;
import app.reader.ReaderLayoutListener;
import app.reader.ReaderLoadTask;
import app.reader.ReaderLongClickListener;
import app.reader.ReaderMenuAction;
import app.reader.ReaderScrollListener;
import app.reader.ReaderSettingAction;
import app.reader.SecureStore;
import app.reader.ReaderTask;
import app.reader.ReaderTouchListener;
import app.reader.ScrollMotionListener;
import app.reader.TaskRunnable;
import app.reader.TickRunner;
import app.reader.UiAction;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.PrecomputedText;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Triple;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.IntRange;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;


import app.util.math.AppUtilsKt;

public final class ReaderActivity extends Activity {
    public static final int DEFAULT_FLAG;
    // Characters loaded per text segment.
    private static final int SOURCE_WINDOW = 6000;
    private static final String LOCAL_ID = "local";

    public int themeIndex;
    /**
     * Bumped by each loadContent call, so work started for an earlier layout can tell it is stale
     * by comparing its serial with this field.
     */
    public int loadSerial;
    /**
     * Position not yet handed to saveProgress; it is cleared as soon as a save is queued, and a
     * null value makes onPause skip saving.
     */
    public JSONObject pendingPosition;
    /**
     * The (chapter, offset, character) of the latest startLoad, kept so the menu can offer to
     * retry that exact request.
     */
    public Triple lastRequest;
    public int pageIndex;
    /**
     * Set by startLoad, loadContent and the remote branch of showChapterList; while it is true,
     * startLoad, moveChapterOrPage and showChapterList return without doing anything.
     */
    public boolean loading;
    /**
     * Incremented for every accepted startLoad and passed to LoadChapterTask as its request id.
     */
    public int loadCounter;
    public float lineSpacingScale;
    public float textSizeScale;
    public long lastTouchTime;
    public LinearLayout rootLayout;
    public TextView headerView;
    public TextView text;
    public TextView footerView;
    public FrameLayout hostLayout;
    public FrameLayout viewport;
    public ScrollView readingScroll;
    public LinearLayout scrollBody;
    public Button nextButton;
    public boolean contentLoaded;
    public boolean autoScrolling;
    public float scrollCarry;
    public boolean keepScreenOn;
    public boolean resumed;
    public ScrollView overlayView;
    /**
     * Runs chapter loads, text layout and the startup and resume tasks one at a time; ioExecutor
     * separately runs bookmark and progress writes, so slow storage does not hold up reading.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Lazy bookRepoLazy;
    public final Lazy cacheRepoLazy;
    public final Lazy localRepoLazy;
    public boolean scrollMode;
    public int autoScrollSpeed;
    public final TickRunner autoScrollRunnable;
    public final Handler mainHandler;
    public final ExecutorService ioExecutor;
    /**
     * Most recent reading position as {chapter, segment, character}; bookmarks copy it and
     * saveProgress(true) falls back to it.
     */
    public JSONObject lastPosition;
    /**
     * Holds the per-book bookmark entries as well as the layout settings written by applyLayout.
     */
    public JSONObject bookmarksJson;
    /**
     * Insertion-ordered map from "bookId:chapter:offset" to a segment payload; loadChapter trims
     * it to 10 entries.
     */
    public final LinkedHashMap chapterCache;
    public int lineSpacing;
    public final ReaderLoadTask progressSaveRunnable;
    /**
     * One row per theme, chosen by themeIndex: [0] is the background, [1] the body text and [2]
     * the header and footer text.
     */
    public final int[][] colorThemes;
    public String bookId;
    public String bookTitle;
    public String deviceId;
    public JSONObject currentChapter;
    /**
     * For a local book, a list of (title, content) pairs as produced by parseChapters; indexed by
     * chapter number.
     */
    public List chapterList;
    /**
     * Start indices of each page within the current segment's content; it starts as [0] so page 0
     * exists before any layout.
     */
    public List pageStarts;
    public float fontSize;

    static {
        DEFAULT_FLAG = 0;
    }

    public ReaderActivity() {
        bookRepoLazy = LazyKt.lazy(new ReaderMenuAction(this, 23));
        cacheRepoLazy = LazyKt.lazy(new ReaderMenuAction(this, 26));
        localRepoLazy = LazyKt.lazy(new ReaderAction(this, 0));
        // Defaults: scroll reading, auto-scroll speed 30, line spacing 3 (shown as the middle
        // spacing in the menu) and font size 18.
        scrollMode = true;
        autoScrollSpeed = 30;
        autoScrollRunnable = new TickRunner(this, 0);
        mainHandler = new Handler(Looper.getMainLooper());
        ioExecutor = Executors.newSingleThreadExecutor();
        lastPosition = new JSONObject();
        bookmarksJson = new JSONObject();
        chapterCache = new LinkedHashMap<>();
        lineSpacing = 3;
        progressSaveRunnable = new ReaderLoadTask(this, 2);
        colorThemes = new int[][]{
            new int[]{ Color.BLACK, Color.rgb(214, 220, 226), Color.rgb(123, 143, 162) },
            new int[]{ Color.rgb(15, 22, 33), Color.rgb(216, 228, 242), Color.rgb(139, 169, 204) },
            new int[]{ Color.rgb(235, 223, 199), Color.rgb(61, 51, 37), Color.rgb(128, 104, 68) },
        };
        bookId = "";
        bookTitle = "";
        deviceId = "";
        currentChapter = new JSONObject();
        chapterList = CollectionsKt.emptyList();
        pageStarts = AppUtilsKt.listOf(0);
        fontSize = 18.0F;
    }

    // Bits in defaults replace the offset (2), the character (4) and both flags (8, 16) with their defaults.
    public static void startLoad(ReaderActivity activity, int chapter, int offset, int character, int defaults) {
        // Worked values: defaults 30 (2+4+8+16) loads from offset 0 with character 0 and both
        // flags false; 28 keeps the offset and copies it into character; 24 keeps both offset and
        // character as given. Bit 4 is applied after bit 2, so with both set the character is 0.
        if ((defaults & 2) != 0) offset = 0;
        if ((defaults & 4) != 0) character = offset;
        boolean refresh = (defaults & 8) == 0;
        boolean restore = (defaults & 0x10) == 0;
        // A request that arrives while another load is marked in progress is dropped, not queued.
        if (activity.loading) return;
        activity.loading = true;
        int requestId = ++activity.loadCounter;
        activity.footerView.setText("正在读取，内容保留");
        activity.lastRequest = new Triple(chapter, offset, character);
        // The load itself runs on executor; the footer text set above stays until that task
        // changes it.
        activity.executor.execute(new LoadChapterTask(activity, offset, character, chapter, refresh, requestId, restore));
    }

    public static final JSONObject loadChapter(
        ReaderActivity activity,
        int chapter,
        boolean refresh,
        int offset) throws JSONException {
        // Segments are cached per book, chapter and starting offset, so the same chapter read from
        // two offsets takes two entries.
        String key = activity.bookId + ":" + chapter + ":" + offset;
        LinkedHashMap cache = activity.chapterCache;
        JSONObject cached = (JSONObject) cache.get(key);
        JSONObject payload;
        // The cache is used only when refresh is false; a refresh always reads the source again
        // and overwrites the entry.
        if (!refresh && cached != null) {
            payload = cached;
        } else if (LOCAL_ID.equals(activity.bookId)) {
            Pair entry = (Pair) CollectionsKt.getOrNull(activity.chapterList, chapter);
            if (entry == null) throw new IllegalStateException("已到图书边界");
            String content = (String) entry.getSecond();
            // An offset equal to the length is allowed and yields an empty segment with a null
            // nextOffset; only an offset past the end is rejected.
            if (offset > content.length()) throw new IllegalStateException("位置已改变，请返回目录");
            // Cut a segment without splitting a surrogate pair at either end.
            int start = AppUtilsKt.coerceIn(offset, 0, content.length());
            if (start > 0 && start < content.length() && Character.isLowSurrogate(content.charAt(start))) {
                int previous = start - 1;
                if (Character.isHighSurrogate(content.charAt(previous))) {
                    start = previous;
                }
            }
            // Example: content of 15000 characters and offset 6000 gives start 6000, end 12000 and
            // nextOffset 12000; offset 12000 gives end 15000 and a null nextOffset.
            int end = start + SOURCE_WINDOW;
            if (end > content.length()) {
                end = content.length();
            }
            // If the last character kept would be a high surrogate, the window is shortened by
            // one, so that character begins the next segment together with its low surrogate.
            if (end < content.length() && end > start && Character.isHighSurrogate(content.charAt(end - 1))) {
                end--;
            }
            payload = new JSONObject().put("chapter", chapter).put("title", entry.getFirst())
                .put("content", content.substring(start, end)).put("offset", start)
                .put("totalCharacters", content.length())
                .put("nextOffset", end < content.length() ? Integer.valueOf(end) : JSONObject.NULL);
        } else {
            payload = new WatchApiClient(activity).callWithAuthRetry("reader/chapter",
                new JSONObject().put("id", activity.bookId).put("chapter", chapter).put("offset", offset),
                null);
        }
        // The session device id is checked after the fetch and before anything is cached, so a
        // payload fetched across an account change is thrown away.
        JSONObject session = activity.getRepo().getSession();
        if (!Objects.equals(session != null ? session.optString("deviceId") : null, activity.deviceId)) {
            throw new IllegalStateException("账号已改变，本次读取停止");
        }
        // Only fresh reads go to the persistent store; a hit from the in-memory cache is not
        // written again.
        if (cached == null || refresh) {
            ((SecureStore) activity.cacheRepoLazy.getValue()).updateData(new ActionTask(key, payload, activity, 0));
        }
        cache.put(key, payload);
        // Keep at most 10 segments, dropping the oldest first.
        while (cache.size() > 10) {
            Set keys = cache.keySet();
            cache.remove(CollectionsKt.first(keys));
        }
        return payload;
    }

    /**
     * Splits raw text into (title, body) pairs at matches of CHAPTER_PATTERN. Blank text gives an
     * empty list, and text with no match gives a single pair holding all of it. Text before the
     * first match becomes its own leading chapter. Each title is the trimmed match and each body
     * is the trimmed text between the end of that match and the start of the next one, or the end
     * of the text.
     */
    public static List parseChapters(String text) {
        boolean blank = StringsKt.isBlank(text);
        List matches = CollectionsKt.emptyList();
        if (blank) {
            return matches;
        }
        if (text.length() < 0) {
            throw new IndexOutOfBoundsException("Start index out of bounds: 0, input length: " + text.length());
        }
        Iterator iterator = ChapterPattern.CHAPTER_PATTERN.findAll(text, 0).iterator();
        if (iterator.hasNext()) {
            Object first = iterator.next();
            if (!iterator.hasNext()) {
                matches = AppUtilsKt.listOf(first);
            } else {
                ArrayList all = new ArrayList<>();
                all.add(first);
                while (iterator.hasNext()) {
                    all.add(iterator.next());
                }
                matches = all;
            }
        }
        // Example: for text with a preface "abc\n" followed by two matches, the result is three
        // pairs: the preface (kept untrimmed) and one pair for each match with its trimmed body.
        if (matches.isEmpty()) {
            return AppUtilsKt.listOf(new Pair("正文", text));
        }
        ArrayList chapters = new ArrayList<>();
        int firstStart = ((MatchResult) CollectionsKt.first(matches)).getRange().getFirst();
        if (firstStart > 0) {
            chapters.add(new Pair("前言", text.substring(0, ((MatchResult) CollectionsKt.first(matches)).getRange().getFirst())));
        }
        int index = 0;
        for (Object item : matches) {
            int nextIndex = index + 1;
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            MatchResult match = (MatchResult) item;
            String title = StringsKt.trim(match.getValue()).toString();
            int contentStart = match.getRange().getLast() + 1;
            MatchResult following = (MatchResult) CollectionsKt.getOrNull(matches, nextIndex);
            IntRange range;
            int contentEnd;
            if (following != null && (range = following.getRange()) != null) {
                contentEnd = range.getFirst();
            } else {
                contentEnd = text.length();
            }
            String body = StringsKt.trim(text.substring(contentStart, contentEnd)).toString();
            chapters.add(new Pair(title, body));
            index = nextIndex;
        }
        return chapters;
    }

    /**
     * Appends a full-width button with a 20dp icon picked from the label, 8dp icon padding and an
     * 8dp bottom margin; primary buttons get a dark icon tint and the others the accent tint.
     */
    public final void addMenuButton(LinearLayout c, String text, boolean primary, Function0 click) {
        Button button = new Button(this);
        button.setText(text);
        ButtonStyles.styleButton(button, primary);
        Drawable icon = new IconDrawable(AppUtilsKt.toActionName(text), primary ? Color.rgb(12, 25, 44) : ButtonStyles.ACCENT);
        icon.setBounds(0, 0, dp(20), dp(20));
        button.setCompoundDrawables(icon, null, null, null);
        button.setCompoundDrawablePadding(dp(8));
        button.setOnClickListener(new ClickForwarder(click, 2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(8);
        c.addView(button, params);
    }

    /**
     * At the last chapter of a local book this closes the screen instead of loading; otherwise it
     * loads the next chapter from its start with defaults 30.
     */
    public final void nextChapter() {
        int chapter = currentChapter.optInt("chapter");
        if (LOCAL_ID.equals(bookId) && chapter + 1 >= chapterList.size()) {
            showToast("已到全书结尾");
            finish();
            return;
        }
        startLoad(this, chapter + 1, 0, 0, 30);
    }

    /**
     * Builds the layout and theme overlay. Each button shows the current value in its label, and
     * the active theme's button is drawn as primary.
     */
    public final void refreshMenu() {
        LinearLayout c =
            createOverlay("排版与主题", "按字符位置续读，调整后不会回到章节开头。");
        addMenuButton(c, "阅读方式 · " + (this.scrollMode ? ("上下滚动") : ("分页")), false,
            new ReaderMenuAction(this, 16));
        addMenuButton(c, "阅读时常亮 · " + (this.keepScreenOn ? ("开启") : ("关闭")), false,
            new ReaderMenuAction(this, 17));
        addMenuButton(c, "字号  " + ((int)(fontSize)) + "  · 调整", false,
            new ReaderMenuAction(this, 18));
        // Spacing 0 and 3 have their own labels, and any other value falls through to the third
        // label.
        addMenuButton(c, "行距  " + ((lineSpacing == 0) ? ("紧凑") : ((lineSpacing == 3) ? ("舒适") : ("宽松"))),
            false, new ReaderMenuAction(this, 19));
        int index = 0;
        for (Object it: CollectionsKt.listOf(new String[]{ "纯黑", "深蓝", "纸色" })) {
            int next = index + 1;
            addMenuButton(c, "主题 · " + ((String) it), themeIndex == index,
                new ReaderSettingAction(this, index, 1));
            index = next;
        }
        addMenuButton(c, "返回阅读菜单", false, new ReaderMenuAction(this, 20));
    }

    /**
     * themeIndex must lie in 0..2 to index colorThemes; the root and host layouts both take the
     * background so no gap shows around the reading area.
     */
    public final void applyTheme() {
        int[] colors = colorThemes[themeIndex];
        hostLayout.setBackgroundColor(colors[0]);
        rootLayout.setBackgroundColor(colors[0]);
        text.setTextColor(colors[1]);
        headerView.setTextColor(colors[2]);
        footerView.setTextColor(colors[2]);
    }

    /**
     * With jump true it loads the saved bookmark for this book; with jump false it saves the
     * current position as that bookmark.
     */
    public final void setOverlayVisible(boolean jump) {
        try {
            // Bookmarks live in bookmarksJson under a per-book key, beside the reader settings
            // written by applyLayout.
            String key = "bookmark:" + bookId;
            if (jump) {
                JSONObject bookmark = bookmarksJson.optJSONObject(key);
                if (bookmark == null) {
                    showToast("尚未保存书签");
                    return;
                }
                hideOverlay();
                // Defaults 24 keep the bookmark's segment offset and character as given, and the
                // load is not forced to refresh.
                startLoad(this, bookmark.optInt("chapter"), bookmark.optInt("segment"), bookmark.optInt("character"), 24);
                return;
            }
            if (!currentChapter.has("content")) {
                showToast("正文载入后才能保存书签");
                return;
            }
            // Copying through toString gives the bookmark its own object, separate from
            // lastPosition.
            JSONObject bookmark = new JSONObject(lastPosition.toString());
            bookmarksJson.put(key, bookmark);
            // The bookmark is in memory at once; persisting it runs on ioExecutor.
            ioExecutor.execute(new BackgroundTask(this, bookId, bookmark, 0));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void addHintText(LinearLayout c, String text) {
        TextView hint = new TextView(this);
        hint.setText(text);
        hint.setTextSize(12f);
        hint.setTextColor(ButtonStyles.TEXT_SECONDARY);
        hint.setPadding(0, 0, 0, dp(14));
        c.addView(hint);
    }

    /**
     * Safe to call with no overlay open; it always makes the reading layout visible again and
     * gives it focus so key and crown input reach the reader.
     */
    public final void hideOverlay() {
        if (overlayView != null) hostLayout.removeView(overlayView);
        overlayView = null;
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.requestFocus();
    }

    /**
     * For a local book it shows chapters in groups of 30 beginning at start, for example start 30
     * with 75 chapters lists indices 30 to 59 and shows both the previous and next group buttons.
     * For other books it fetches the list on executor unless a load is already in progress.
     */
    public final void showChapterList(int start) {
        if (LOCAL_ID.equals(bookId)) {
            LinearLayout c = createOverlay("章节目录", "共 " + chapterList.size() + " 章");
            int next = start + 30;
            int end = Math.min(next, chapterList.size());
            for (int i = start; i < end; i++) {
                String title = (String) ((Pair) chapterList.get(i)).getFirst();
                // The chapter being read is drawn as a primary button so it stands out in the
                // list.
                boolean select = i == currentChapter.optInt("chapter");
                addMenuButton(c, title, select, new ReaderSettingAction(this, i, 3));
            }
            if (start > 0) addMenuButton(c, "上一组章节", false, new ReaderSettingAction(this, start, 4));
            if (next < chapterList.size())
                addMenuButton(c, "下一组章节", false, new ReaderSettingAction(this, start, 5));
            addMenuButton(c, "返回阅读菜单", false, new ReaderMenuAction(this, 22));
            return;
        }
        if (loading) return;
        loading = true;
        executor.execute(new UiAction(this, start, 0));
    }

    public final int dp(int value) {
        // Truncates toward zero, so 7dp at density 1.5 gives 10px.
        return ((int)((((float)(value)) * (getResources().getDisplayMetrics().density))));
    }

    public final SecureStore getRepo() {
        return ((SecureStore)(bookRepoLazy.getValue()));
    }

    /**
     * Builds the main reading menu; auto-scroll is stopped first so the text does not keep moving
     * under the overlay.
     */
    public final void refreshButtons() {
        cancelAutoScroll();
        LinearLayout c =
            createOverlay("阅读菜单", bookTitle + (this.currentChapter.has("content") ? ("\n第 " + (this.currentChapter.optInt("chapter") + 1) + " 章 · " + (this.scrollMode ? ("滚动阅读") : ("分页阅读"))) : ("")));
        addMenuButton(c, "继续阅读", true, new ReaderMenuAction(this, 0));
        addMenuButton(c, (this.scrollMode) ? ("向上滚动  ↑") : ("上一页  ‹"), false, new ReaderMenuAction(this, 6));
        addMenuButton(c, (this.scrollMode) ? ("向下滚动  ↓") : ("下一页  ›"), false, new ReaderMenuAction(this, 7));
        addMenuButton(c, "目录", false, new ReaderMenuAction(this, 8));
        addMenuButton(c, "查找正文", false, new ReaderMenuAction(this, 9));
        addMenuButton(c, "下一章", false, new ReaderMenuAction(this, 10));
        // The previous-segment entry appears only when something lies before the current segment,
        // meaning a later chapter or a non-zero offset.
        if (this.currentChapter.optInt("chapter") > 0 || this.currentChapter.optInt("offset") > 0)
            addMenuButton(c, "上一段／上一章", false, new ReaderMenuAction(this, 11));
        if (this.scrollMode) addMenuButton(c, "自动滚动", false, new ReaderMenuAction(this, 12));
        addMenuButton(c, "排版与主题", false, new ReaderMenuAction(this, 13));
        addMenuButton(c, "保存书签", false, new ReaderMenuAction(this, 14));
        addMenuButton(c, "跳到书签", false, new ReaderMenuAction(this, 1));
        addMenuButton(c, "本章进度跳转", false, new ReaderMenuAction(this, 2));
        addMenuButton(c, "刷新正文", false, new ReaderMenuAction(this, 3));
        Triple request = this.lastRequest;
        // The retry entry exists only after at least one startLoad has recorded a request.
        if (request != null)
            addMenuButton(c, "重试载入", false, new ActionHandler(this, request, 1));
        addMenuButton(c, "导入本机 TXT", false, new ReaderMenuAction(this, 4));
        addHintText(c,
            (this.scrollMode) ? ("上下滑动或转动表冠阅读；底部菜单随时可见。") : ("轻点两侧翻页，中间打开菜单；表冠翻页。"));
        addMenuButton(c, "返回书架", false, new ReaderMenuAction(this, 5));
    }

    public final void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Uri uri = data.getData();
            // Only a result carrying a non-null URI, request code 20 and RESULT_OK starts the
            // import on executor.
            if (uri != null && requestCode == 20 && resultCode == RESULT_OK) {
                executor.execute(new TaskRunnable(this, uri, 1));
            }
        }
    }

    @Override
    public final void onBackPressed() { if ((overlayView) != null) hideOverlay(); else super.onBackPressed(); }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String s = getIntent().getStringExtra("bookId");
        // Without a bookId extra the screen reads a local book.
        this.bookId = ((s != null) ? (s) : (LOCAL_ID));
        String title = getIntent().getStringExtra("bookTitle");
        this.bookTitle = ((title != null) ? (title) : ("本机 TXT"));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FrameLayout frameLayout = new FrameLayout(this);
        this.hostLayout = frameLayout;
        // View tree: hostLayout holds rootLayout, with the header pinned to the top (24dp) and the
        // footer to the bottom (44dp); rootLayout's weighted viewport holds readingScroll, which
        // wraps scrollBody containing the text and nextButton.
        setContentView(frameLayout);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        this.rootLayout = linearLayout;
        this.hostLayout.addView(linearLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        TextView header = new TextView(this);
        header.setTextSize(11F);
        header.setMaxLines(1);
        header.setEllipsize(TextUtils.TruncateAt.END);
        header.setGravity(Gravity.CENTER);
        this.headerView = header;
        this.hostLayout.addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(24), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        TextView body = new TextView(this);
        body.setLineSpacing(((float)(dp(lineSpacing))), 1F);
        body.setIncludeFontPadding(false);
        body.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        body.setTextSize(fontSize);
        body.setText("正在读取…");
        body.setContentDescription("阅读正文，上下滑动阅读，底部按钮打开菜单");
        this.text = body;
        FrameLayout frameLayout2 = new FrameLayout(this);
        this.viewport = frameLayout2;
        this.rootLayout.addView(frameLayout2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        ScrollView scrollView = new ScrollView(this);
        scrollView.setContentDescription("滚动阅读区域");
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setVerticalFadingEdgeEnabled(true);
        scrollView.setFadingEdgeLength(dp(14));
        scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        scrollView.setFocusableInTouchMode(true);
        this.readingScroll = scrollView;
        LinearLayout linearLayout3 = new LinearLayout(this);
        linearLayout3.setOrientation(LinearLayout.VERTICAL);
        this.scrollBody = linearLayout3;
        Button button = new Button(this);
        ButtonStyles.styleButton(button, false);
        button.setText("下一章");
        button.setOnClickListener(new ReaderClickListener(this, 0));
        this.nextButton = button;
        // The text sits at index 0 of scrollBody, ahead of nextButton; relayoutText relies on this
        // order when it moves the text back.
        this.scrollBody.addView(this.text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = dp(20);
        layoutParams.bottomMargin = dp(12);
        this.scrollBody.addView(this.nextButton, layoutParams);
        this.readingScroll.addView(this.scrollBody);
        this.viewport.addView(this.readingScroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.readingScroll.setOnScrollChangeListener(new ReaderScrollListener(this));
        this.readingScroll.setOnTouchListener(new ReaderTouchListener(this, 0));
        this.text.setOnLongClickListener(new ReaderLongClickListener(this));
        TextView footer = new TextView(this);
        footer.setTextSize(11F);
        footer.setGravity(Gravity.CENTER);
        footer.setMinHeight(dp(44));
        footer.setMaxLines(1);
        footer.setEllipsize(TextUtils.TruncateAt.END);
        footer.setOnClickListener(new ReaderClickListener(this, 1));
        footer.setContentDescription("阅读进度，打开阅读菜单");
        this.footerView = footer;
        this.hostLayout.addView(footer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        this.hostLayout.addOnLayoutChangeListener(new ReaderLayoutListener(this));
        this.text.setOnTouchListener(new ReaderTouchListener(this, 1));
        // applyTheme needs the host, root, header, footer and text views, so it must run after
        // they are created.
        applyTheme();
        this.rootLayout.setOnGenericMotionListener(new ScrollMotionListener(this, 0));
        this.rootLayout.setFocusableInTouchMode(true);
        this.rootLayout.requestFocus();
        // The first content load runs off the main thread once the views exist.
        executor.execute(new ReaderLoadTask(this, 0));
    }

    @Override
    public final void onDestroy() {
        // The null token removes every pending callback, including the delayed progress save and
        // auto-scroll ticks, before the executors stop taking work.
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdown();
        ioExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reader keys are handled only when no overlay is open; otherwise they go to the default
        // handling.
        if ((overlayView) == null) {
            if (keyCode == 82) {
                refreshButtons();
                return true;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                // Up and left step back, down and right step forward, through the same path as the
                // on-screen buttons.
                case KeyEvent.KEYCODE_DPAD_LEFT: moveChapterOrPage(-1); return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_RIGHT: moveChapterOrPage(1); return true;
                case KeyEvent.KEYCODE_DPAD_CENTER: refreshButtons(); return true;
                default: break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onPause() {
        resumed = false;
        cancelAutoScroll();
        // The delayed save is cancelled and replaced by an immediate one, which does nothing if no
        // position is pending.
        mainHandler.removeCallbacks(progressSaveRunnable);
        saveProgress(false);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // Work for returning to the screen runs on executor after resumed is set.
        executor.execute(new ReaderLoadTask(this, 1));
    }

    /**
     * Queues a write of the pending position, or of lastPosition when publish is true and nothing
     * is pending. The fields are read into locals on the calling thread, so the task gets the
     * settings as they were at call time.
     */
    public final void saveProgress(boolean publish) {
        JSONObject position = pendingPosition;
        if ((position == null)) {
            if (publish) {
                position = lastPosition;
            } else {
                return;
            }
        }
        // Clearing the pending position here keeps the same position from being queued again by
        // the next call.
        pendingPosition = null;
        String book = bookId;
        int font = ((int)(fontSize));
        int spacing = lineSpacing;
        int theme = themeIndex;
        boolean scroll = scrollMode;
        boolean keepScreen = keepScreenOn;
        int speed = autoScrollSpeed;
        ioExecutor.execute(new DeviceSyncTask(this, book, position, font, spacing, theme, scroll, keepScreen, speed));
    }

    /**
     * Writes the current settings into bookmarksJson and then always queues a save, falling back
     * to lastPosition when nothing is pending.
     */
    public final void applyLayout() {
        try {
            bookmarksJson.put("font", ((int)(fontSize))).put("spacing", lineSpacing).put("theme", themeIndex)
                .put("scrollMode", scrollMode).put("keepScreen", keepScreenOn).put("autoSpeed", autoScrollSpeed);
            saveProgress(true);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Percentage of the whole chapter at the top visible line of the scroll view.
    public final void updateProgress() {
        try {
            Layout layout = this.text.getLayout();
            if ((layout == null)) {
                return;
            }
            // Clamping to the text height keeps positions within the text when the view is
            // scrolled onto the button below it.
            int depth = Math.min(this.readingScroll.getScrollY(), this.text.getHeight());
            int line = layout.getLineForVertical(depth);
            // Example: segment offset 6000, top visible line starting at 1500 and totalCharacters
            // 15000 give local 7500, 50% progress and segment 6000, which is local rounded down to
            // a multiple of 6000.
            int local = layout.getLineStart(line) + currentChapter.optInt("offset");
            // A missing total counts as 1, so the division never divides by zero.
            long total = Math.max(1L, (long) currentChapter.optInt("totalCharacters"));
            long percent = Math.min(100L, Math.max(0L, ((long) local) * 100L / total));
            String label = percent + "%  ·  阅读菜单  ☰";
            // The footer is set only when its label changes, so each scroll step does not reset
            // the same text.
            if (!footerView.getText().toString().equals(label)) footerView.setText(label);
            JSONObject position = new JSONObject().put("chapter", currentChapter.optInt("chapter"))
                .put("segment", (local / SOURCE_WINDOW) * SOURCE_WINDOW).put("character", local);
            lastPosition = position;
            pendingPosition = position;
            // Removing and reposting the save puts it 800 ms after the latest scroll change, so a
            // steady scroll writes once when it settles.
            mainHandler.removeCallbacks(progressSaveRunnable);
            mainHandler.postDelayed(progressSaveRunnable, 800L);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void reloadChapter() {
        if (!currentChapter.has("content")) {
            showToast("请先载入正文");
            return;
        }
        LinearLayout c =
            createOverlay("查找正文", (LOCAL_ID).equals(bookId) ? ("搜索当前章节，每次显示前 20 个结果。") : ("搜索已载入正文，未下载部分不参与搜索。"));
        EditText input = new EditText(this);
        input.setHint("输入关键词");
        input.setTextColor(ButtonStyles.TEXT_PRIMARY);
        input.setHintTextColor(ButtonStyles.TEXT_SECONDARY);
        input.setSingleLine(true);
        c.addView(input);
        addMenuButton(c, "搜索", true, new ActionHandler(input, this));
        addMenuButton(c, "返回阅读菜单", false, new ReaderMenuAction(this, 24));
    }

    public final void relayoutText() {
        ViewParent parent = text.getParent();
        ViewGroup old = (parent instanceof ViewGroup) ? (ViewGroup) parent : null;
        if (old != null) old.removeView(text);
        if (scrollMode) {
            scrollBody.addView(text, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            readingScroll.setVisibility(View.VISIBLE);
            text.setContentDescription("阅读正文，上下滑动阅读");
        } else {
            readingScroll.setVisibility(View.GONE);
            viewport.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            text.setContentDescription("分页正文，轻点两侧翻页，中间菜单");
        }
    }

    public final void reflowText() {
        applyLayout();
        hideOverlay();
        if (!currentChapter.has("content")) return;
        if (scrollMode) {
            loadContent(lastPosition.optInt("character"), null);
        } else {
            int character = lastPosition.optInt("character");
            text.post(new UiAction(this, character, 1));
        }
    }

    public final LinearLayout createOverlay(String title, String subtitle) {
        hideOverlay();
        rootLayout.setVisibility(View.INVISIBLE);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(ButtonStyles.BACKGROUND);
        scroll.setFillViewport(true);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        float inset = column.getResources().getConfiguration().isScreenRound() ? 0.16f : 0.07f;
        int margin = (int)((float)column.getResources().getDisplayMetrics().widthPixels * inset);
        column.setPadding(margin, dp(46), margin, dp(46));
        scroll.addView(column);
        hostLayout.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlayView = scroll;
        TextView heading = new TextView(this);
        heading.setText(title);
        heading.setTextSize(23f);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.setTextColor(ButtonStyles.TEXT_PRIMARY);
        heading.setPadding(0, 0, 0, dp(12));
        column.addView(heading);
        if (!StringsKt.isBlank(subtitle)) addHintText(column, subtitle);
        scroll.setOnGenericMotionListener(new ScrollViewMotionListener(scroll, this, 1));
        scroll.setFocusableInTouchMode(true);
        scroll.requestFocus();
        return column;
    }

    /**
     * Shows the page at pageIndex, where pageStarts holds indices into the segment content.
     * Example: pageStarts [0, 400, 820], content length 1200 and pageIndex 2 show characters 820
     * to 1200 with "3/3" in the footer.
     */
    public final void showPage() {
        try {
            String content = currentChapter.optString("content");
            int start = ((Number) pageStarts.get(pageIndex)).intValue();
            Integer next = (Integer) CollectionsKt.getOrNull(pageStarts, pageIndex + 1);
            int end = (next != null) ? (next.intValue()) : (content.length());
            text.setText(content.substring(start, end));
            headerView.setText(currentChapter.optString("title", bookTitle));
            int total = Math.max(1, currentChapter.optInt("totalCharacters"));
            // Here the saved segment is the loaded segment's offset itself, while the percentage
            // uses the absolute character position within the chapter.
            int logical = currentChapter.optInt("offset") + start;
            footerView.setText(
                ((logical * 100) / total) + "%  ·  " + (pageIndex + 1) + "/" + pageStarts.size() + "  ·  菜单");
            JSONObject position = new JSONObject().put("chapter", currentChapter.optInt("chapter"))
                .put("segment", currentChapter.optInt("offset")).put("character", logical);
            lastPosition = position;
            pendingPosition = position;
            mainHandler.removeCallbacks(progressSaveRunnable);
            mainHandler.postDelayed(progressSaveRunnable, 800L);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Marks content as loaded and a load as in progress, updates the header and the next button,
     * then hands the text layout to ReaderTask on executor with a new serial, the target character
     * and an optional page start.
     */
    public final void loadContent(int targetCharacter, Integer pageStart) {
        contentLoaded = true;
        loading = true;
        // Each call takes a fresh serial, so a task started earlier carries a serial that no
        // longer equals loadSerial.
        final int serial = ++loadSerial;
        String content = currentChapter.optString("content");
        // Text metric parameters are passed only on API 28 and newer, where PrecomputedText
        // exists; older devices get null.
        PrecomputedText.Params params = Build.VERSION.SDK_INT >= 28 ? (text.getTextMetricsParams()) : null;
        headerView.setText(currentChapter.optString("title", bookTitle));
        // The button offers more of this chapter when nextOffset is set, the end of the book at
        // the last local chapter, and the next chapter otherwise.
        nextButton.setText(
            !currentChapter.isNull("nextOffset") ? ("继续载入正文") : (LOCAL_ID).equals(bookId)
              && (currentChapter.optInt("chapter") + 1) >= chapterList.size() ? ("全书结束 · 返回书架") : ("下一章  ↓"));
        nextButton.setOnClickListener(new ReaderClickListener(this, 2));
        executor.execute(new ReaderTask(params, this, content, serial, targetCharacter, pageStart));
    }

    /**
     * Clears the flag and drops a pending tick, so a tick that is already queued cannot run after
     * this call.
     */
    public final void cancelAutoScroll() {
        autoScrolling = false;
        mainHandler.removeCallbacks(autoScrollRunnable);
    }

    public final void moveChapterOrPage(int direction) {
        try {
            // Ignored while a load is in progress or before any content has arrived.
            if (loading || !currentChapter.has("content")) return;
            if (scrollMode) {
                // Scroll mode moves 80% of the visible height, for example 320px for a 400px view.
                readingScroll.smoothScrollBy(0, direction * (int)(readingScroll.getHeight() * 0.8f));
                return;
            }
            int count = pageStarts.size();
            int target = pageIndex + direction;
            if (target >= 0 && target < count) {
                pageIndex = target;
                showPage();
                return;
            }
            int chapter = currentChapter.optInt("chapter");
            int offset = currentChapter.optInt("offset");
            if (direction > 0) {
                if (!currentChapter.isNull("nextOffset")) {
                    // Defaults 28 start at nextOffset and set the target character to that same
                    // offset, so reading resumes at the segment's first character.
                    startLoad(this, chapter, currentChapter.getInt("nextOffset"), 0, 28);
                    return;
                }
                if (LOCAL_ID.equals(bookId) && chapter + 1 >= chapterList.size()) {
                    showToast("已到全书结尾");
                    return;
                }
                startLoad(this, chapter + 1, 0, 0, 30);
                return;
            }
            if (offset > 0) {
                // Going back loads the previous window and targets its last character, for example
                // offset 6000 loads offset 0 with character 5999.
                startLoad(this, chapter, Math.max(0, offset - SOURCE_WINDOW), offset - 1, 24);
                return;
            }
            if (chapter > 0) {
                // Moving back past the start of a chapter loads the previous chapter from offset 0
                // with the largest possible character target.
                startLoad(this, chapter - 1, 0, Integer.MAX_VALUE, 26);
                return;
            }
            showToast("已到开头");
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
