/*
 * Match-to-replacement function for Regex.replace. Each kind serves one pass that protects spans
 * of text during later processing and restores them afterwards. Kind 0 stores a math formula in
 * saved and emits a private-use placeholder holding its index. Kind 1 turns such an index into an
 * escaped span of the formula source. Kind 2 stores HTML-escaped inline code under another
 * placeholder pair. Any other kind returns the saved string at the parsed index as is. Indices
 * only mean something for the saved list that produced them.
 */
package app.reader;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class RegexReplacer implements Function1 {
    public final int kind;
    public final ArrayList saved;

    public RegexReplacer(ArrayList saved, int kind) {
        this.kind = kind;
        this.saved = saved;
    }

    @Override
    public final Object invoke(Object object) {
        int kind = this.kind;
        kotlin.text.MatchResult match = (kotlin.text.MatchResult) object;
        switch (kind) {
            case 0: {
                // Store the formula and leave a placeholder in the text
                String source;
                // Groups 1 to 4 are tried in order, and the first non-empty one is rewrapped.
                // Groups 1 and 3 become display \[...\] and groups 2 and 4 become inline \(...\).
                // If all are empty, the whole match is wrapped as display.
                if (((CharSequence) match.getGroupValues().get(1)).length() > 0) {
                    source = "\\[" + match.getGroupValues().get(1) + "\\]";
                } else if (((CharSequence) match.getGroupValues().get(2)).length() > 0) {
                    source = "\\(" + match.getGroupValues().get(2) + "\\)";
                } else if (((CharSequence) match.getGroupValues().get(3)).length() > 0) {
                    source = "\\[" + match.getGroupValues().get(3) + "\\]";
                } else if (((CharSequence) match.getGroupValues().get(4)).length() > 0) {
                    source = "\\(" + match.getGroupValues().get(4) + "\\)";
                } else {
                    String whole = match.getValue();
                    source = "\\[" + whole + "\\]";
                }
                ArrayList saved = this.saved;
                // The index is the list size before adding. With two entries already saved, the
                // next formula is stored at index 2 and becomes U+E000, "2", U+E001.
                int n = saved.size();
                saved.add(source);
                return "\ue000" + n + "\ue001";
            }
            case 1: {
                // Group 1 must be a decimal index within saved. Anything else throws, either from
                // parseInt or from get.
                int n = Integer.parseInt(match.getGroupValues().get(1));
                // & is escaped first so the ampersands added by the later replacements are not
                // escaped a second time.
                return "<span class=\"math-source\">" + StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace((String) this.saved.get(n), "&", "&amp;", false), "<", "&lt;", false), ">", "&gt;", false), "\"", "&quot;", false), "'", "&#39;", false) + "</span>";
            }
            case 2: {
                ArrayList saved = this.saved;
                int n = saved.size();
                saved.add("<code>" + StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(match.getGroupValues().get(1), "&", "&amp;", false), "<", "&lt;", false), ">", "&gt;", false), "\"", "&quot;", false), "'", "&#39;", false) + "</code>");
                return "\ue100" + n + "\ue101";
            }
            default: {
                int n = Integer.parseInt(match.getGroupValues().get(1));
                // The entry comes back exactly as stored. A kind-2 entry is already escaped HTML
                // wrapped in code tags.
                return (CharSequence) this.saved.get(n);
            }
        }
    }
}
