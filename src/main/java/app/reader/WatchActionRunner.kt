/*
 * Runs one UI action of a WatchActivity, chosen by the integer fixed at construction, so one class
 * serves as many button callbacks. The no-argument invoke covers navigation, permission and
 * settings screens, the login form and the AI panel. It returns whatever its branch yields: a task
 * result, a new SecureStore or WatchApiClient, or Unit. The Int form stores its argument in
 * plansPage and then renders the reader, plans or home view. All state lives on the activity, so
 * each branch reads and writes its fields directly and then asks it to refresh or re-render.
 */
package app.reader

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.EditText
import app.util.math.AppUtilsKt
import java.util.UUID
import top.valdera.watch.BrowserActivity
import top.valdera.watch.MainActivity
import top.valdera.watch.WatchActivity

// Callbacks of WatchActivity, picked by [action]; the no-argument form also serves as lazy initializers.
class WatchActionRunner(val activity: WatchActivity, val action: Int) : (Int) -> Any, () -> Any {
    /**
     * Any action code not listed here, negatives included, reaches the last branch and switches to
     * tab 4.
     */
    override fun invoke(): Any = when (action) {
        0 -> activity.runSync(WatchActionTask(activity, 4))
        2 -> activity.saveDraftThenRun(WatchActionTask(activity, 17))
        3 -> activity.runSync(WatchActionTask(activity, 7))
        // Builds a new store on each call; WatchApiClient also passes "watch-v1", so both are
        // built the same way.
        4 -> SecureStore(activity, "watch-v1")
        // Builds a login form in the body cleared by resetPage; both EditText views go to the
        // ActionTask behind the login button, so that task works on these exact instances.
        5 -> {
            activity.currentPage = "login"
            activity.resetPage()
            activity.showPageTitle("账号密码登录")
            val user: EditText = EditText(activity)
            user.hint = "ID 或邮箱"
            user.inputType = android.text.InputType.TYPE_CLASS_TEXT
            activity.body.addView(user)
            val password: EditText = EditText(activity)
            password.hint = "密码"
            // Adding the password variation to the text class masks the typed characters.
            password.inputType =
                android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            activity.body.addView(password)
            activity.addButton("登录", ActionTask(user, password, activity, 1))
            activity.addButton("返回", WatchActionTask(activity, 13))
        }

        6 -> activity.startActivity(Intent(activity, MainActivity::class.java))
        // The status text set here is shown through refreshStatus, the same pairing the other
        // branches use.
        8 -> {
            activity.startNetworkInit()
            activity.statusMessage = "正在重新安排系统闹钟"
            activity.refreshStatus()
        }

        9 -> activity.saveDraftThenRun(WatchActionTask(activity, 18))
        10 -> activity.startActivity(Intent(activity, BrowserActivity::class.java))
        // Clearing currentPage before renderPage(false) returns to the default view; branch 17
        // does the same.
        11 -> {
            activity.currentPage = null
            activity.renderPage(false)
        }

        12 -> WatchApiClient(activity)
        13 -> AppUtilsKt.openNotificationSettings(activity)
        14 -> {
            runCatching {
                // The exact-alarm permission screen exists from API 31 and is opened for this
                // package; on older versions no grant is needed, so only a message is set.
                if (Build.VERSION.SDK_INT >= 31) {
                    activity.startActivity(
                        Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${activity.packageName}"))
                    )
                } else {
                    activity.statusMessage = "无需额外权限"
                }
            }.onFailure { activity.statusMessage = "请在系统应用设置中允许提醒" }
            activity.refreshStatus()
        }

        15 -> {
            // Tries the battery-optimisation list first and falls back to this app's details page;
            // a failure of the fallback is swallowed, and Unit is returned rather than the Result.
            runCatching { activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
                .onFailure {
                    runCatching {
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${activity.packageName}")
                            )
                        )
                    }
                }
            Unit
        }

        16 -> activity.syncEngine.syncQueue()
        17 -> {
            activity.currentPage = null
            activity.renderPage(false)
        }

        // Toggles between "chat" and "dictionary" only while no answer is running; any other
        // stored mode becomes "chat".
        19 -> if (!activity.aiBusy) { activity.aiMode = if (activity.aiMode == "chat") "dictionary" else "chat"; activity.showAiPanel() } else Unit
        20 -> AppUtilsKt.openNotificationSettings(activity)
        21 -> {
            val c: WatchActivity = activity
            // Trimming happens before the check, so an all-space draft counts as empty; 2000
            // characters pass and 2001 fail.
            val question: String = c.aiDraft.trim().toString()
            when {
                question.isEmpty() || question.length > 2000 -> {
                    c.statusMessage = "请输入 1–2000 字"; c.refreshStatus()
                }

                // A question already in flight leaves this press with no effect and no message.
                c.aiBusy -> {}
                else -> {
                    // aiBusy is set before the thread starts, so a second press, or branches 19
                    // and 23, see the request as running.
                    c.aiBusy = true; c.aiStreamText = ""
                    val mode: String = c.aiMode
                    // The session's device id, or null with nobody logged in, goes to the worker
                    // with a fresh random request id; that id, the question and the mode are
                    // written to state with status "generating", and any old elapsed time is
                    // dropped.
                    val user: String? = c.authStore.getSession()?.optString("deviceId")
                    val requestId: String = UUID.randomUUID().toString()
                    c.state.put("aiQuestion", question).put("aiAnswer", "").put("aiMode", mode)
                        .put("aiStatus", "generating").put("aiRequestId", requestId).remove("aiElapsed")
                    c.showAiPanel()
                    // The answer work runs on a new background thread.
                    Thread(AiAnswerTask(c, question, mode, user, requestId)).start()
                }
            }
        }

        // The clip holds aiAnswerText unchanged, which is why the status says the raw LaTeX is
        // included.
        22 -> {
            val c: WatchActivity = activity
            (c.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                ClipData.newPlainText("AI 回答", c.aiAnswerText)
            )
            c.statusMessage = "已复制（含原始 LaTeX）"; c.refreshStatus()
        }

        // Clears the stored answer only when idle; the keys removed are exactly those branch 21
        // writes except aiMode, so the chosen mode survives.
        23 -> if (!activity.aiBusy) {
            activity.aiStreamText = ""
            activity.state.remove("aiAnswer")
            activity.state.remove("aiQuestion")
            activity.state.remove("aiElapsed")
            activity.state.remove("aiStatus")
            activity.state.remove("aiRequestId"); activity.saveDraftThenRun(WatchActionTask(activity, 8))
            activity.showAiPanel()
        } else Unit

        // Codes 24 and 25 both open the agenda page.
        24 -> activity.openPage("agenda")
        25 -> activity.openPage("agenda")
        26 -> activity.switchTab(1)
        27 -> activity.switchTab(3)
        28 -> activity.switchTab(2)
        else -> activity.switchTab(4)
    }

    /**
     * Each code stores value as plansPage first, so the view rendered next reads the new page;
     * only 1 and 7 pick a view other than home.
     */
    override fun invoke(value: Int) {
        when (action) {
            1 -> {
                activity.plansPage = value
                activity.showReader()
            }

            7 -> {
                activity.plansPage = value
                activity.showPlans()
            }

            else -> {
                activity.plansPage = value
                activity.showHome()
            }
        }
    }
}
