/*
 * Checks SecureStore, a named JSON document kept encrypted in a file. Writes through one instance
 * are seen by other instances of the same name and after a restart, reads return copies, and other
 * names stay separate. When an update throws, updateData leaves the stored data untouched.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import kotlin.jvm.functions.Function1;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import top.valdera.watch.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {

    private Context context;

    @Before
    public void setUp() {
        // Runs before each test, so both tests get a started environment and the application
        // context.
        TestEnv.start();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void dataWrittenThroughOneInstanceIsReadByAnotherAndAfterRestart() throws Exception {
        SecureStore first = new SecureStore(context, "watch-v1");
        // A name never written reads as an empty object, not null.
        JSONObject data = first.getData();
        assertEquals(0, data.length());
        first.writeState(data.put("settings", new JSONObject().put("wakeHour", 7)));
        // This change comes after writeState, and the later read shows it never reached the store.
        data.put("unsaved", true);

        // A second instance of the same name changes the same document with an app update class.
        new SecureStore(context, "watch-v1").updateData(new SleepLatencySetter(2));
        // first sees the second instance's change, so instances of one name share their document.
        JSONObject read = first.getData();
        assertEquals(7, read.getJSONObject("settings").getInt("wakeHour"));
        // The setter built with 2 leaves sleepLatency at 30, beside the untouched wakeHour.
        assertEquals(30, read.getJSONObject("settings").getInt("sleepLatency"));
        assertFalse("a read is a copy, not the caller's object", read.has("unsaved"));
        // Another name is another document, still empty.
        assertEquals(0, new SecureStore(context, "reader-progress-v1").getData().length());

        // On disk the document is encrypted.
        String raw = new String(Files.readAllBytes(new File(context.getFilesDir(), "watch-v1.store").toPath()),
                StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char, so the search works on any ciphertext without
        // decoding errors.
        assertFalse(raw.contains("wakeHour"));

        // After a restart (no instance left, the key held by the key store) it is still there.
        first = null;
        // It is built from the application context, which shows the context passed in does not
        // change which document is found.
        JSONObject afterRestart = new SecureStore(context.getApplicationContext(), "watch-v1").getData();
        assertEquals(7, afterRestart.getJSONObject("settings").getInt("wakeHour"));

        SecureStore store = new SecureStore(context, "watch-v1");
        store.writeState(afterRestart.put("session", new JSONObject().put("deviceId", "d1")));
        assertEquals("d1", store.getSession().getString("deviceId"));
        // clearSession removes only the session; clear then empties the whole document.
        store.clearSession();
        assertEquals(null, store.getSession());
        assertTrue(store.getData().has("settings"));
        store.clear();
        assertEquals(0, store.getData().length());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aThrowingUpdateLeavesTheDataAsItWas() throws Exception {
        SecureStore store = new SecureStore(context, "watch-v1");
        JSONObject session = new JSONObject().put("deviceId", "d1");
        // Seeds a session and a value that both failure cases are compared against.
        store.writeState(new JSONObject().put("session", session).put("readerBooks", "old"));

        RuntimeException failure = new IllegalStateException("stop");
        try {
            // The update removes session from the document it is handed, then throws.
            store.updateData((Function1<Object, Object>) data -> {
                ((JSONObject) data).remove("session");
                throw failure;
            });
            fail();
        } catch (IllegalStateException e) {
            // The same exception object comes out, not wrapped.
            assertSame(failure, e);
        }
        // An app update refusing another account's data throws its own message, unwrapped.
        try {
            // The function is bound to device d2 while the stored session is d1, so it refuses the
            // write.
            store.updateData(new SessionCheckFunction("d2", new JSONObject().put("books", "new"), 0));
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("\u8d26\u53f7\u5df2\u6539\u53d8"));
        }
        // Neither update changed anything: session d1 and the old value remain.
        JSONObject after = store.getData();
        assertEquals("d1", after.getJSONObject("session").getString("deviceId"));
        assertEquals("old", after.getString("readerBooks"));
    }
}
