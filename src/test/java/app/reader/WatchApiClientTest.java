/*
 * Drives WatchApiClient end to end against the in-process WatchServer that TestEnv.reset returns.
 * It covers login and MFA through ActionTask, the queued-operation sync, token refresh, session
 * loss after device or account rejection, and the streamed AI answer. Each test starts from a
 * reset server and a WatchActivity whose sync engine and auth store are the client and store under
 * test. Results are checked both in the store's document and in the server's own state and request
 * log.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import server.WatchServer;
import top.valdera.watch.TestEnv;
import top.valdera.watch.WatchActivity;

@RunWith(RobolectricTestRunner.class)
public class WatchApiClientTest {

    private WatchServer server;
    private WatchActivity activity;
    private WatchApiClient client;
    private SecureStore store;

    @Before
    public void setUp() {
        // Resetting gives each test a fresh server state.
        server = TestEnv.reset();
        // get() without setup only constructs the activity; the engine and store come from it
        // directly.
        activity = Robolectric.buildActivity(WatchActivity.class).get();
        client = activity.getSyncEngine();
        store = activity.getAuthStore();
    }

    /** The login form's job (ActionTask kind 3); returns the stored session. */
    private JSONObject login(String password) throws Exception {
        // Any other result fails the assertion, while a rejected login throws ApiException
        // instead.
        assertEquals("\u767b\u5f55\u6210\u529f", new ActionTask(activity, WatchServer.DEMO_ID, password).invoke());
        return store.getSession();
    }

    private void queue(String targetId, String version, JSONObject details) {
        // Each operation gets a random id; targetId and version name the task and the version the
        // change was based on.
        store.updateData(new OperationEnqueuer(UUID.randomUUID().toString(), "task", targetId, version, details));
    }

    @Test
    public void loginAndMfaGiveASessionTheServerAccepts() throws Exception {
        // (The JDK's HttpURLConnection drops the body of a 401 to a streamed POST; Android keeps it.)
        assertEquals(401, assertThrows(ApiException.class, () -> login("wrong")).code);
        // A failed login stores no session.
        assertNull(store.getSession());

        // A stored deviceSecret shows the device login completed.
        assertTrue(login(WatchServer.DEMO_PASSWORD).has("deviceSecret"));
        // The new session is accepted by an authenticated call.
        JSONArray books = client.callWithAuthRetry("reader/list", new JSONObject(), null).getJSONArray("books");
        assertEquals("星河夜读", books.getJSONObject(0).getString("title"));

        // With MFA the challenge is kept; a wrong code drops it, the day's code signs in.
        store.clear();
        // From here, login stops at the challenge and returns no session.
        server.setMfaRequired(true);
        assertNull(login(WatchServer.DEMO_PASSWORD));
        JSONObject challenge = store.getData().getJSONObject("mfa");
        // A wrong code is rejected with 401 and the stored challenge is removed, so a new login is
        // needed before retrying.
        assertEquals(401, assertThrows(ApiException.class, () -> new ActionTask("000000", challenge, activity).invoke()).code);
        assertFalse(store.getData().has("mfa"));
        login(WatchServer.DEMO_PASSWORD);
        // WatchServer.mfaCode gives the code the server accepts now.
        assertEquals("\u9a8c\u8bc1\u6210\u529f",
                new ActionTask(WatchServer.mfaCode(), store.getData().getJSONObject("mfa"), activity).invoke());
        assertFalse(store.getData().has("mfa"));
        // This call completes without an exception, which shows the session from MFA is accepted.
        client.callWithAuthRetry("snapshot", null, null);
    }

    @Test
    public void syncUploadsAQueuedTaskToggleAndBringsBackTheChangedSnapshot() throws Exception {
        login(WatchServer.DEMO_PASSWORD);
        // Version 1 is the task's current version on the server, so the change applies.
        queue("t1", "1", new JSONObject().put("completed", true));

        assertEquals("\u5df2\u540c\u6b65", client.syncQueue());

        assertTrue(server.task("t1").getBoolean("completed"));
        JSONObject data = store.getData();
        // Accepted operations leave the queue.
        assertEquals(0, data.optJSONArray("queue").length());
        JSONObject task = data.getJSONObject("snapshot").getJSONArray("tasks").getJSONObject(0);
        assertEquals("t1", task.getString("id"));
        assertTrue(task.getBoolean("completed"));
        // The server bumps the version from 1 to 2, and the refreshed snapshot carries it back.
        assertEquals("2", task.getString("version"));
        assertTrue(data.getJSONObject("snapshot").getJSONArray("lessons").length() > 0);
    }

    @Test
    public void rejectedOperationsKeepTheServerMessageAndAreNotResent() throws Exception {
        login(WatchServer.DEMO_PASSWORD);
        queue("t2", "0", new JSONObject().put("completed", true));       // stale version: 409
        queue("t9", "1", new JSONObject().put("completed", true));       // unknown task: 404
        queue("t3", "1", new JSONObject().put("completed", "yes"));      // invalid details: 422
        // The module error and the three rejections both shape the summary syncQueue returns,
        // without an exception.
        server.setModuleStatus("cue", "error");

        assertEquals("1 \u4e2a\u6a21\u5757\u672a\u66f4\u65b0\uff0c\u7f13\u5b58\u4ec5\u4f9b\u53c2\u8003\uff1b3 \u9879\u9700\u5904\u7406",
                client.syncQueue());
        // Rejected operations stay queued in order, each with the server's message in conflict.
        JSONArray queue = store.getData().getJSONArray("queue");
        assertEquals("任务已在别处修改", queue.getJSONObject(0).getString("conflict"));
        assertEquals("任务不存在", queue.getJSONObject(1).getString("conflict"));
        assertEquals("任务状态无效", queue.getJSONObject(2).getString("conflict"));
        // The stale-version change was not applied on the server.
        assertFalse(server.task("t2").getBoolean("completed"));

        // The request log is compared before and after a second sync.
        int uploads = server.requests().size();
        client.syncQueue();
        // Entries marked with a conflict are not uploaded again.
        assertFalse(server.requests().subList(uploads, server.requests().size()).contains("POST operations"));
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCallRetried() throws Exception {
        String firstToken = login(WatchServer.DEMO_PASSWORD).getString("accessToken");
        // The stored access token no longer passes on the server.
        server.expireAccessTokens();

        // Chapter 6 from offset 0 returns 6000 characters and the offset to continue from, here
        // also 6000.
        JSONObject chapter = client.callWithAuthRetry("reader/chapter",
                new JSONObject().put("id", "b1").put("chapter", 6).put("offset", 0), null);

        assertEquals(6000, chapter.getString("content").length());
        assertEquals(6000, chapter.getInt("nextOffset"));
        // The retry went through the refresh endpoint and stored a new access token.
        assertTrue(server.requests().contains("POST refresh"));
        assertNotEquals(firstToken, store.getSession().getString("accessToken"));
    }

    @Test
    public void aRevokedDeviceOrDisabledAccountEndsTheSession() throws Exception {
        login(WatchServer.DEMO_PASSWORD);
        server.revokeDevice(null);
        // The error body carries the server's code, and the local session is dropped.
        assertEquals("DEVICE_REVOKED",
                assertThrows(ApiException.class, () -> client.callWithAuthRetry("snapshot", null, null)).body);
        assertNull(store.getSession());

        login(WatchServer.DEMO_PASSWORD);
        // A disabled account fails even the sync call with 403, which also signs the device out.
        server.setAccountDisabled(true);
        ApiException e = assertThrows(ApiException.class, () -> client.syncQueue());
        assertEquals(403, e.code);
        assertEquals("ACCOUNT_DISABLED", e.body);
        assertNull(store.getSession());
    }

    @Test
    public void aStreamedAiAnswerIsComputedFromTheQuestionAndSaved() throws Exception {
        // This test needs a fully set-up activity, unlike the constructed-only one from setUp, so
        // the store is read back from this one.
        activity = Robolectric.buildActivity(WatchActivity.class).setup().get();
        String deviceId = login(WatchServer.DEMO_PASSWORD).getString("deviceId");
        String question = "\u6211\u8fd8\u6709\u54ea\u4e9b\u4efb\u52a1\u6ca1\u5b8c\u6210\uff1f";

        // run works on the calling thread here, since the stored result is read as soon as it
        // returns.
        new AiAnswerTask(activity, question, "chat", deviceId, "request-1").run();

        JSONObject data = activity.getAuthStore().getData();
        assertEquals("complete", data.getString("aiStatus"));
        // The saved answer equals what the server computes for the same question and mode.
        assertEquals(server.aiReply(question, "chat"), data.getString("aiAnswer"));
        assertTrue(data.getString("aiAnswer").contains("数学错题整理"));
    }
}
