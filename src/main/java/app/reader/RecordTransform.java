/*
 * Transforms one value per call, with kind fixed at construction. Kind 0 turns a time record into
 * a label of name and whole minutes. Kinds 1 to 12 build replacement text from a Kotlin regex
 * MatchResult: math converted by MathTextFormatter, a captured group as it is, or a group wrapped
 * in an HTML tag. Kinds 13 to 17 delete keys from a JSONObject in place. Any other kind upgrades
 * the settings object inside the JSONObject.
 */
package app.reader;

import org.json.JSONObject;

import top.valdera.watch.ReaderActivity;
import top.valdera.watch.WatchActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;


public final class RecordTransform
implements Function1 {
    public final int kind;

    public RecordTransform(int n) {
        this.kind = n;
    }

    @Override
    public final Object invoke(Object object) {
        try {
            switch (this.kind) {
                case 0: {
                    JSONObject record = (JSONObject)object;
                    // A record without a name gets the default label, and a missing seconds value
                    // reads as 0.
                    String string = record.optString("name", "其他");
                    long l = record.optLong("seconds");
                    if (l < 0L) {
                        l = 0L;
                    }
                    // Minutes are truncated: 125 seconds gives 2, and a negative value clamped to
                    // 0 gives 0. The name and minutes are joined by a full-width comma.
                    return string + "，" + (l / 60L) + " 分钟";
                }
                case 1: {
                    kotlin.text.MatchResult match = (kotlin.text.MatchResult)object;
                    Intrinsics.checkNotNullParameter(match, "it");

                    // Kinds 1 and 2 put the converted math on a line of its own by surrounding it
                    // with line breaks. Kinds 3 and 4 below return it inline.
                    return "\n" + MathTextFormatter.convertMath(match.getGroupValues().get(1)) + "\n";
                }
                case 2: {
                    kotlin.text.MatchResult match = (kotlin.text.MatchResult)object;
                    Intrinsics.checkNotNullParameter(match, "it");

                    return "\n" + MathTextFormatter.convertMath(match.getGroupValues().get(1)) + "\n";
                }
                case 3: {
                    kotlin.text.MatchResult match = (kotlin.text.MatchResult)object;
                    Intrinsics.checkNotNullParameter(match, "it");

                    return MathTextFormatter.convertMath(match.getGroupValues().get(1));
                }
                case 4: {
                    kotlin.text.MatchResult match = (kotlin.text.MatchResult)object;
                    Intrinsics.checkNotNullParameter(match, "it");

                    return MathTextFormatter.convertMath(match.getGroupValues().get(1));
                }
                case 5: {
                    kotlin.text.MatchResult match = (kotlin.text.MatchResult)object;
                    Intrinsics.checkNotNullParameter(match, "it");
                    CharSequence group = (CharSequence)match.getGroupValues().get(1);

                    // Kotlin reports a group that took no part in the match as an empty string. An
                    // empty group 1 therefore means the alternative captured in group 2 matched.
                    return (group.length() == 0 ? match.getGroupValues().get(2) : group);
                }
                case 6: {
                    kotlin.text.MatchResult match = (kotlin.text.MatchResult)object;
                    Intrinsics.checkNotNullParameter(match, "it");

                    // Kinds 6 to 9 keep only group 1, dropping the rest of the matched text.
                    return (CharSequence)match.getGroupValues().get(1);
                }
                case 7: {
                    kotlin.text.MatchResult match = (kotlin.text.MatchResult)object;
                    Intrinsics.checkNotNullParameter(match, "it");

                    return (CharSequence)match.getGroupValues().get(1);
                }
                case 8: {
                    kotlin.text.MatchResult match = (kotlin.text.MatchResult)object;
                    Intrinsics.checkNotNullParameter(match, "it");

                    return (CharSequence)match.getGroupValues().get(1);
                }
                case 9: {
                    kotlin.text.MatchResult match = (kotlin.text.MatchResult)object;
                    Intrinsics.checkNotNullParameter(match, "it");

                    return (CharSequence)match.getGroupValues().get(1);
                }
                case 10: {
                    kotlin.text.MatchResult match = (kotlin.text.MatchResult)object;
                    Intrinsics.checkNotNullParameter(match, "it");
                    CharSequence group = (CharSequence)match.getGroupValues().get(1);

                    if (group.length() == 0) {
                        group = match.getGroupValues().get(2);
                    }
                    // Like kind 5, falls back to group 2 when group 1 is empty, then wraps the
                    // text in strong tags; kind 12 does the same with em.
                    return "<strong>" + group + "</strong>";
                }
                case 11: {
                    kotlin.text.MatchResult match = (kotlin.text.MatchResult)object;
                    Intrinsics.checkNotNullParameter(match, "it");

                    return "<del>" + match.getGroupValues().get(1) + "</del>";
                }
                case 12: {
                    kotlin.text.MatchResult match = (kotlin.text.MatchResult)object;
                    Intrinsics.checkNotNullParameter(match, "it");
                    CharSequence group = (CharSequence)match.getGroupValues().get(1);

                    if (group.length() == 0) {
                        group = match.getGroupValues().get(2);
                    }
                    return "<em>" + group + "</em>";
                }
                case 13: {
                    // Kinds 13 to 17 change the passed object itself and return Unit. Removing a
                    // key that is absent does nothing.
                    int n = ReaderActivity.DEFAULT_FLAG;
                    Intrinsics.checkNotNullParameter(object, "it");
                    ((JSONObject)object).remove("local");
                    ((JSONObject)object).remove("bookmark:local");
                    return Unit.INSTANCE;
                }
                case 14: {
                    int n = WatchActivity.DEFAULT_INDEX;
                    Intrinsics.checkNotNullParameter(object, "it");
                    ((JSONObject)object).remove("aiAnswer");
                    ((JSONObject)object).remove("aiQuestion");
                    ((JSONObject)object).remove("aiElapsed");
                    ((JSONObject)object).remove("aiStatus");
                    ((JSONObject)object).remove("aiRequestId");
                    return Unit.INSTANCE;
                }
                case 15: {
                    int n = WatchActivity.DEFAULT_INDEX;
                    Intrinsics.checkNotNullParameter(object, "it");
                    ((JSONObject)object).remove("mfa");
                    return Unit.INSTANCE;
                }
                case 16: {
                    int n = WatchActivity.DEFAULT_INDEX;
                    Intrinsics.checkNotNullParameter(object, "it");
                    ((JSONObject)object).remove("stopwatch");
                    return Unit.INSTANCE;
                }
                case 17: {
                    Intrinsics.checkNotNullParameter(object, "data");
                    ((JSONObject)object).remove("pair");
                    return Unit.INSTANCE;
                }
                default: 
            }
            Intrinsics.checkNotNullParameter(object, "it");
            JSONObject jSONObject = ((JSONObject)object).optJSONObject("settings");
            if (jSONObject == null) {
                jSONObject = new JSONObject();
            }
            // Round-tripping through a string gives a copy, so the old settings object is never
            // edited; the copy is stored back afterwards.
            jSONObject = new JSONObject(jSONObject.toString());
            // Older settings get the notification defaults of policy version 2
            if (jSONObject.optInt("notificationPolicyVersion") < 2) {
                // A missing version reads as 0, so older settings get these three flags forced to
                // true even if they were false before.
                jSONObject.put("classes", true);
                jSONObject.put("classEnd", true);
                jSONObject.put("reminderGuard", true);
                jSONObject.put("notificationPolicyVersion", 2);
            }
            ((JSONObject)object).put("settings", jSONObject);
            return Unit.INSTANCE;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable leaves unchanged; the return type
        // lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
