/*
 * Carries out one reader menu command chosen by an action code, so one class serves the buttons
 * and callbacks of the reader's overlay menus. Most codes act on the ReaderActivity and return
 * Unit. Codes 23 and 26 instead build and return a SecureStore named "watch-v1" or
 * "reader-content-v1". Codes 2, 12, 18 and 19 open submenus whose buttons hold ReaderSettingAction
 * instances. Each of those submenus ends with a back button that holds another ReaderMenuAction.
 */
package app.reader;

import android.content.Intent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import top.valdera.watch.ReaderActivity;

import app.util.math.AppUtilsKt;


public final class ReaderMenuAction implements kotlin.jvm.functions.Function0 {
    public final int action;
    public final ReaderActivity activity;

    public ReaderMenuAction(ReaderActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        ReaderActivity reader = this.activity;
        switch (action) {
            case 0:
                int i = ReaderActivity.DEFAULT_FLAG;
                reader.hideOverlay();
                return unit;
            case 1:
                int j = ReaderActivity.DEFAULT_FLAG;
                reader.setOverlayVisible(true);
                return unit;
            case 2:
                // Jumping by percentage needs the current chapter's content to be loaded. Without
                // a "content" key, the action only shows a toast.
                if (!reader.currentChapter.has("content")) {
                    reader.showToast("请先载入正文");
                    return unit;
                }

                LinearLayout layout = reader.createOverlay("本章进度", "跳转只针对当前章节。未缓存内容需要联网。");
                // Each button carries its percentage to ReaderSettingAction mode 2, which maps it
                // to a character offset within the chapter.
                int[] percentages = new int[]{0, 25, 50, 75, 100};
                for (int i4 = 0; i4 < 5; i4++) {
                    int percentage = percentages[i4];
                    StringBuilder percentText = new StringBuilder();
                    percentText.append(percentage);
                    percentText.append("%");
                    reader.addMenuButton(layout, percentText.toString(), false, new ReaderSettingAction(reader, percentage, 2));
                }

                reader.addMenuButton(layout, "返回阅读菜单", false, new ReaderMenuAction(reader, 21));
                return unit;
            case 3:
                int k = ReaderActivity.DEFAULT_FLAG;
                reader.hideOverlay();
                // Reloads the current chapter segment and restores the character position saved in
                // lastPosition.
                int chapter = reader.currentChapter.optInt("chapter");
                int offset2 = reader.currentChapter.optInt("offset");
                int character = reader.lastPosition.optInt("character");
                ReaderActivity.startLoad(reader, chapter, offset2, character, 16);
                return unit;
            case 4:
                int l = ReaderActivity.DEFAULT_FLAG;
                reader.hideOverlay();
                Object obj;
                try {
                    Intent i2 = new Intent("android.intent.action.OPEN_DOCUMENT");
                    Intent i3 = i2.addCategory("android.intent.category.OPENABLE");
                    Intent type = i3.setType("text/*");
                    reader.startActivityForResult(type, 20);
                    obj = unit;
                } catch (Throwable th) {
                    obj = new kotlin.Result.Failure(th);
                }

                Throwable th2 = AppUtilsKt.exceptionOrNull(obj);
                if (th2 != null) {
                    reader.showToast("设备没有原生文件选择器，请使用云端书架。");
                }

                return unit;
            case 5:
                int m = ReaderActivity.DEFAULT_FLAG;
                reader.finish();
                return unit;
            case 6:
                int n = ReaderActivity.DEFAULT_FLAG;
                reader.hideOverlay();
                // Codes 6 and 7 close the overlay first, then move one chapter or page backward
                // (-1) or forward (1).
                reader.moveChapterOrPage(-1);
                return unit;
            case 7:
                int n1 = ReaderActivity.DEFAULT_FLAG;
                reader.hideOverlay();
                reader.moveChapterOrPage(1);
                return unit;
            case 8:
                int n2 = ReaderActivity.DEFAULT_FLAG;
                // Codes 8 and 28 both open the chapter list starting at index 0.
                reader.showChapterList(0);
                return unit;
            case 9:
                int n3 = ReaderActivity.DEFAULT_FLAG;
                reader.reloadChapter();
                return unit;
            case 10:
                int n4 = ReaderActivity.DEFAULT_FLAG;
                reader.hideOverlay();
                reader.nextChapter();
                return unit;
            case 11:
                int n5 = ReaderActivity.DEFAULT_FLAG;
                reader.hideOverlay();
                int chapter2 = reader.currentChapter.optInt("chapter");
                int offset = reader.currentChapter.optInt("offset");
                // Steps back one 6000-character segment. With offset 12000 it loads from 6000 with
                // the position at character 11999. With offset 3000 the start clamps to 0 and the
                // position is 2999. At offset 0 it opens the previous chapter from 0, using the
                // largest int as the position.
                if (offset > 0) {
                    int earlier = offset - 6000;
                    int start[] = new int[]{earlier, 0};
                    int startOffset = Math.max(start[0], start[1]);
                    ReaderActivity.startLoad(reader, chapter2, startOffset, offset - 1, 24);
                } else {
                    ReaderActivity.startLoad(reader, chapter2 - 1, 0, Integer.MAX_VALUE, 26);
                }

                return unit;
            case 12:
                int n6 = ReaderActivity.DEFAULT_FLAG;
                // 自动滚动
                LinearLayout layout2 = reader.createOverlay("自动滚动", "手指触摸、菜单或离开页面立即暂停。");
                // Speeds are in dp per second, as the labels show. The button matching the current
                // autoScrollSpeed is marked selected, and each button passes its speed to
                // ReaderSettingAction mode 0.
                int[] speeds = new int[]{15, 30, 45, 60};
                for (int i21 = 0; i21 < 4; i21++) {
                    int speed = speeds[i21];
                    String speedText = speed + " dp／秒";
                    reader.addMenuButton(layout2, speedText, reader.autoScrollSpeed == speed, new ReaderSettingAction(reader, speed, 0));
                }

                reader.addMenuButton(layout2, "返回菜单", false, new ReaderMenuAction(reader, 15));
                return unit;
            case 13:
                int n7 = ReaderActivity.DEFAULT_FLAG;
                reader.refreshMenu();
                return unit;
            case 14:
                int n8 = ReaderActivity.DEFAULT_FLAG;
                reader.setOverlayVisible(false);
                return unit;
            case 15:
                int n9 = ReaderActivity.DEFAULT_FLAG;
                reader.refreshButtons();
                return unit;
            case 16:
                boolean al = reader.scrollMode;
                // Flips between scrolling and paged reading, then lays out and reflows the text
                // for the new mode.
                reader.scrollMode = al ^ true;
                reader.relayoutText();
                reader.reflowText();
                return unit;
            case 17:
                boolean al2 = reader.keepScreenOn;
                // 屏幕常亮
                reader.keepScreenOn = !al2;
                // al2 holds the old value. When it was off, the window gains FLAG_KEEP_SCREEN_ON;
                // otherwise flag 128, the same FLAG_KEEP_SCREEN_ON bit, is cleared. applyLayout
                // and refreshMenu then show the new state.
                if (!al2) {
                    reader.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    reader.getWindow().clearFlags(128);
                }

                reader.applyLayout();
                reader.refreshMenu();
                return unit;
            case 18:
                int n10 = ReaderActivity.DEFAULT_FLAG;
                // 字号
                LinearLayout layout3 = reader.createOverlay("正文字号", "");
                int[] fontSizes = new int[]{14, 16, 18, 20, 22, 24};
                for (int i22 = 0; i22 < 6; i22++) {
                    int fontSize = fontSizes[i22];
                    StringBuilder fontText = new StringBuilder();
                    fontText.append(fontSize);
                    fontText.append(" 号");
                    // The stored fontSize is truncated to int before the comparison, so 18.5 still
                    // marks the 18 button.
                    reader.addMenuButton(layout3, fontText.toString(), fontSize == (int) reader.fontSize, new ReaderSettingAction(reader, fontSize, 7));
                }

                reader.addMenuButton(layout3, "返回排版", false, new ReaderMenuAction(reader, 27));
                return unit;
            case 19:
                int n11 = ReaderActivity.DEFAULT_FLAG;
                // 行距
                LinearLayout layout4 = reader.createOverlay("正文行距", "");
                // Spacing values are extra dp handed to ReaderSettingAction mode 6, which applies
                // them with setLineSpacing. The entry equal to lineSpacing is marked selected.
                List<Pair> list = CollectionsKt.listOf(new Pair[]{new Pair("紧凑", 0), new Pair("舒适", 3), new Pair("宽松", 6)});
                Iterator<Pair> iterator = list.iterator();
                while (iterator.hasNext()) {
                    Pair pair = iterator.next();
                    String label = (String) pair.getFirst();
                    int spacing = ((Number) pair.getSecond()).intValue();
                    boolean selected = reader.lineSpacing == spacing;
                    reader.addMenuButton(layout4, label, selected, new ReaderSettingAction(reader, spacing, 6));
                }

                reader.addMenuButton(layout4, "返回排版", false, new ReaderMenuAction(reader, 25));
                return unit;
            case 20:
                int n12 = ReaderActivity.DEFAULT_FLAG;
                reader.refreshButtons();
                return unit;
            case 21:
                int n13 = ReaderActivity.DEFAULT_FLAG;
                reader.refreshButtons();
                return unit;
            case 22:
                int n14 = ReaderActivity.DEFAULT_FLAG;
                reader.refreshButtons();
                return unit;
            case 23:
                int n15 = ReaderActivity.DEFAULT_FLAG;
                // Unlike most codes, this returns a new SecureStore over "watch-v1" rather than
                // Unit, so the caller receives the store itself.
                return new SecureStore(reader, "watch-v1");
            case 24:
                int n16 = ReaderActivity.DEFAULT_FLAG;
                reader.refreshButtons();
                return unit;
            case 25:
                int n17 = ReaderActivity.DEFAULT_FLAG;
                reader.refreshMenu();
                return unit;
            case 26:
                int n18 = ReaderActivity.DEFAULT_FLAG;
                // Likewise returns the "reader-content-v1" store instead of Unit.
                return new SecureStore(reader, "reader-content-v1");
            case 27:
                int n19 = ReaderActivity.DEFAULT_FLAG;
                reader.refreshMenu();
                return unit;
            case 28:
                int n20 = ReaderActivity.DEFAULT_FLAG;
                reader.showChapterList(0);
                return unit;
            // Codes not listed above, such as 29, refresh the menu buttons, the same as codes 15,
            // 20 to 22 and 24.
            default:
                int n21 = ReaderActivity.DEFAULT_FLAG;
                reader.refreshButtons();
                return unit;
        }
    }
}
