/*
 * Bundles several small callbacks into one class and picks the behaviour from variant, with first
 * and second holding the captured values that each branch casts to the type it needs. The
 * one-argument invoke edits a JSONObject in place: variant 2 tags reader data with the device and
 * local text, variant 4 saves a partial AI answer, and any other variant marks queued operations
 * with a conflict. The no-argument invoke runs UI actions for variants 0, 1, 3 and 5 and otherwise
 * runs a regex search. JSON checked exceptions leave through rethrow without being declared.
 */
package app.reader;

import android.app.AlertDialog;
import android.text.Editable;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import top.valdera.watch.MainActivity;
import top.valdera.watch.ReaderActivity;
import top.valdera.watch.WatchActivity;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;


public final class ActionHandler implements Function0, Function1 {
    public final int variant;
    public final Object first;
    public final Object second;

    /**
     * The caller must pass first and second with the types the chosen variant casts them to; a
     * mismatch only shows up as a ClassCastException when invoke runs.
     */
    public ActionHandler(Object first, Object second, int variant) {
        this.variant = variant;
        this.first = first;
        this.second = second;
    }

    /**
     * Fixes variant 3, the keyword search in the current chapter.
     */
    public ActionHandler(EditText second, ReaderActivity first) {
        this.variant = 3;
        this.second = second;
        this.first = first;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            Unit unit = Unit.INSTANCE;
            JSONObject json = (JSONObject) obj;
            // Any variant other than 2 or 4 falls to the default branch, which reads first as an
            // operation id and second as conflict text.
            switch (variant) {
                case 2: {
                    int ignored = ReaderActivity.DEFAULT_FLAG;
                    Intrinsics.checkNotNullParameter(json, "it");
                    json.put("device", ((ReaderActivity) first).deviceId).put("localText", (String) second);
                    // The "segments" entry is dropped after the device and text are written.
                    json.remove("segments");
                    return unit;
                }
                case 4: {
                    int ignored = WatchActivity.DEFAULT_INDEX;
                    Intrinsics.checkNotNullParameter(json, "it");
                    // Variant 4 stops with an exception when the stored aiRequestId no longer
                    // equals first, so text streamed for an older request never overwrites a newer
                    // one.
                    if (!Intrinsics.areEqual(json.optString("aiRequestId"), (String) first)) {
                        throw new IllegalStateException("AI 请求已被新问题替换");
                    }
                    // The status stays "generating" here; AiCompleteTask later writes the final
                    // answer with status "complete".
                    json.put("aiAnswer", ((StringBuilder) second).toString()).put("aiStatus", "generating");
                    return unit;
                }
                default: {
                    Intrinsics.checkNotNullParameter(json, "data");
                    // With no queue the new empty array makes the loop do nothing, and it is not
                    // stored back.
                    JSONArray queue = json.optJSONArray("queue");
                    if (queue == null) {
                        queue = new JSONArray();
                    }
                    int length = queue.length();
                    for (int index = 0; index < length; index++) {
                        JSONObject operation = queue.getJSONObject(index);
                        // Every entry with a matching operationId gets the conflict, so duplicates
                        // are all marked.
                        if (Intrinsics.areEqual(operation.optString("operationId"), (String) first)) {
                            operation.put("conflict", (String) second);
                        }
                    }
                    return unit;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (variant) {
            case 0: {
                TextView status = ((MainActivity) first).statusView;
                // An unset statusView ends in Kotlin's uninitialized-property exception rather
                // than a plain NullPointerException.
                if (status == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("status");
                    throw null;
                }
                EditText editText = (EditText) second;
                Editable text = editText.getText();
                // Text that is only whitespace counts as empty; otherwise the reported length
                // includes spaces, so " ab" reports 3.
                status.setText(text != null && !StringsKt.isBlank(text) ? "输入成功，长度 " + editText.getText().length() : "请先输入测试文字");
                return unit;
            }
            case 1: {
                int ignored = ReaderActivity.DEFAULT_FLAG;
                ReaderActivity readerActivity = (ReaderActivity) first;
                readerActivity.hideOverlay();
                kotlin.Triple offsets = (kotlin.Triple) second;
                // The three numbers in the Triple become the first three arguments of startLoad,
                // after the overlay is hidden.
                ReaderActivity.startLoad(readerActivity, ((Number) offsets.getFirst()).intValue(), ((Number) offsets.getSecond()).intValue(), ((Number) offsets.getThird()).intValue(), 24);
                return unit;
            }
            case 3: {
                int ignored = ReaderActivity.DEFAULT_FLAG;
                // The keyword is trimmed first, so input of only spaces gets the toast and no
                // search starts.
                String keyword = StringsKt.trim(((EditText) second).getText().toString()).toString();
                ReaderActivity readerActivity = (ReaderActivity) first;
                if (keyword.length() == 0) {
                    readerActivity.showToast("请输入关键词");
                } else {
                    int chapter = readerActivity.currentChapter.optInt("chapter");
                    String content;
                    if (Intrinsics.areEqual(readerActivity.bookId, "local")) {
                        // Local books take the chapter text from chapterList at the chapter index;
                        // an index out of range or a null text gives an empty string.
                        Pair entry = (Pair) kotlin.collections.CollectionsKt.getOrNull(readerActivity.chapterList, chapter);
                        if (entry != null) {
                            content = (String) entry.getSecond();
                            if (content == null) {
                                content = "";
                            }
                        } else {
                            content = "";
                        }
                    } else {
                        content = readerActivity.currentChapter.optString("content");
                    }
                    // Offset stays 0 for local books and comes from currentChapter otherwise;
                    // ReaderTask receives it with the chapter number.
                    int offset = 0;
                    if (!Intrinsics.areEqual(readerActivity.bookId, "local")) {
                        offset = readerActivity.currentChapter.optInt("offset");
                    }
                    LinearLayout overlay = readerActivity.createOverlay("搜索结果", "最多显示 20 项；点击回到正文。");
                    // The search runs on the activity's executor, and ReaderTask gets the overlay
                    // created just before to fill with results.
                    readerActivity.executor.execute(new ReaderTask(content, keyword, readerActivity, overlay, offset, chapter));
                }
                return unit;
            }
            case 5: {
                int ignored = WatchActivity.DEFAULT_INDEX;
                WatchActivity watchActivity = (WatchActivity) first;
                EditText source = (EditText) second;
                EditText editor = new EditText(watchActivity);
                editor.setText(watchActivity.aiDraft);
                // Input type and filters are copied from the source field, so the dialog editor
                // has the same limits; it starts from aiDraft.
                editor.setInputType(source.getInputType());
                editor.setGravity(Gravity.TOP);
                editor.setMinLines(6);
                editor.setFilters(source.getFilters());
                new AlertDialog.Builder(watchActivity).setTitle("输入内容 最多 2000 字").setView(editor).setNegativeButton("取消", null).setPositiveButton("完成", new ChoiceClickListener(source, editor, 1)).show();
                return unit;
            }
            default: {
                // Returns the first match of the Regex in the string, searching from index 0, or
                // null when there is none.
                return ((kotlin.text.Regex) first).find((String) second, 0);
            }
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable propagates unchanged.
        throw (T) thrown;
    }
}
