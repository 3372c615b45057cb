/*
 * Builds a three-page diagnostic screen in code and rebuilds it on every page change. renderPage
 * lays out a scroll view with a title, page counter, status line, page-specific controls and two
 * navigation buttons, and addButton wires each button to a Function0 through ClickForwarder.
 * runTest runs one such action and writes a success text or the error into the status line.
 * dispatchTouchEvent turns a horizontal swipe into a page step modulo 3, and the page index
 * survives recreation through the saved-instance bundle.
 */
package top.valdera.watch;

import app.reader.ActionHandler;
import app.reader.ClickForwarder;
import app.reader.DiagnosticAction;
import app.reader.ScrollViewMotionListener;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    public static final int DEFAULT_PAGE = 0;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Index of the shown page; renderPage picks content from it and the swipe handler keeps it
     * within 0 to 2 by taking it modulo 3.
     */
    public int page;
    /**
     * Position of the last ACTION_DOWN, compared with the ACTION_UP position to tell a swipe from
     * a tap.
     */
    public float touchStartX;
    public float touchStartY;
    public TextView statusView;

    /**
     * Scales by screen density and truncates: at density 2.0 dp(24) is 48 pixels, at density 1.5
     * dp(45) is 67.
     */
    public final int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Discards the old view tree and builds a new one, so text typed into the page-0 input is lost
     * on each page change.
     */
    public final void renderPage() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setFocusable(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        boolean round = getResources().getConfiguration().isScreenRound();
        // Round screens get wider side padding to keep content inside the circle: 454 pixels wide
        // gives 77.18, truncated to 77; square screens use 6%.
        int margin = (int) (getResources().getDisplayMetrics().widthPixels * (round ? 0.17f : 0.06f));
        root.setPadding(margin, dp(34), margin, dp(44));
        root.setBackgroundColor(Color.rgb(12, 18, 27));

        addTextView(this, root, "Nimbus Watch", 22);
        addLabel(this, root, "兼容性样机 1.0.0-probe.1\n" + (page + 1)
                + " / 3 · 左右滑动或点击切换");
        statusView = addTextView(this, root, "尚未运行测试", 16);

        // A page value outside 0 to 2 matches no case and shows only the header and the navigation
        // buttons.
        switch (page) {
            case 0:
                addLabel(this, root, Build.MANUFACTURER + " " + Build.MODEL
                        + "\nAndroid API " + Build.VERSION.SDK_INT
                        + "\n" + (round ? "圆屏" : "方屏") + " · "
                        + getResources().getDisplayMetrics().widthPixels + "×"
                        + getResources().getDisplayMetrics().heightPixels);
                EditText input = new EditText(this);
                input.setHint("输入测试文字，不要填密码");
                input.setTextColor(Color.WHITE);
                input.setHintTextColor(Color.LTGRAY);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setMaxLines(3);
                root.addView(input);
                addButton(root, this, "确认输入", new ActionHandler(this, input, 0));
                addButton(root, this, "测试 HTTPS 联网", new DiagnosticAction(this, 8));
                break;
            case 1:
                addLabel(this, root, "锁屏后观察提醒是否按时出现。权限通过不代表省电模式下已验证可靠。");
                addButton(root, this, "申请通知权限", new DiagnosticAction(this, 9));
                addButton(root, this, "立即通知与振动", new DiagnosticAction(this, 10));
                addButton(root, this, "允许精确提醒", new DiagnosticAction(this, 11));
                addButton(root, this, "60 秒后锁屏提醒", new DiagnosticAction(this, 12));
                addButton(root, this, "5 分钟后提醒并重启测试", new DiagnosticAction(this, 0));
                addButton(root, this, "取消测试提醒", new DiagnosticAction(this, 1));
                break;
            case 2:
                addLabel(this, root, "此处只存储随机测试文本，不接入真实账号。重启后再次读取，检查系统密钥是否可用。");
                addButton(root, this, "测试加密存储", new DiagnosticAction(this, 2));
                addButton(root, this, "重启后读取加密文本", new DiagnosticAction(this, 3));
                addButton(root, this, "读取提醒与重启记录", new DiagnosticAction(this, 5));
                break;
        }

        addButton(root, this, "上一页", new DiagnosticAction(this, 6));
        addButton(root, this, "下一页", new DiagnosticAction(this, 7));

        scrollView.addView(root);
        setContentView(scrollView);
        // The scroll view takes focus so generic motion events, such as rotary input, reach it and
        // the listener set on the next line.
        scrollView.requestFocus();
        scrollView.setOnGenericMotionListener(new ScrollViewMotionListener(scrollView, this, 0));
    }

    public static final TextView addTextView(MainActivity activity, LinearLayout parent, String text, float size) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        view.setPadding(0, activity.dp(10), 0, activity.dp(10));
        parent.addView(view);
        return view;
    }

    public static TextView addLabel(MainActivity activity, LinearLayout parent, String text) {
        return addTextView(activity, parent, text, 16);
    }

    public static final void addButton(LinearLayout parent, MainActivity activity, String text,
                                       kotlin.jvm.functions.Function0<kotlin.Unit> action) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setMinHeight(activity.dp(48));
        button.setOnClickListener(new ClickForwarder(action, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        parent.addView(button, params);
    }

    /**
     * Runs the action on the calling thread and catches every Throwable, showing its message or,
     * when that is null, the simple class name; setText ties it to the UI thread.
     */
    public final void runTest(kotlin.jvm.functions.Function0<kotlin.Unit> action) {
        // The view is read before the action runs, so the result lands on the page showing at the
        // start even if the action re-renders.
        TextView status = statusView;
        Object result;
        try {
            action.invoke();
            result = "操作成功，请继续实际观察";
        } catch (Throwable error) {
            String message = error.getMessage();
            result = "未通过：" + (message == null ? error.getClass().getSimpleName() : message);
        }
        status.setText((CharSequence) result);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touch start is recorded before children see the event; at density 2.0 a swipe needs over
        // 160 pixels sideways, under 90 vertical, starting more than 48 from either edge.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchStartX = event.getX();
            touchStartY = event.getY();
        }
        // A mostly horizontal swipe that did not start at a screen edge switches pages.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.abs(event.getX() - touchStartX) > dp(80)
                && Math.abs(event.getY() - touchStartY) < dp(45)
                && touchStartX > dp(24)
                && touchStartX < getResources().getDisplayMetrics().widthPixels - dp(24)) {
            // Children already got the earlier events, so a copy marked ACTION_CANCEL ends their
            // gesture and a button pressed at the swipe start does not click; the pooled copy is
            // then recycled.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            // Adding 2 steps back one page in the three-page cycle.
            int direction = event.getX() < touchStartX ? 1 : 2;
            // Leftward swipes go forward: from page 2, adding 1 gives 0; a rightward swipe from
            // page 0 adds 2 and gives 2.
            page = (page + direction) % 3;
            renderPage();
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bundle without the key reads as 0, the first page.
        page = savedInstanceState != null ? savedInstanceState.getInt("page") : DEFAULT_PAGE;
        renderPage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("page", page);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }
}
