/*
 * Converts Markdown text with embedded LaTeX into readable plain Unicode. toPlainText removes code
 * fences and rewrites each math delimiter form through RecordTransform callbacks. It then runs
 * convertMath over the whole text when any known command survives, and afterwards flattens
 * headings, bullets, emphasis, links and inline code. convertMath is a single left-to-right
 * scanner: it turns commands into symbols, fractions and roots into slash and radical forms, and ^
 * or _ scripts into super- and subscript characters. It recurses into braced arguments, which
 * readBraced and readToken extract as (text, next index) pairs. The three maps are built once in
 * the static initializer.
 */
package app.reader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class MathTextFormatter {
    /**
     * Maps a command name, without its backslash, to its replacement. Names such as sin or lim map
     * to themselves, so convertMath only drops the backslash; le/leq, ge/geq and rightarrow/to
     * share symbols.
     */
    public static final Map<String, String> GREEK_SYMBOLS;
    public static final Map<Character, Character> SUPERSCRIPT_MAP;
    public static final Map<Character, Character> SUBSCRIPT_MAP;

    static {
        GREEK_SYMBOLS = MapsKt.mapOf(
                new Pair("alpha", "α"),
                new Pair("beta", "β"),
                new Pair("gamma", "γ"),
                new Pair("delta", "δ"),
                new Pair("epsilon", "ε"),
                new Pair("theta", "θ"),
                new Pair("lambda", "λ"),
                new Pair("mu", "μ"),
                new Pair("pi", "π"),
                new Pair("rho", "ρ"),
                new Pair("sigma", "σ"),
                new Pair("tau", "τ"),
                new Pair("phi", "φ"),
                new Pair("omega", "ω"),
                new Pair("Gamma", "Γ"),
                new Pair("Delta", "Δ"),
                new Pair("Theta", "Θ"),
                new Pair("Lambda", "Λ"),
                new Pair("Pi", "Π"),
                new Pair("Sigma", "Σ"),
                new Pair("Phi", "Φ"),
                new Pair("Omega", "Ω"),
                new Pair("times", "×"),
                new Pair("cdot", "·"),
                new Pair("div", "÷"),
                new Pair("pm", "±"),
                new Pair("mp", "∓"),
                new Pair("le", "≤"),
                new Pair("leq", "≤"),
                new Pair("ge", "≥"),
                new Pair("geq", "≥"),
                new Pair("neq", "≠"),
                new Pair("approx", "≈"),
                new Pair("equiv", "≡"),
                new Pair("infty", "∞"),
                new Pair("partial", "∂"),
                new Pair("nabla", "∇"),
                new Pair("rightarrow", "→"),
                new Pair("to", "→"),
                new Pair("leftarrow", "←"),
                new Pair("Rightarrow", "⇒"),
                new Pair("Leftrightarrow", "⇔"),
                new Pair("sum", "∑"),
                new Pair("prod", "∏"),
                new Pair("int", "∫"),
                new Pair("in", "∈"),
                new Pair("notin", "∉"),
                new Pair("subset", "⊂"),
                new Pair("subseteq", "⊆"),
                new Pair("cup", "∪"),
                new Pair("cap", "∩"),
                new Pair("forall", "∀"),
                new Pair("exists", "∃"),
                new Pair("therefore", "∴"),
                new Pair("angle", "∠"),
                new Pair("perp", "⊥"),
                new Pair("parallel", "∥"),
                new Pair("degree", "°"),
                new Pair("cdots", "⋯"),
                new Pair("sin", "sin"),
                new Pair("cos", "cos"),
                new Pair("tan", "tan"),
                new Pair("log", "log"),
                new Pair("ln", "ln"),
                new Pair("lim", "lim")
        );
        // zip pairs the two strings character by character, so position k of the first string maps
        // to position k of the second. Only digits, + - = ( ) and the letters i and n have
        // superscripts.
        SUPERSCRIPT_MAP = MapsKt.toMap(StringsKt.zip(
                "0123456789+-=()in",
                "⁰¹²³⁴⁵⁶⁷⁸⁹⁺⁻⁼⁽⁾ⁱⁿ"));
        // Subscripts cover digits, signs and parentheses only, so any letter in a multi-character
        // subscript forces the fallback form in convertMath.
        SUBSCRIPT_MAP = MapsKt.toMap(StringsKt.zip(
                "0123456789+-=()",
                "₀₁₂₃₄₅₆₇₈₉₊₋₌₍₎"));
    }

    public static String toPlainText(String source) {
        Intrinsics.checkNotNullParameter(source, "source");
        // Removes each fence line, including any language tag, and then any stray triple backticks
        // left mid-line.
        Pattern fencePattern = Pattern.compile("(?m)^\\s*```[^\\n]*\\n?");
        Intrinsics.checkNotNullExpressionValue(fencePattern, "compile(...)");
        String text = fencePattern.matcher(source).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(text, "replaceAll(...)");
        text = StringsKt.replace(text, "```", "", false);
        // Display forms run before inline ones, and $$ runs before single $, so the single-dollar
        // lookarounds never split a double-dollar block.
        text = new Regex("\\\\\\[([\\s\\S]*?)\\\\\\]").replace(text, new RecordTransform(1));
        text = new Regex("\\$\\$([\\s\\S]*?)\\$\\$").replace(text, new RecordTransform(2));
        text = new Regex("\\\\\\(([\\s\\S]*?)\\\\\\)").replace(text, new RecordTransform(3));
        text = new Regex("(?<!\\$)\\$([^\\n$]+)\\$(?!\\$)").replace(text, new RecordTransform(4));
        // convertMath runs over the whole text only when a known command followed by a word
        // boundary remains. This leaves plain prose containing ^, _, braces or ~ untouched.
        Pattern commandPattern = Pattern.compile("\\\\(?:d?frac|tfrac|sqrt|sum|prod|int|alpha|beta|gamma|delta|epsilon|theta|lambda|mu|pi|rho|sigma|tau|phi|omega|Gamma|Delta|Theta|Sigma|Phi|Omega|times|cdot|cdots|leq?|geq?|neq|approx|infty|partial|rightarrow|to|leftarrow|Rightarrow|in|notin|subseteq|forall|exists|mathbb|vec|hat|bar|overline|sin|cos|tan|log|ln|lim)\\b");
        Intrinsics.checkNotNullExpressionValue(commandPattern, "compile(...)");
        if (commandPattern.matcher(text).find()) {
            text = convertMath(text);
        }
        // Up to three leading spaces and one to six # marks become a diamond marker.
        Pattern headingPattern = Pattern.compile("(?m)^\\s{0,3}#{1,6}\\s*");
        Intrinsics.checkNotNullExpressionValue(headingPattern, "compile(...)");
        Matcher headingMatcher = headingPattern.matcher(text);
        String converted = headingMatcher.replaceAll("◆ ");
        Intrinsics.checkNotNullExpressionValue(converted, "replaceAll(...)");
        // Whitespace after the marker is required, so "-5" or "*x*" at the start of a line is not
        // treated as a bullet.
        Pattern bulletPattern = Pattern.compile("(?m)^\\s*[-*+]\\s+");
        Intrinsics.checkNotNullExpressionValue(bulletPattern, "compile(...)");
        Matcher bulletMatcher = bulletPattern.matcher(converted);
        converted = bulletMatcher.replaceAll("• ");
        Intrinsics.checkNotNullExpressionValue(converted, "replaceAll(...)");
        // The emphasis, strikethrough, link and inline-code patterns each pass their match to
        // their own RecordTransform; a link is matched as [text](target).
        converted = new Regex("\\*\\*(.+?)\\*\\*|__(.+?)__").replace(converted, new RecordTransform(5));
        converted = new Regex("~~(.+?)~~").replace(converted, new RecordTransform(6));
        converted = new Regex("\\[([^]]+)]\\([^)]*\\)").replace(converted, new RecordTransform(7));
        converted = new Regex("`([^`]+)`").replace(converted, new RecordTransform(8));
        // Three or more newlines, including gaps left by the removals above, collapse to a single
        // blank line.
        Pattern blankPattern = Pattern.compile("\\n{3,}");
        Intrinsics.checkNotNullExpressionValue(blankPattern, "compile(...)");
        Matcher blankMatcher = blankPattern.matcher(converted);
        converted = blankMatcher.replaceAll("\n\n");
        Intrinsics.checkNotNullExpressionValue(converted, "replaceAll(...)");
        return StringsKt.trim(converted).toString();
    }

    // Returns the braced group's content and the index just past its closing brace.
    public static Pair readBraced(String source, int index) {
        // Leading whitespace is skipped. If no brace follows, readToken returns a single
        // character, or an empty string at the end of the input.
        int pos = index;
        while (pos < source.length() && app.util.math.AppUtilsKt.isWhitespaceChar(source.charAt(pos))) {
            pos++;
        }
        if (pos >= source.length() || source.charAt(pos) != '{') {
            return readToken(source, pos);
        }
        // Depth counting keeps nested groups whole: for "{a{b}}c" at index 0, the body is "a{b}"
        // and the next index is 6.
        int depth = 1;
        int end = pos + 1;
        while (end < source.length() && depth > 0) {
            if (source.charAt(end) == '{') {
                depth++;
            }
            if (source.charAt(end) == '}') {
                depth--;
            }
            end++;
        }
        // When the braces never balance, the body runs to the end of the string and the next index
        // equals its length.
        String body = source.substring(pos + 1, depth == 0 ? end - 1 : end);
        Intrinsics.checkNotNullExpressionValue(body, "substring(...)");
        return new Pair(body, end);
    }

    /**
     * Returns exactly one character, or hands a brace to readBraced, which then takes its brace
     * path, so the two methods never loop.
     */
    public static Pair readToken(String source, int index) {
        if (index >= source.length()) {
            return new Pair("", index);
        }
        if (source.charAt(index) == '{') {
            return readBraced(source, index);
        }
        String token = source.substring(index, index + 1);
        Intrinsics.checkNotNullExpressionValue(token, "substring(...)");
        return new Pair(token, index + 1);
    }

    /**
     * Scans once with i as the cursor. Each branch appends output and moves i past what it
     * consumed; command handlers set commandEnd past their arguments before i jumps there.
     */
    public static String convertMath(String source) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < source.length()) {
            char current = source.charAt(i);
            if (current == '\\' && i + 1 < source.length()) {
                char next = source.charAt(i + 1);
                // A double backslash is a line break.
                if (next == '\\') {
                    result.append('\n');
                    i += 2;
                } else if (Character.isLetter(next)) {
                    // The command name is the longest run of letters, so \alphax reads as the
                    // unknown command alphax and is kept literally.
                    int commandEnd = i + 1;
                    while (commandEnd < source.length() && Character.isLetter(source.charAt(commandEnd))) {
                        commandEnd++;
                    }
                    String command = source.substring(i + 1, commandEnd);
                    Intrinsics.checkNotNullExpressionValue(command, "substring(...)");
                    switch (command) {
                        case "frac", "dfrac", "tfrac" -> {
                            // Example: \frac{a+b}{2} yields (a+b)⁄2. Single-character parts are
                            // not wrapped, so \frac12 reads the tokens 1 and 2 and gives 1⁄2.
                            Pair numerator = readBraced(source, commandEnd),
                                    denominator = readBraced(source, ((Number) numerator.getSecond()).intValue());
                            String top = (String) numerator.getFirst();
                            String bottom = (String) denominator.getFirst();
                            commandEnd = ((Number) denominator.getSecond()).intValue();
                            String topText = convertMath(top);
                            String bottomText = convertMath(bottom);
                            if (topText.length() > 1) topText = "(" + topText + ")";
                            result.append(topText);
                            result.append('\u2044');
                            if (bottomText.length() > 1) bottomText = "(" + bottomText + ")";
                            result.append(bottomText);
                        }
                        case "sqrt" -> {
                            Pair root = readBraced(source, commandEnd);
                            String body1 = (String) root.getFirst();
                            commandEnd = ((Number) root.getSecond()).intValue();
                            result.append("√(").append(convertMath(body1)).append(')');
                        }
                        // These bodies are copied without conversion, so any commands nested
                        // inside them stay literal.
                        case "mathrm", "mathbf", "mathit", "text", "operatorname" -> {
                            Pair plain = readBraced(source, commandEnd);
                            String body2 = (String) plain.getFirst();
                            commandEnd = ((Number) plain.getSecond()).intValue();
                            result.append(body2);
                        }
                        case "mathbb" -> {
                            Pair blackboard = readBraced(source, commandEnd);
                            String body3 = (String) blackboard.getFirst();
                            commandEnd = ((Number) blackboard.getSecond()).intValue();
                            for (char ch : body3.toCharArray()) {
                                // Only R, N, Z, Q and C gain double-struck forms; other characters
                                // pass through unchanged. The map is rebuilt for each character.
                                result.append(MapsKt.mapOf(
                                        new Pair('R', '\u211d'),
                                        new Pair('N', '\u2115'),
                                        new Pair('Z', '\u2124'),
                                        new Pair('Q', '\u211a'),
                                        new Pair('C', '\u2102')
                                ).getOrDefault(ch, ch));
                            }
                        }
                        case "vec", "bar", "hat" -> {
                            Pair accent = readBraced(source, commandEnd);
                            String body4 = (String) accent.getFirst();
                            commandEnd = ((Number) accent.getSecond()).intValue();
                            // The combining mark follows the whole converted body, so on a
                            // multi-character body it attaches only to the last character.
                            String converted = convertMath(body4);
                            // combining accent after the converted body
                            result.append(converted).append(switch (command) {
                                case "bar" -> '\u0304';
                                case "hat" -> '\u0302';
                                default -> '\u20d7';
                            });
                        }
                        // These commands produce nothing. A delimiter after \left or \right is
                        // copied by the next iteration, so \left( gives (.
                        case "left", "right", "displaystyle", "textstyle", "limits" -> {
                        }
                        case "quad", "qquad" -> result.append(' ');
                        case "over" -> result.append('\u2044');
                        case "begin", "end" -> {
                            // Only the environment's name group is skipped; its content is
                            // converted like any other text.
                            commandEnd = ((Number) readBraced(source, commandEnd).getSecond()).intValue();
                        }
                        // Unknown commands are kept with their backslash.
                        default -> result.append(GREEK_SYMBOLS.get(command) != null ? GREEK_SYMBOLS.get(command) : "\\" + command);
                    }
                    i = commandEnd;
                } else {
                    // For escaped non-letters, an escaped space stays a space and \!, \, and \;
                    // vanish. Anything else, such as \{ or \%, is emitted without its backslash,
                    // unlike bare braces, which are dropped.
                    switch (next) {
                        case ' ' -> result.append(' ');
                        case '!', ',', ';' -> {}
                        default -> result.append(source.charAt(i + 1));
                    }
                    i += 2;
                }
            } else if (current == '\\') {
                // a lone trailing backslash ends the input
                break;
            } else if (current == '^' || current == '_') {
                // The script is one character or one braced group; the unbraced form is read
                // without skipping whitespace.
                Pair script = readToken(source, i + 1);
                String raw = (String) script.getFirst();
                i = ((Number) script.getSecond()).intValue();
                Map<Character, Character> mapping = current == '^' ? SUPERSCRIPT_MAP : SUBSCRIPT_MAP;
                List<Character> letters = new ArrayList<>(raw.length());
                boolean allMapped = true;
                for (int k = 0; k < raw.length(); k++) {
                    Character mapped = mapping.get(raw.charAt(k));
                    allMapped &= mapped != null;
                    letters.add(mapped != null ? mapped : raw.charAt(k));
                }
                String converted = kotlin.collections.CollectionsKt.joinToString(letters, "", "", "", -1, "...", null);
                // Examples: x^{10} gives x¹⁰, and x_{ij} has unmapped letters, so it gives x_(ij)
                // with the raw text. A single unmapped character such as x^a is emitted bare as
                // xa.
                if (raw.length() <= 1 || allMapped) {
                    result.append(converted);
                } else {
                    result.append(current).append('(').append(raw).append(')');
                }
            } else if (current != '}' && current != '{') {
                if (current == '~') {
                    result.append(' ');
                } else {
                    result.append(current);
                }
                i++;
            } else {
                i++;
            }
        }
        String converted = result.toString();
        Intrinsics.checkNotNullExpressionValue(converted, "toString(...)");
        // Removes whitespace left before punctuation by replacements or scripts, so "x ," becomes
        // "x,".
        Pattern pattern = Pattern.compile("\\s+([,.;:!?])");
        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
        Matcher matcher = pattern.matcher(converted);
        converted = matcher.replaceAll("$1");
        Intrinsics.checkNotNullExpressionValue(converted, "replaceAll(...)");
        return StringsKt.trim(converted).toString();
    }
}
