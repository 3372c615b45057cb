/*
 * Launches one activity chosen by the "start" system property. It idles for about three seconds,
 * then prints the activity's visible texts and renders its decor view to
 * target/start-<choice>.png. Each choice builds an explicit intent: "reader" first signs in and
 * passes bookId "local", "browser" first starts the page server, and any other value opens
 * WatchActivity with the launcher action. collect walks the view tree depth first and skips hidden
 * subtrees, so the printed lines follow the layout order.
 */
package top.valdera.watch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs one of the app's activities under Robolectric, its host here, against the local
 * watch server from stubs/, prints the texts on the screen and saves a PNG screenshot.
 * mvn -q test -Dtest=StartApp [-Dstart=watch|probe|reader|browser]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round")
public class StartApp {
    @Test
    public void start() throws Exception {
        TestEnv.start();
        // With no -Dstart given, the launcher screen is used.
        String which = System.getProperty("start", "watch");
        Intent intent;
        switch (which) {
            case "probe": intent = new Intent().setClassName("top.valdera.watch", MainActivity.class.getName()); break;
            case "reader": signIn(); intent = new Intent().setClassName("top.valdera.watch", ReaderActivity.class.getName()).putExtra("bookId", "local"); break;
            case "browser": server.PageServer.start(); intent = new Intent().setClassName("top.valdera.watch", BrowserActivity.class.getName()); break;
            default: intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("top.valdera.watch", WatchActivity.class.getName());
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Thirty rounds of main-looper idling plus 100 ms of real sleep give about three seconds
        // for background loads to post their results to the screen.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("=== " + type.getSimpleName() + " ===\n" + texts);
        // The decor view is measured and laid out again at its own size with EXACTLY specs, so
        // drawing uses a current layout of the round 227dp screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-" + which + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** The reader opens only for a signed-in watch: sign in with the local server's demo account. */
    private static void signIn() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Logs in over the client with the demo credentials, then stores the returned session in
        // the same "watch-v1" store the activities read.
        org.json.JSONObject login = new app.reader.WatchApiClient(app).request("login", new org.json.JSONObject()
                .put("identifier", "demo").put("password", "watch-demo").put("name", "start"), null, false);
        app.reader.SecureStore store = new app.reader.SecureStore(app, "watch-v1");
        store.writeState(store.getData().put("session", login.getJSONObject("session")));
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
