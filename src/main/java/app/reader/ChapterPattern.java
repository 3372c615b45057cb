/*
 * Holds one multiline regex that matches a whole line starting with a numbered chapter heading, in
 * either the CJK form or "Chapter" followed by Arabic or Roman digits.
 */
package app.reader;

import kotlin.text.Regex;

public abstract class ChapterPattern {
    public static final Regex CHAPTER_PATTERN = new Regex("(?m)^(?:\u7b2c\\s*[0-9\u96f6\u3007\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u4e24]+\\s*[\u7ae0\u56de\u8282\u5377]|[Cc]hapter[ \\t]+[0-9IVXivx]+)[^\\n]*$");
}
