/*
 * Static helpers that hold no state of their own: argument checks that throw ValidationException,
 * Android notification, exact-alarm and service control, twelve-item paging, URL and search-query
 * building, a small inline Markdown-to-HTML pass, stream queries over dom nodes, attribute source
 * spans and CSS box measurement. Several helpers lean on each other: pageOf uses pageCount and
 * coerceIn, appendParagraph runs applyInlineMarkdown, which ends in escapeHtml, buildSearchUrl
 * validates with isHttpsUrl, the node queries build on streamOf, and the outer sizes add borders
 * and paddings around the content sizes. Failures from risky calls are caught into Result.Failure
 * values and then read back through exceptionOrNull or an instanceof check.
 */
package app.util.math;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import app.reader.BrowserMenuListener;
import app.reader.NotificationHelper;
import app.reader.RecordTransform;
import app.reader.RegexReplacer;

import config.Settings;
import config.SettingsData;

import dom.AttributeRange;
import dom.Attributes;
import dom.DocumentInfo;
import dom.Node;
import dom.NodeIterator;
import dom.ParseSources;
import dom.SpanData;

import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

import org.jsoup.helper.ValidationException;

import app.chart.Axis;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import select.NodeList;
import select.NodeListFactory;
import select.NodeMatcher;
import select.NodeQuery;

import source.SourceRef;

import style.ComputedStyle;
import style.Keyword;
import style.Property;
import style.ValueType;


import top.valdera.watch.ReminderGuardService;

public abstract class AppUtilsKt {
    /**
     * Precondition check used like an assertion; the failure message is fixed, so use
     * requireTrueMessage when the caller needs its own text.
     */
    public static void requireTrue(boolean z) {
        if (!z) {
            throw new ValidationException("Must be true");
        }
    }

    /**
     * Character.isWhitespace excludes non-breaking spaces while isSpaceChar includes them, so the
     * OR also treats those as whitespace; buildSearchUrl relies on this when deciding whether
     * input looks like an address.
     */
    public static boolean isWhitespaceChar(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * Returns a fixed-size, unmodifiable one-element list, so callers that try to add, remove or
     * set will get UnsupportedOperationException.
     */
    public static List listOf(Object obj) {
        List singletonList = Collections.singletonList(obj);
        Intrinsics.checkNotNullExpressionValue(singletonList, "singletonList(...)");
        return singletonList;
    }

    /**
     * Writes the close tag for the tag name held in the reference, then clears it so a second call
     * writes nothing; a null name only clears.
     */
    public static final void appendCloseTag(kotlin.jvm.internal.Ref.ObjectRef rewriter, StringBuilder sb) {
        String str = (String) rewriter.element;
        if (str != null) {
            sb.append("</");
            sb.append(str);
            sb.append('>');
        }
        rewriter.element = null;
    }

    /**
     * Buffered lines are joined with a private-use marker character rather than "<br>" so that the
     * escaping inside applyInlineMarkdown cannot turn the break tags into text; the marker is not
     * one of the characters escapeHtml touches, so it survives and is swapped for "<br>"
     * afterwards. The list is cleared so the next paragraph starts empty, and an empty list writes
     * no "<p></p>".
     */
    public static final void appendParagraph(ArrayList arrayList, StringBuilder sb) {
        if (!arrayList.isEmpty()) {
            sb.append("<p>");
            // A limit of -1 means joinToString never truncates, so the "..." marker is never
            // emitted.
            sb.append(StringsKt.replace(applyInlineMarkdown(kotlin.collections.CollectionsKt.joinToString(arrayList, "\ue200", "", "", -1, "...", null)), "\ue200", "<br>", false));
            sb.append("</p>");
            arrayList.clear();
        }
    }

    /**
     * Counts as hidden when display is none, or when a block or table box is absolutely
     * positioned; other display values with absolute position still count as visible.
     */
    public static boolean isHidden(Axis axis) {
        ComputedStyle computedStyle = axis.getComputedStyle();
        Keyword keyword = computedStyle.getKeyword(Property.DISPLAY);
        return keyword == Keyword.NONE || ((keyword == Keyword.BLOCK || keyword == Keyword.TABLE) && computedStyle.getKeyword(Property.POSITION) == Keyword.ABSOLUTE);
    }

    /**
     * Null and "" both fail; a string of spaces passes, since only the length is checked.
     */
    public static void requireNotEmpty(String str) {
        if (str == null || str.length() == 0) {
            throw new ValidationException("String must not be empty");
        }
    }

    public static void requireNotEmptyMessage(String str, String str2) {
        if (str == null || str.length() == 0) {
            throw new ValidationException(str2);
        }
    }

    /**
     * The message names the parameter, for example requireNotEmptyParam("", "key") reports "The
     * 'key' parameter must not be empty.".
     */
    public static void requireNotEmptyParam(String str, String str2) {
        if (str == null || str.length() == 0) {
            throw new ValidationException("The '" + str2 + "' parameter must not be empty.");
        }
    }

    public static void requireNonNull(Object obj) {
        if (obj == null) {
            throw new ValidationException("Object must not be null");
        }
    }

    /**
     * Chooses which system settings screen to open. On API 33+ without the notification permission
     * it only asks for it with request code 12 and returns, so the outcome arrives in the
     * activity's permission callback instead of a settings screen.
     */
    public static void openNotificationSettings(Activity activity) {
        Intent putExtra;
        Intrinsics.checkNotNullParameter(activity, "activity");
        int i = Build.VERSION.SDK_INT;
        if (i >= 33 && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 12);
            return;
        }
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        if (i >= 26) {
            // Notifications are on for the app but the "watch-reminders" channel sits below
            // IMPORTANCE_DEFAULT (3), so the channel's own page is the one the user needs;
            // otherwise the app-wide notification page is opened.
            if (notificationManager.areNotificationsEnabled() && getChannelImportance(activity) < 3) {
                putExtra = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName()).putExtra("android.provider.extra.CHANNEL_ID", "watch-reminders");
            } else {
                putExtra = new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
            }
        } else {
            // Before API 26 there are no channel or app notification pages to target, so the app
            // details page is the only choice.
            putExtra = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName()));
        }
        Intrinsics.checkNotNull(putExtra);
        Object result;
        try {
            activity.startActivity(putExtra);
            result = Unit.INSTANCE;
        } catch (Throwable th) {
            result = new Result.Failure(th);
        }
        // Fall back to the app details page when the preferred settings page cannot be opened.
        if (exceptionOrNull(result) != null) {
            // This second startActivity is outside any try block, so a failure here reaches the
            // caller.
            activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
        }
    }

    // Pages hold 12 items each; there is always at least one page.
    public static int pageCount(int i) {
        // Negative counts are treated as empty. Example: 25 items give 2 full pages plus 1 for the
        // remainder, so 3 pages; 24 give exactly 2; 0 gives 0, which the final check raises to 1.
        if (i < 0) {
            i = 0;
        }
        int i2 = (i / 12) + ((i <= 0 || i % 12 == 0) ? 0 : 1);
        if (i2 >= 1) {
            return i2;
        }
        return 1;
    }

    /**
     * Falls back to a fresh default Settings when the node has no document info, so callers always
     * get a settings object, but changes to that fallback are not kept anywhere.
     */
    public static Settings documentOf(Node node) {
        DocumentInfo documentInfo = node.getDocumentInfo();
        return documentInfo != null ? documentInfo.settings : new Settings(new SettingsData());
    }

    /**
     * Reads 8192-char chunks until read returns -1; the reader is left open and closing it is the
     * caller's job.
     */
    public static final String readAll(BufferedReader bufferedReader) throws IOException {
        StringWriter stringWriter = new StringWriter();
        char[] cArr = new char[8192];
        for (int read = bufferedReader.read(cArr); read >= 0; read = bufferedReader.read(cArr)) {
            stringWriter.write(cArr, 0, read);
        }
        String stringWriter2 = stringWriter.toString();
        Intrinsics.checkNotNullExpressionValue(stringWriter2, "toString(...)");
        return stringWriter2;
    }

    /**
     * Shows nothing when exact alarms are already allowed; otherwise the positive button hands off
     * to BrowserMenuListener with mode 2 and the negative button just dismisses.
     */
    public static void showExactAlarmDialog(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        if (canScheduleExactAlarm(activity)) {
            return;
        }
        new AlertDialog.Builder(activity).setTitle("开启准时上下课通知").setMessage("课程需要在锁屏和关闭界面后由系统闹钟唤醒。请在下一页允许闹钟与提醒。").setPositiveButton("去开启", new BrowserMenuListener(activity, 2)).setNegativeButton("稍后", null).show();
    }

    public static final String formatTime(int i) {
        // Wraps any minute count into one day, including negatives: -30 gives ((-30 % 1440) +
        // 1440) % 1440 = 1410, shown as 23:30, and 1500 gives 60, shown as 01:00.
        int i2 = ((i % 1440) + 1440) % 1440;
        String format = String.format("%02d:%02d", Arrays.copyOf(new Object[]{Integer.valueOf(i2 / 60), Integer.valueOf(i2 % 60)}, 2));
        return format;
    }

    public static List pageOf(ArrayList arrayList, int i) {
        // The page index is clamped into [0, pageCount - 1], so out-of-range pages show the last
        // or first page. Example: 25 items and page 5 clamp to page 2, start 24, end min(36, 25) =
        // 25, giving one item. An empty list yields an empty sublist, because pageCount never
        // drops below 1.
        int coerceIn = AppUtilsKt.coerceIn(i, 0, pageCount(arrayList.size()) - 1) * 12;
        int size = arrayList.size();
        if (coerceIn > size) {
            coerceIn = size;
        }
        int i2 = coerceIn + 12;
        int size2 = arrayList.size();
        if (i2 <= size2) {
            size2 = i2;
        }
        // subList is a view backed by the list, so structural changes to the list afterwards
        // invalidate the returned page.
        return arrayList.subList(coerceIn, size2);
    }

    public static Stream streamOf(final Node node, final Class cls) {
        // Wraps NodeIterator in a sequential stream of unknown size; the walk is lazy and only
        // advances as the stream is consumed.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(new NodeIterator(node, cls), 273), false);
    }

    public static String buildSearchUrl(String str, String engine) {
        try {
            Intrinsics.checkNotNullParameter(str, "input");

            String query = StringsKt.trim(str).toString();
            if (StringsKt.isBlank(query) || query.length() > 2000) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // Anything that starts like a scheme (letters, then a colon) must be a valid https URL
            // or it is rejected outright, not searched for. This also catches input such as
            // "localhost:8080", whose leading word looks like a scheme.
            if (Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:").matcher(query).find()) {
                if (!isHttpsUrl(query)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                return query;
            }

            boolean hasWhitespace = false;
            for (int i = 0; i < query.length(); i++) {
                if (AppUtilsKt.isWhitespaceChar(query.charAt(i))) {
                    hasWhitespace = true;
                    break;
                }
            }

            // Input without spaces whose host part has a dot is treated as an address.
            if (!hasWhitespace) {
                int slash = query.indexOf('/', 0);
                CharSequence host = slash == -1 ? query : query.substring(0, slash);
                String hostStr = host.toString();
                if (hostStr.indexOf('.', 0) >= 0 && isHttpsUrl("https://" + query)) {
                    return "https://" + query;
                }
            }

            // Any engine name other than "baidu" or "duckduckgo" uses the Bing URL, but the RSS
            // suffix below is added only when the name is exactly "bing".
            String searchUrl = engine.equals("baidu") ? "https://www.baidu.com/s?wd="
                    : engine.equals("duckduckgo") ? "https://lite.duckduckgo.com/lite/?q="
                    : "https://www.bing.com/search?q=";
            // URLEncoder uses form encoding, so spaces become "+", which these search endpoints
            // accept as spaces.
            String encoded = URLEncoder.encode(query, "UTF-8");
            StringBuilder sb = new StringBuilder();
            sb.append(searchUrl);
            sb.append(encoded);
            if (engine.equals("bing")) {
                sb.append("&format=rss");
            }
            return sb.toString();
        } catch (Throwable thrown) {
            // Rethrows the same exception object unchanged, so the IllegalArgumentException above
            // reaches the caller as is.
            throw rethrow(thrown);
        }
    }

    /**
     * Throws the stored exception of a Result.Failure; any other value, including null, returns
     * quietly.
     */
    public static final void throwIfFailed(Object obj) {
        try {
            if (obj instanceof Result.Failure) {
                throw ((Result.Failure) obj).exception;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** The exception of a Result.Failure, or null for any other result (Kotlin's Result.exceptionOrNull). */
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }

    /**
     * Exclusive upper bound: (2, 5) covers 2, 3 and 4. An i2 of Integer.MIN_VALUE would wrap i2 -
     * 1 to MAX_VALUE, so it returns the empty range instead.
     */
    public static kotlin.ranges.IntRange rangeUntil(int i, int i2) {
        if (i2 <= Integer.MIN_VALUE) {
            kotlin.ranges.IntRange empty = kotlin.ranges.IntRange.Companion.getEMPTY();
            return kotlin.ranges.IntRange.Companion.getEMPTY();
        }
        return new kotlin.ranges.IntRange(i, i2 - 1);
    }

    /**
     * Matcher.find(i) resets the matcher and searches from index i; only on a hit is the pattern
     * recompiled as a Kotlin Regex and searched again from i in str, so the result is null
     * whenever the matcher finds nothing.
     */
    public static final kotlin.text.MatchResult findMatch(Matcher matcher, int i, String str) {
        if (!matcher.find(i)) {
            return null;
        }
        return new Regex(matcher.pattern()).find(str, i);
    }

    // Accepts only https URLs that have a host and no user info.
    public static boolean isHttpsUrl(String str) {
        Intrinsics.checkNotNullParameter(str, "value");
        Object runCatching;
        try {
            // Malformed input makes the URI constructor throw; the failure is caught and becomes
            // false below instead of propagating.
            URI uri = new URI(str);
            String scheme = uri.getScheme();
            boolean z = false;
            if (scheme == null ? false : scheme.equalsIgnoreCase("https")) {
                String host = uri.getHost();
                if (host != null && !StringsKt.isBlank(host) && uri.getUserInfo() == null) {
                    z = true;
                }
            }
            runCatching = z;
        } catch (Throwable th) {
            runCatching = new Result.Failure(th);
        }
        Boolean bool = Boolean.FALSE;
        if (runCatching instanceof Result.Failure) {
            runCatching = bool;
        }
        return ((Boolean) runCatching).booleanValue();
    }

    /**
     * true starts the guard service (as a foreground service from API 26, through
     * NotificationHelper), false stops it; both use the same explicit intent, so stop matches what
     * start launched.
     */
    public static void setGuardServiceRunning(Context context, boolean z) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intent intent = new Intent(context, (Class<?>) ReminderGuardService.class);
        if (z) {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationHelper.startForegroundService(context, intent);
                return;
            } else {
                context.startService(intent);
                return;
            }
        }
        context.stopService(intent);
    }

    /**
     * Records where an attribute's name and value sit in the parsed source. A missing key or a
     * nameStart of -1 means there is nothing to record, so the call does nothing; any other
     * negative position throws.
     */
    public static void setAttributeSpan(Attributes attributes, String str, AttributeRange attributeRange) {
        requireNonNull(str);
        requireNonNull(attributeRange);
        int indexOfKey = attributes.indexOfKey(str);
        if (indexOfKey == -1 || attributeRange.nameStart == -1) {
            return;
        }
        SpanData spanData = attributes.getSpanData();
        if (spanData == null) {
            spanData = new SpanData();
            // The span data is stored on the attributes as a hidden object under "/jsoup.spans"
            // and created only on first use.
            attributes.setObject(spanData, "/jsoup.spans");
        }
        int i = attributeRange.nameStart;
        int i2 = attributeRange.nameEnd;
        SourceRef source = attributeRange.source;
        int i3 = attributeRange.valueStart;
        int i4 = attributeRange.valueEnd;
        if (i < 0 || i2 < 0 || i3 < 0 || i4 < 0) {
            throw new IllegalArgumentException("Attribute range positions must be non-negative");
        }
        SourceRef current = spanData.source;
        // The first recorded span adopts its parse source; later spans from a different source
        // object throw, since the offsets would refer to other text.
        if (current == ParseSources.NONE) {
            spanData.source = source;
        } else if (current != source) {
            throw new IllegalArgumentException("Source ranges must come from the same parse");
        }
        // Each attribute takes four slots: name start, name end, value start, value end.
        int base = indexOfKey * 4;
        int end = base + 4;
        // Grows the array just enough for this attribute; new slots are filled with -1 so
        // attributes without spans read as absent. Example: key index 2 gives base 8, slots 8 to
        // 11, and the array grows to length 12.
        if (spanData.spans.length < end) {
            int[] old = spanData.spans;
            int[] grown = Arrays.copyOf(old, end);
            spanData.spans = grown;
            Arrays.fill(grown, old.length, grown.length, -1);
        }
        int[] spans = spanData.spans;
        spans[base] = i;
        spans[base + 1] = i2;
        spans[base + 2] = i3;
        spans[base + 3] = i4;
    }

    /**
     * Returns false when the API 33 runtime permission is missing, when app notifications are off
     * (checked only from API 24), or when the reminder channel's importance is IMPORTANCE_NONE
     * (0).
     */
    public static boolean systemNotificationsEnabled(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        int i = Build.VERSION.SDK_INT;
        if (i >= 33 && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        return (i < 24 || notificationManager.areNotificationsEnabled()) && getChannelImportance(context) != 0;
    }

    public static int getChannelImportance(Context context) {
        NotificationChannel watchRemindersChannel;
        Intrinsics.checkNotNullParameter(context, "context");
        // Below API 26, or when the channel has not been created, this reports IMPORTANCE_DEFAULT,
        // so a missing channel never counts as disabled.
        return (Build.VERSION.SDK_INT < 26 || (watchRemindersChannel = NotificationHelper.getWatchRemindersChannel(context.getSystemService(NotificationManager.class))) == null) ? NotificationManager.IMPORTANCE_DEFAULT : watchRemindersChannel.getImportance();
    }

    /**
     * Bounds are checked before order, so (-1, 5, 3) throws IndexOutOfBoundsException while (4, 2,
     * 5) throws IllegalArgumentException; from equal to to is an allowed empty range.
     */
    public static void checkRangeBounds(int i, int i2, int i3) {
        if (i < 0 || i2 > i3) {
            throw new IndexOutOfBoundsException("fromIndex: " + i + ", toIndex: " + i2 + ", size: " + i3);
        }
        if (i > i2) {
            throw new IllegalArgumentException("fromIndex: " + i + " > toIndex: " + i2);
        }
    }

    /**
     * Closes the resource; when it was already failing with th, an exception from close is
     * attached to th as suppressed instead of replacing it, and nothing is thrown. Without th, a
     * close failure propagates.
     */
    public static final void closeWithSuppression(Closeable closeable, Throwable th) {
        try {
            if (closeable != null) {
                if (th != null) {
                    try {
                        closeable.close();
                        return;
                    } catch (Throwable th2) {
                        if (th != th2) {
                            // Before API 19 addSuppressed is looked up and called through
                            // reflection; from API 19 it is called directly.
                            Integer num = Build.VERSION.SDK_INT;
                            if (num != null && num.intValue() < 19) {
                                Method method = Throwable.class.getMethod("addSuppressed", Throwable.class);
                                if (method != null) {
                                    method.invoke(th, th2);
                                    return;
                                }
                                return;
                            }
                            th.addSuppressed(th2);
                            return;
                        }
                        return;
                    }
                }
                closeable.close();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Throws when the range is empty (min > max). pageOf always passes max = pageCount - 1, which
     * is at least 0, so it never hits that case.
     */
    public static int coerceIn(int i, int i2, int i3) {
        if (i2 > i3) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + i3 + " is less than minimum " + i2 + ".");
        }
        if (i < i2) {
            return i2;
        }
        return i > i3 ? i3 : i;
    }

    /**
     * prepare() runs before the filter and again after collect; since the stream is lazy, all
     * matching happens between those two calls. The branches differ only in the mode given to
     * NodeMatcher, and node.getClass() makes a null node fail early with NullPointerException.
     */
    public static NodeList collectMatching(NodeQuery nodeQuery, Node node) {
        Stream stream;
        NodeList nodeList;
        if (nodeQuery.isNegated()) {
            nodeQuery.prepare();
            node.getClass();
            stream = streamOf(node, Node.class).filter(new NodeMatcher(nodeQuery, node, 1));
        } else {
            nodeQuery.prepare();
            node.getClass();
            stream = streamOf(node, Node.class).filter(new NodeMatcher(nodeQuery, node, 0));
        }
        nodeList = (NodeList) stream.collect(Collectors.toCollection(new NodeListFactory(0)));
        nodeQuery.prepare();
        return nodeList;
    }

    /**
     * Only ASCII A to Z are lowered (adding 32) and underscores become hyphens, so "FONT_SIZE"
     * gives "font-size", but "fontSize" gives "fontsize" since no hyphen is inserted at case
     * changes.
     */
    public static String toKebabCase(String str) {
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            if ('A' <= charAt && charAt < '[') {
                charAt = (char) (charAt + ' ');
            } else if (charAt == '_') {
                charAt = '-';
            }
            sb.append(charAt);
        }
        return sb.toString();
    }

    /**
     * With ignoreCase false only identical chars match; otherwise the uppercase forms are compared
     * and then their lowercase forms, which catches pairs whose uppercase forms differ but whose
     * lowercase forms agree.
     */
    public static final boolean charsEqualIgnoreCase(char c, char c2, boolean z) {
        if (c == c2) {
            return true;
        }
        if (!z) {
            return false;
        }
        char upperCase = Character.toUpperCase(c);
        char upperCase2 = Character.toUpperCase(c2);
        return upperCase == upperCase2 || Character.toLowerCase(upperCase) == Character.toLowerCase(upperCase2);
    }

    /**
     * "&" must be replaced first; otherwise "<" becomes "&lt;" and then "&amp;lt;".
     */
    public static String escapeHtml(String str) {
        return StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(str, "&", "&amp;", false), "<", "&lt;", false), ">", "&gt;", false), "\"", "&quot;", false), "'", "&#39;", false);
    }

    /**
     * Exact alarms need no user grant before API 31, so older versions always report true.
     */
    public static boolean canScheduleExactAlarm(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return Build.VERSION.SDK_INT < 31 || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    /**
     * Same prepare() bracketing as collectMatching, but findFirst stops the walk at the first
     * match; null when nothing matches.
     */
    public static Node findFirstMatching(NodeQuery nodeQuery, Node node) {
        Node first;
        nodeQuery.prepare();
        node.getClass();
        first = (Node) streamOf(node, Node.class).filter(new NodeMatcher(nodeQuery, node, 0)).findFirst().orElse(null);
        nodeQuery.prepare();
        return first;
    }

    /**
     * Maps a menu label to an action name by keyword; checks run top to bottom and the first hit
     * wins, so a label holding keywords from two groups takes the earlier one. Two different
     * keyword groups both map to "type", two map to "ai", and a label with no known keyword falls
     * through to "agenda".
     */
    public static String toActionName(String str) {
        Intrinsics.checkNotNullParameter(str, "value");
        if (StringsKt.contains(str, "词典", false) || StringsKt.contains(str, "查词", false)) {
            return "dictionary";
        }
        if (StringsKt.contains(str, "浏览器", false)) {
            return "browser";
        }
        if (StringsKt.contains(str, "编辑", false)) {
            return "type";
        }
        if (StringsKt.contains(str, "复制", false)) {
            return "copy";
        }
        if (StringsKt.contains(str, "发送", false) || StringsKt.contains(str, "回答", false)) {
            return "ai";
        }
        if (StringsKt.contains(str, "查找", false) || StringsKt.contains(str, "搜索", false)) {
            return "search";
        }
        if (StringsKt.contains(str, "书签", false)) {
            return "bookmark";
        }
        if (StringsKt.contains(str, "字号", false)) {
            return "type";
        }
        if (StringsKt.contains(str, "行距", false) || StringsKt.contains(str, "目录", false)) {
            return "lines";
        }
        if (StringsKt.contains(str, "主题", false)) {
            return "theme";
        }
        if (StringsKt.contains(str, "常亮", false)) {
            return "sun";
        }
        if (StringsKt.contains(str, "向上", false) || StringsKt.contains(str, "上一页", false)) {
            return "up";
        }
        if (StringsKt.contains(str, "向下", false) || StringsKt.contains(str, "下一页", false) || StringsKt.contains(str, "下一章", false)) {
            return "down";
        }
        if (StringsKt.contains(str, "阅读", false) || StringsKt.contains(str, "TXT", false) || StringsKt.contains(str, "书架", false)) {
            return "reader";
        }
        if (StringsKt.contains(str, "专注", false)) {
            return "focus";
        }
        if (StringsKt.contains(str, "睡眠", false)) {
            return "sleep";
        }
        if (StringsKt.contains(str, "活动", false)) {
            return "activity";
        }
        if (StringsKt.contains(str, "AI", false)) {
            return "ai";
        }
        if (StringsKt.contains(str, "通知", false)) {
            return "notifications";
        }
        if (StringsKt.contains(str, "任务", false)) {
            return "tasks";
        }
        if (StringsKt.contains(str, "计划", false)) {
            return "plans";
        }
        if (StringsKt.contains(str, "设置", false) || StringsKt.contains(str, "同步", false)) {
            return "settings";
        }
        if (StringsKt.contains(str, "返回", false)) {
            return "back";
        }
        return StringsKt.contains(str, "工具", false) ? "tools" : "agenda";
    }

    /**
     * Border plus padding plus content on top and bottom; margins are not included.
     */
    public static float outerHeight(Axis axis, float f, float f2) {
        ComputedStyle computedStyle = axis.getComputedStyle();
        float borderTop = computedStyle.getFloat(Property.BORDER_TOP_WIDTH, f2);
        float withPadding = computedStyle.getFloat(Property.PADDING_TOP, f2) + borderTop;
        float withContent = contentHeight(axis, f, f2) + withPadding;
        float withBottomPadding = computedStyle.getFloat(Property.PADDING_BOTTOM, f2) + withContent;
        return computedStyle.getFloat(Property.BORDER_BOTTOM_WIDTH, f2) + withBottomPadding;
    }

    /**
     * Horizontal counterpart of outerHeight: left border and padding, content width, right padding
     * and border, without margins.
     */
    public static float outerWidth(Axis axis, int i, float f) {
        ComputedStyle computedStyle = axis.getComputedStyle();
        float borderLeft = computedStyle.getFloat(Property.BORDER_LEFT_WIDTH, f);
        float withPadding = computedStyle.getFloat(Property.PADDING_LEFT, f) + borderLeft;
        float withContent = contentWidth(axis, i, f) + withPadding;
        float withRightPadding = computedStyle.getFloat(Property.PADDING_RIGHT, f) + withContent;
        return computedStyle.getFloat(Property.BORDER_RIGHT_WIDTH, f) + withRightPadding;
    }

    public static float contentHeight(Axis axis, float f, float f2) {
        ComputedStyle style = axis.getComputedStyle();
        // An explicit height wins; otherwise the height comes from the axis's own getRatio for f.
        return style.hasProperty(Property.HEIGHT) ? style.getFloat(Property.HEIGHT, f2) : axis.getRatio(f);
    }

    public static float contentWidth(Axis axis, int axisIndex, float f) {
        ComputedStyle style = axis.getComputedStyle();
        if (style.hasProperty(Property.WIDTH)) {
            return style.getFloat(Property.WIDTH, f);
        }
        // Space left after margins, borders and paddings on both sides.
        float available = f - style.getFloat(Property.MARGIN_LEFT, f) - style.getFloat(Property.BORDER_LEFT_WIDTH, f)
                - style.getFloat(Property.PADDING_LEFT, f) - style.getFloat(Property.PADDING_RIGHT, f)
                - style.getFloat(Property.BORDER_RIGHT_WIDTH, f) - style.getFloat(Property.MARGIN_RIGHT, f);
        // Example: f = 100 with 10 margins, 1 borders and 4 paddings on each side leaves 100 - 30
        // = 70. A block box on axis index 3 fills all of that; other boxes take the smaller of it
        // and the axis's getOffset result.
        if (style.getKeyword(Property.DISPLAY) == Keyword.BLOCK && axisIndex == 3) {
            return available;
        }
        return Math.min(available, axis.getOffset(axisIndex, available));
    }

    /**
     * Uses only the last comma-separated entry, lower-cased: "Arial, Sans-Serif" gives
     * "sans-serif". A style without a font family gives "".
     */
    public static String getFontFamily(ComputedStyle computedStyle) {
        if (!computedStyle.hasProperty(Property.FONT_FAMILY)) {
            return "";
        }
        String lowerCaseTail = lowerCaseTail(computedStyle.getString(Property.FONT_FAMILY));
        return lowerCaseTail.substring(lowerCaseTail.lastIndexOf(44) + 1).trim();
    }

    /**
     * Primitive classes map to their wrapper classes, for example int to Integer and void to Void;
     * the switch on hashCode is only a fast pre-check, and equals confirms each name.
     * Non-primitive classes are returned unchanged.
     */
    public static final Class toBoxedClass(KClass kClass) {
        Intrinsics.checkNotNullParameter(kClass, "<this>");
        Class cls = kotlin.jvm.JvmClassMappingKt.getJavaClass(kClass);
        if (cls.isPrimitive()) {
            String name = cls.getName();
            switch (name.hashCode()) {
                case -1325958191:
                    if (name.equals("double")) {
                        return Double.class;
                    }
                    break;
                case 104431:
                    if (name.equals("int")) {
                        return Integer.class;
                    }
                    break;
                case 3039496:
                    if (name.equals("byte")) {
                        return Byte.class;
                    }
                    break;
                case 3052374:
                    if (name.equals("char")) {
                        return Character.class;
                    }
                    break;
                case 3327612:
                    if (name.equals("long")) {
                        return Long.class;
                    }
                    break;
                case 3625364:
                    if (name.equals("void")) {
                        return Void.class;
                    }
                    break;
                case 64711720:
                    if (name.equals("boolean")) {
                        return Boolean.class;
                    }
                    break;
                case 97526364:
                    if (name.equals("float")) {
                        return Float.class;
                    }
                    break;
                case 109413500:
                    if (name.equals("short")) {
                        return Short.class;
                    }
                    break;
            }
        }
        return cls;
    }

    public static int fontStyleFlags(ComputedStyle computedStyle) {
        // Weights strictly above 600 count as bold, so 600 itself does not; a missing weight reads
        // as 0.
        boolean z = computedStyle.getNumber(0.0f, Property.FONT_WEIGHT, ValueType.NUMBER) > 600.0f;
        int i = computedStyle.getKeyword(Property.FONT_STYLE) == Keyword.ITALIC ? 2 : 0;
        // Bold sets bit 1 and italic bit 2, so bold italic gives 3.
        return z ? i | 1 : i;
    }

    /**
     * Returns the same string instance when there is no ASCII capital; otherwise it copies the
     * untouched prefix and lowercases ASCII letters from the first capital on. Non-ASCII letters
     * are never changed.
     */
    public static String lowerCaseTail(String str) {
        int length = str.length();
        for (int i = 0; i < length; i++) {
            char charAt = str.charAt(i);
            if ('A' <= charAt && charAt < '[') {
                StringBuilder append = new StringBuilder(str.substring(0, i));
                for (int i2 = i; i2 < length; i2++) {
                    char charAt2 = str.charAt(i2);
                    if ('A' <= charAt2 && charAt2 < '[') {
                        append.append((char) (charAt2 + 32));
                    } else {
                        append.append(charAt2);
                    }
                }
                return append.toString();
            }
        }
        return str;
    }

    public static String applyInlineMarkdown(String str) {
        ArrayList list = new ArrayList<>();
        String escapeHtml = escapeHtml(new Regex("`([^`]+)`").replace(str, new RegexReplacer(list, 2)));
        String replace = new Regex("\\[([^]]+)]\\(([^)]+)\\)").replace(escapeHtml, new RecordTransform(9));
        // Double markers are handled before single ones; the lookarounds in the single-marker pass
        // then stop leftover "**" or "__" from being read as two italics.
        String replace2 = new Regex("\\*\\*(.+?)\\*\\*|__(.+?)__").replace(replace, new RecordTransform(10));
        String replace3 = new Regex("~~(.+?)~~").replace(replace2, new RecordTransform(11));
        String replace4 = new Regex("(?<!\\*)\\*([^*]+)\\*(?!\\*)|(?<!_)_([^_]+)_(?!_)").replace(replace3, new RecordTransform(12));
        return new Regex("\\uE100(\\d+)\\uE101").replace(replace4, new RegexReplacer(list, 3));
    }

    /**
     * Argument order is message first, then condition, the reverse of most check helpers here.
     */
    public static void requireTrueMessage(String str, boolean z) {
        if (!z) {
            throw new ValidationException(str);
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic erasure makes this cast unchecked, so checked exceptions escape without
        // wrapping. The method never returns normally; the RuntimeException return type only lets
        // callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
