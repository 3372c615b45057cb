package app.reader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import f.a_2;
import g.t_2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

/**
 * Turns Markdown and LaTeX-style text into plain Unicode text for display.
 */
public abstract class MathTextFormatter {
    public static final Map<String, String> GREEK_SYMBOLS;
    public static final Map<Character, Character> SUPERSCRIPT_MAP;
    public static final Map<Character, Character> SUBSCRIPT_MAP;

    static {
        // Besides letters, this holds operators and arrows. Function names such as sin map to
        // themselves, so they lose their backslash instead of being kept as unknown commands.
        GREEK_SYMBOLS = t_2.W(
                new a_2("alpha", "α"),
                new a_2("beta", "β"),
                new a_2("gamma", "γ"),
                new a_2("delta", "δ"),
                new a_2("epsilon", "ε"),
                new a_2("theta", "θ"),
                new a_2("lambda", "λ"),
                new a_2("mu", "μ"),
                new a_2("pi", "π"),
                new a_2("rho", "ρ"),
                new a_2("sigma", "σ"),
                new a_2("tau", "τ"),
                new a_2("phi", "φ"),
                new a_2("omega", "ω"),
                new a_2("Gamma", "Γ"),
                new a_2("Delta", "Δ"),
                new a_2("Theta", "Θ"),
                new a_2("Lambda", "Λ"),
                new a_2("Pi", "Π"),
                new a_2("Sigma", "Σ"),
                new a_2("Phi", "Φ"),
                new a_2("Omega", "Ω"),
                new a_2("times", "×"),
                new a_2("cdot", "·"),
                new a_2("div", "÷"),
                new a_2("pm", "±"),
                new a_2("mp", "∓"),
                new a_2("le", "≤"),
                new a_2("leq", "≤"),
                new a_2("ge", "≥"),
                new a_2("geq", "≥"),
                new a_2("neq", "≠"),
                new a_2("approx", "≈"),
                new a_2("equiv", "≡"),
                new a_2("infty", "∞"),
                new a_2("partial", "∂"),
                new a_2("nabla", "∇"),
                new a_2("rightarrow", "→"),
                new a_2("to", "→"),
                new a_2("leftarrow", "←"),
                new a_2("Rightarrow", "⇒"),
                new a_2("Leftrightarrow", "⇔"),
                new a_2("sum", "∑"),
                new a_2("prod", "∏"),
                new a_2("int", "∫"),
                new a_2("in", "∈"),
                new a_2("notin", "∉"),
                new a_2("subset", "⊂"),
                new a_2("subseteq", "⊆"),
                new a_2("cup", "∪"),
                new a_2("cap", "∩"),
                new a_2("forall", "∀"),
                new a_2("exists", "∃"),
                new a_2("therefore", "∴"),
                new a_2("angle", "∠"),
                new a_2("perp", "⊥"),
                new a_2("parallel", "∥"),
                new a_2("degree", "°"),
                new a_2("cdots", "⋯"),
                new a_2("sin", "sin"),
                new a_2("cos", "cos"),
                new a_2("tan", "tan"),
                new a_2("log", "log"),
                new a_2("ln", "ln"),
                new a_2("lim", "lim")
        );
        // Both strings have 17 characters, paired by position. Only superscripts cover 'i' and
        // 'n'.
        SUPERSCRIPT_MAP = t_2.X(t.f_2.g0(
                "0123456789+-=()in",
                "⁰¹²³⁴⁵⁶⁷⁸⁹⁺⁻⁼⁽⁾ⁱⁿ"));
        SUBSCRIPT_MAP = t_2.X(t.f_2.g0(
                "0123456789+-=()",
                "₀₁₂₃₄₅₆₇₈₉₊₋₌₍₎"));
    }

    public static String toPlainText(String source) {
        Intrinsics.checkNotNullParameter(source, "source");
        // Whole fence lines go first, with their newline. Any ``` left inside a line is stripped
        // next.
        Pattern fencePattern = Pattern.compile("(?m)^\\s*```[^\\n]*\\n?");
        Intrinsics.checkNotNullExpressionValue(fencePattern, "compile(...)");
        String text = fencePattern.matcher(source).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(text, "replaceAll(...)");
        text = t.n.W(text, "```", "");
        // Display forms \[...\] and $$...$$ are handled before single $. The lookarounds on the
        // inline pattern also stop it from matching inside $$. Inline spans cannot cross a
        // newline.
        text = new Regex("\\\\\\[([\\s\\S]*?)\\\\\\]").replace(text, new RecordTransform(1));
        text = new Regex("\\$\\$([\\s\\S]*?)\\$\\$").replace(text, new RecordTransform(2));
        text = new Regex("\\\\\\(([\\s\\S]*?)\\\\\\)").replace(text, new RecordTransform(3));
        text = new Regex("(?<!\\$)\\$([^\\n$]+)\\$(?!\\$)").replace(text, new RecordTransform(4));
        // The \b stops prefixes from matching longer words: \left does not match via le.
        Pattern commandPattern = Pattern.compile("\\\\(?:d?frac|tfrac|sqrt|sum|prod|int|alpha|beta|gamma|delta|epsilon|theta|lambda|mu|pi|rho|sigma|tau|phi|omega|Gamma|Delta|Theta|Sigma|Phi|Omega|times|cdot|cdots|leq?|geq?|neq|approx|infty|partial|rightarrow|to|leftarrow|Rightarrow|in|notin|subseteq|forall|exists|mathbb|vec|hat|bar|overline|sin|cos|tan|log|ln|lim)\\b");
        Intrinsics.checkNotNullExpressionValue(commandPattern, "compile(...)");
        // When a known command appears, the whole text goes through convertMath, prose included.
        // Outside math too, ^ and _ become scripts, braces are dropped, and ~ becomes a space.
        if (commandPattern.matcher(text).find()) {
            text = convertMath(text);
        }
        // Headings may have up to 3 leading spaces and 1 to 6 '#'. This runs before the bullet
        // pass.
        Pattern headingPattern = Pattern.compile("(?m)^\\s{0,3}#{1,6}\\s*");
        Intrinsics.checkNotNullExpressionValue(headingPattern, "compile(...)");
        Matcher headingMatcher = headingPattern.matcher(text);
        String converted = headingMatcher.replaceAll("◆ ");
        Intrinsics.checkNotNullExpressionValue(converted, "replaceAll(...)");
        Pattern bulletPattern = Pattern.compile("(?m)^\\s*[-*+]\\s+");
        Intrinsics.checkNotNullExpressionValue(bulletPattern, "compile(...)");
        Matcher bulletMatcher = bulletPattern.matcher(converted);
        converted = bulletMatcher.replaceAll("• ");
        Intrinsics.checkNotNullExpressionValue(converted, "replaceAll(...)");
        converted = new Regex("\\*\\*(.+?)\\*\\*|__(.+?)__").replace(converted, new RecordTransform(5));
        converted = new Regex("~~(.+?)~~").replace(converted, new RecordTransform(6));
        // Group 1 captures the link text. The URL in parentheses is matched separately.
        converted = new Regex("\\[([^]]+)]\\([^)]*\\)").replace(converted, new RecordTransform(7));
        converted = new Regex("`([^`]+)`").replace(converted, new RecordTransform(8));
        // Collapses three or more newlines into a single blank line.
        Pattern blankPattern = Pattern.compile("\\n{3,}");
        Intrinsics.checkNotNullExpressionValue(blankPattern, "compile(...)");
        Matcher blankMatcher = blankPattern.matcher(converted);
        converted = blankMatcher.replaceAll("\n\n");
        Intrinsics.checkNotNullExpressionValue(converted, "replaceAll(...)");
        return t.f_2.e0(converted).toString();
    }

    // Returns the braced group's content and the index just past its closing brace.
    public static a_2 readBraced(String source, int index) {
        // Without a '{', this falls back to one character via readToken. readToken only calls back
        // here on '{', so the two never loop.
        int pos = index;
        while (pos < source.length() && app.util.math.AppUtilsKt.isWhitespaceChar(source.charAt(pos))) {
            pos++;
        }
        if (pos >= source.length() || source.charAt(pos) != '{') {
            return readToken(source, pos);
        }
        // Nested braces are counted. For "\frac{a}{b}" read from index 5, this returns "a" and 8.
        // Unbalanced input takes the rest of the string and returns source.length().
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
        String body = source.substring(pos + 1, depth == 0 ? end - 1 : end);
        Intrinsics.checkNotNullExpressionValue(body, "substring(...)");
        return new a_2(body, end);
    }

    public static a_2 readToken(String source, int index) {
        // At end of input this returns an empty token and leaves the index unchanged.
        if (index >= source.length()) {
            return new a_2("", index);
        }
        if (source.charAt(index) == '{') {
            return readBraced(source, index);
        }
        String token = source.substring(index, index + 1);
        Intrinsics.checkNotNullExpressionValue(token, "substring(...)");
        return new a_2(token, index + 1);
    }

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
                    int commandEnd = i + 1;
                    while (commandEnd < source.length() && Character.isLetter(source.charAt(commandEnd))) {
                        commandEnd++;
                    }
                    String command = source.substring(i + 1, commandEnd);
                    Intrinsics.checkNotNullExpressionValue(command, "substring(...)");
                    switch (command) {
                        // Operands longer than one character get parentheses: \frac{a+b}{2} gives
                        // (a+b)⁄2 with a fraction slash.
                        case "frac", "dfrac", "tfrac" -> {
                            a_2 numerator = readBraced(source, commandEnd),
                                    numeratorPart = (a_2) numerator,
                                    denominator = readBraced(source, ((Number) numeratorPart.c).intValue()),
                                    denominatorPart = (a_2) denominator;
                            String top = (String) numeratorPart.b;
                            String bottom = (String) denominatorPart.b;
                            commandEnd = ((Number) denominatorPart.c).intValue();
                            String topText = convertMath(top);
                            String bottomText = convertMath(bottom);
                            if (topText.length() > 1) topText = "(" + topText + ")";
                            result.append(topText);
                            result.append('\u2044');
                            if (bottomText.length() > 1) bottomText = "(" + bottomText + ")";
                            result.append(bottomText);
                        }
                        case "sqrt" -> {
                            a_2 root = readBraced(source, commandEnd),
                                    rootPart = (a_2) root;
                            String body1 = (String) rootPart.b;
                            commandEnd = ((Number) rootPart.c).intValue();
                            result.append("√(").append(convertMath(body1)).append(')');
                        }
                        // These bodies are copied as they are, without further conversion.
                        case "mathrm", "mathbf", "mathit", "text", "operatorname" -> {
                            a_2 plain = readBraced(source, commandEnd),
                                    plainPart = (a_2) plain;
                            String body2 = (String) plainPart.b;
                            commandEnd = ((Number) plainPart.c).intValue();
                            result.append(body2);
                        }
                        case "mathbb" -> {
                            a_2 blackboard = readBraced(source, commandEnd),
                                    blackboardPart = (a_2) blackboard;
                            String body3 = (String) blackboardPart.b;
                            commandEnd = ((Number) blackboardPart.c).intValue();
                            for (char ch : body3.toCharArray()) {
                                // Only R, N, Z, Q and C have double-struck forms. Other characters
                                // pass through.
                                result.append(t_2.W(
                                        new a_2('R', '\u211d'),
                                        new a_2('N', '\u2115'),
                                        new a_2('Z', '\u2124'),
                                        new a_2('Q', '\u211a'),
                                        new a_2('C', '\u2102')
                                ).getOrDefault(ch, ch));
                            }
                        }
                        case "vec", "bar", "hat" -> {
                            a_2 accent = readBraced(source, commandEnd),
                                    accentPart = (a_2) accent;
                            String body4 = (String) accentPart.b;
                            commandEnd = ((Number) accentPart.c).intValue();
                            String converted = convertMath(body4);
                            // combining accent after the converted body
                            result.append(converted).append(switch (command) {
                                case "bar" -> '\u0304';
                                case "hat" -> '\u0302';
                                default -> '\u20d7';
                            });
                        }
                        // These commands produce no output, and their arguments are left to the
                        // main loop.
                        case "left", "right", "displaystyle", "textstyle", "limits" -> {
                        }
                        case "quad", "qquad" -> result.append(' ');
                        case "over" -> result.append('\u2044');
                        // Skips the environment name argument. The environment body is still
                        // converted.
                        case "begin", "end" -> {
                            commandEnd = ((Number) readBraced(source, commandEnd).c).intValue();
                        }
                        // Unknown commands are kept with their backslash.
                        default -> result.append(GREEK_SYMBOLS.get(command) != null ? GREEK_SYMBOLS.get(command) : "\\" + command);
                    }
                    i = commandEnd;
                } else {
                    switch (next) {
                        case ' ' -> result.append(' ');
                        // Thin-space escapes are dropped. Any other escaped character is emitted
                        // literally, so \{ gives {.
                        case '!', ',', ';' -> {}
                        default -> result.append(source.charAt(i + 1));
                    }
                    i += 2;
                }
            } else if (current == '\\') {
                // a lone trailing backslash ends the input
                break;
            } else if (current == '^' || current == '_') {
                // The script is a single character or a braced group.
                a_2 script = readToken(source, i + 1);
                String raw = (String) script.b;
                i = ((Number) script.c).intValue();
                Map<Character, Character> mapping = current == '^' ? SUPERSCRIPT_MAP : SUBSCRIPT_MAP;
                List<Character> letters = new ArrayList<>(raw.length());
                boolean allMapped = true;
                for (int k = 0; k < raw.length(); k++) {
                    Character mapped = mapping.get(raw.charAt(k));
                    allMapped &= mapped != null;
                    letters.add(mapped != null ? mapped : raw.charAt(k));
                }
                String converted = kotlin.collections.CollectionsKt.joinToString(letters, "", "", "", -1, "...", null);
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
        // Removes whitespace before punctuation: "x ," becomes "x,".
        Pattern pattern = Pattern.compile("\\s+([,.;:!?])");
        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
        Matcher matcher = pattern.matcher(converted);
        converted = matcher.replaceAll("$1");
        Intrinsics.checkNotNullExpressionValue(converted, "replaceAll(...)");
        return t.f_2.e0(converted).toString();
    }
}
