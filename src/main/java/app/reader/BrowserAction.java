/*
 * A Function0 bound to one BrowserActivity whose behaviour is chosen by kind. Kind 0 returns the
 * "watch-browser" preferences, 2 goes back, 3 submits the input, 4 opens the menu dialog, and 5
 * steps to the previous result page. Any other kind, including 1, steps to the next page. Both
 * paging branches change pageIndex on the activity and then call renderPage.
 */
package app.reader;

import android.app.AlertDialog;

import top.valdera.watch.BrowserActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BrowserAction implements Function0 {
    public final int kind;
    public final BrowserActivity activity;

    public BrowserAction(BrowserActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        int none = 0;
        Unit unit = Unit.INSTANCE;
        BrowserActivity browserActivity = this.activity;
        switch (this.kind) {
            case 0: {
                int initial = BrowserActivity.initialValue;
                return browserActivity.getSharedPreferences("watch-browser", 0);
            }
            case 2: {
                int initial = BrowserActivity.initialValue;
                browserActivity.goBack();
                return unit;
            }
            case 3: {
                int initial = BrowserActivity.initialValue;
                browserActivity.submitInput();
                return unit;
            }
            case 4: {
                int initial = BrowserActivity.initialValue;
                // The dialog has eight items, and the tapped index goes to BrowserMenuListener
                // kind 0. The order of this array therefore decides which action each index
                // triggers.
                new AlertDialog.Builder(browserActivity).setItems(new String[]{"重新加载", "搜索首页", "收藏当前页", "打开书签", "切换搜索引擎", "清空书签", "浏览器说明与许可", "退出浏览器"}, new BrowserMenuListener(browserActivity, 0)).show();
                return unit;
            }
            case 5: {
                int pageIndex = browserActivity.pageIndex;
                // On page 0 nothing changes and nothing is re-rendered, so repeated presses on the
                // first page do nothing.
                if (pageIndex > 0) {
                    pageIndex--;
                    browserActivity.pageIndex = pageIndex;
                    browserActivity.renderPage();
                }
                return unit;
            }
            default: {
                int pageIndex = browserActivity.pageIndex;
                PageResult pageSet = browserActivity.pageSet;
                // With no pageSet the bound is 0, so a non-negative pageIndex never advances. With
                // three pages the last index is 2, so presses at index 2 do nothing.
                if (pageIndex < (pageSet != null ? kotlin.collections.CollectionsKt.getLastIndex(pageSet.pages) : none)) {
                    browserActivity.pageIndex++;
                    browserActivity.renderPage();
                }
                return unit;
            }
        }
    }
}
