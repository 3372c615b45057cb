/*
 * Builds a streamed chat reply from server-sent-events lines fed in one at a time. parseLine reads
 * the JSON after "data:", adds any delta content to a shared buffer and returns that content. It
 * marks the stream finished on a "[DONE]" payload or a non-blank finish_reason. result is read
 * after the stream ends. It returns the full text only when finished is set and the buffer holds
 * non-whitespace, and throws otherwise. parseLine also throws on an error payload or when the
 * reply would pass 12000 characters.
 */
package app.reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ChatStreamParser {
    public boolean finished;
    public final StringBuilder buffer = new StringBuilder();

    // Parses one server-sent-events line and returns the new text, if any
    public final String parseLine(String line) throws JSONException {
        // A line without the "data:" prefix, such as a blank separator or an event: or id: line,
        // returns null and changes nothing.
        if (StringsKt.startsWith(line, "data:", false)) {
            String payload = line.substring(5);
            String string2 = StringsKt.trim(payload).toString();
            if (Intrinsics.areEqual(string2, "[DONE]")) {
                this.finished = true;
                return null;
            }
            if (!StringsKt.isBlank(string2)) {
                JSONObject object = new JSONObject(string2);
                if (object.has("error")) {
                    throw new IllegalStateException("AI \u56de\u590d\u4e2d\u65ad");
                }
                JSONArray jSONArray = object.optJSONArray("choices");
                if (jSONArray != null) {
                    // Only the first choice is read, and any later entries in choices are ignored.
                    JSONObject jSONObject = jSONArray.optJSONObject(0);
                    if (jSONObject != null) {
                        // A JSON null finish_reason is skipped, so only a real non-blank value
                        // ends the stream. Content in the same chunk is still appended below.
                        if (!jSONObject.isNull("finish_reason")) {
                            String reason = jSONObject.optString("finish_reason");
                            if (!StringsKt.isBlank(reason)) {
                                this.finished = true;
                            }
                        }
                        JSONObject jSONObject2 = jSONObject.optJSONObject("delta");
                        String content = "";
                        if (jSONObject2 != null) {
                            String value = jSONObject2.optString("content", "");
                            if (value != null) {
                                content = value;
                            }
                        }
                        StringBuilder buffer = this.buffer;
                        int length = buffer.length();
                        // The limit is checked before appending, so the buffer never holds more
                        // than 12000 characters. For example, 11990 buffered plus a 20-character
                        // delta throws and leaves the buffer at 11990.
                        if (content.length() + length > 12000) {
                            throw new IllegalStateException("\u56de\u590d\u8d85\u8fc7\u624b\u8868\u663e\u793a\u4e0a\u9650");
                        }
                        buffer.append(content);
                        // A chunk with no content returns null rather than an empty string, so
                        // callers only receive real text.
                        if (content.length() != 0) {
                            return content;
                        }
                    }
                }
            }
        }
        return null;
    }

    public final String result() {
        if (this.finished) {
            StringBuilder buffer = this.buffer;
            if (!StringsKt.isBlank(buffer)) {
                return buffer.toString();
            }
        }
        throw new IllegalStateException("\u56de\u590d\u672a\u5b8c\u6574\u6536\u5230\uff0c\u8bf7\u91cd\u8bd5");
    }
}
