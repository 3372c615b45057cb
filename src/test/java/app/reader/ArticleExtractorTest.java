/*
 * Tests ArticleExtractor.extract on plain HTML pages and on RSS search feeds, checking the title,
 * the split into pages and the truncated flag of the PageResult it returns. Each expected page is
 * built with page(), which mirrors the wrapper the extractor writes around its sections. Test
 * inputs come from paragraphs() and nested(), which generate numbered blocks or deep nesting so
 * that the section, text and depth limits can be reached.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** ArticleExtractor.extract: the browser's page and search-feed extraction (plain JVM, no Android). */
public class ArticleExtractorTest {
    /**
     * Expected page prefix, compared character for character: any change to the style sheet or
     * heading the extractor emits must be copied here, or every page() assertion fails.
     */
    private static final String PAGE_START = "<html><head><style>body{color:#eeeeee;background-color:#000000;"
            + "font-size:18px;}p{margin-bottom:12px;}a{color:#7cbbff;}h1{font-size:23px;}h2{font-size:21px;}"
            + "h3{font-size:19px;}</style></head><body><h2>";

    /**
     * Wraps already escaped sections under the given title in an h2; the caller passes the title
     * exactly as it should appear in the markup, escaped where needed.
     */
    private static String page(String title, String sections) {
        return PAGE_START + title + "</h2>" + sections + "</body></html>";
    }

    /**
     * Numbers start at 1 and are appended straight after the text, so paragraphs(3, "b") gives b1,
     * b2 and b3; no head is written, so the extractor falls back to its default title.
     */
    private static String paragraphs(int count, String text) {
        StringBuilder sb = new StringBuilder("<html><body>");
        for (int i = 1; i <= count; i++) {
            sb.append("<p>").append(text).append(i).append("</p>");
        }
        return sb.append("</body></html>").toString();
    }

    @Test
    public void extractsHtmlPage() {
        PageResult result = ArticleExtractor.extract("<html><head><title>  Watch \n news </title></head><body>"
                + "<h1>Headline</h1><p>First <b>bold</b> paragraph.</p><p>Read <a href=\"https://example.com/more\">more</a></p>"
                + "</body></html>", "https://example.com/");

        // The head title has its surrounding whitespace trimmed and its inner run of spaces and
        // newline collapsed to one space.
        assertEquals("Watch news", result.title);
        assertEquals(1, result.pages.size());
        assertEquals(page("Watch news", "<h1>Headline</h1><p>First <b>bold</b> paragraph.</p>"
                + "<p>Read <a href=\"https://example.com/more\">more</a></p>"), result.pages.get(0));
        assertFalse(result.truncated);

        // A link around a heading, as in article listings, is one section: its text shows once.
        String listing = (String) ArticleExtractor.extract("<a href=\"https://example.com/1\"><h2>One</h2></a>", "").pages.get(0);
        // Equal first and last positions mean the heading text was written at most once, not once
        // for the anchor and again for the heading.
        assertEquals(listing.indexOf("One"), listing.lastIndexOf("One"));
        assertTrue(listing.contains("<a href=\"https://example.com/1\">"));
    }

    @Test
    public void extractsBingRssFeed() {
        String feed = "<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\"><channel><title>Bing: jsoup</title>"
                + "<link>https://www.bing.com/search?q=jsoup</link>"
                + "<item><title>jsoup: Java HTML parser</title><link>https://jsoup.org/</link>"
                + "<description>A Java library &lt;for&gt; HTML &amp; XML.</description></item>"
                + "<item><title>Old site</title><link>http://old.example/</link><description>Second</description></item>"
                + "</channel></rss>";

        // The feed is still recognised when the URL is empty and the root tag is upper case (see
        // the next test), so detection follows the content rather than the URL.
        PageResult result = ArticleExtractor.extract(feed, "https://www.bing.com/search?q=jsoup&format=rss");

        assertEquals("Bing: jsoup", result.title);
        // Each item gives a title paragraph (a link only when it is https) and a description paragraph.
        assertEquals(page("Bing: jsoup", "<p><a href=\"https://jsoup.org/\">jsoup: Java HTML parser</a></p>"
                + "<p>A Java library &lt;for&gt; HTML &amp; XML.</p><p>Old site</p><p>Second</p>"), result.pages.get(0));
        assertEquals(1, result.pages.size());
        assertFalse(result.truncated);
    }

    @Test
    public void feedRulesTakeThirtyItemsAndDefaultTitle() {
        StringBuilder feed = new StringBuilder("<RSS><channel>");
        for (int i = 1; i <= 31; i++) {
            feed.append("<item><title>T").append(i).append("</title><description>D").append(i).append("</description></item>");
        }
        // There is no channel title here, so the feed default title is expected; it differs from
        // the default used for ordinary pages.
        PageResult result = ArticleExtractor.extract(feed.append("</channel></RSS>").toString(), "");

        assertEquals("\u641c\u7d22\u7ed3\u679c", result.title);
        // 30 items give 60 sections: 5 pages of 12; item 31 is dropped.
        assertEquals(5, result.pages.size());
        String last = (String) result.pages.get(4);
        assertTrue(last.endsWith("<p>T30</p><p>D30</p></body></html>"));
        assertFalse(String.join("", result.pages).contains("T31"));
    }

    @Test
    public void sanitisingKeepsTextMarkupAndHttpsLinksOnly() {
        PageResult result = ArticleExtractor.extract("<html><head><title>t</title><style>p{}</style></head><body>"
                + "<nav><p>Menu</p></nav><script>var s;</script>"
                + "<p onclick=\"x()\" style=\"color:red\">Safe <a href=\"https://a.example/\" onclick=\"y()\">ok</a> "
                + "<a href=\"http://b.example/\">plain</a> <a href=\"javascript:alert(1)\">js</a> <img src=\"i.png\">"
                + "<a href=\"https://e_x.example/\">underscore</a></p>"
                + "<div><ul><li>Item <p>inner</p></li></ul></div>"
                + "<a href=\"https://c.example/\">Top</a><a href=\"https://d_x.example/\">Bad</a>"
                + "<form><p>Form text</p></form><footer><p>Foot</p></footer></body></html>", "https://example.com/");

        // Removed elements lose their text; other attributes go, and so do hrefs that are not https or
        // whose host fails the https check. A list item becomes p with its nested block inside it
        // once, and anchors outside blocks are wrapped in p.
        assertEquals(page("t", "<p>Safe <a href=\"https://a.example/\">ok</a> <a>plain</a> <a>js</a> <a>underscore</a></p>"
                + "<p>Item \n <p>inner</p></p>"
                + "<p><a href=\"https://c.example/\">Top</a></p><p><a>Bad</a></p>"), result.pages.get(0));
        assertFalse(result.truncated);
    }

    @Test
    public void pagesHoldTwelveSectionsUnderTheEscapedTitle() {
        String html = paragraphs(13, "Para ").replace("<html>", "<html><head><title>Tom &amp; Jerry &lt;1&gt;</title></head>");
        PageResult result = ArticleExtractor.extract(html, "");

        assertEquals("Tom & Jerry <1>", result.title);
        assertEquals(2, result.pages.size());
        // 13 paragraphs at 12 sections a page give a full first page ending at Para 12 and a
        // second page holding only Para 13.
        assertTrue(((String) result.pages.get(0)).endsWith("<p>Para 12</p></body></html>"));
        assertEquals(page("Tom &amp; Jerry &lt;1&gt;", "<p>Para 13</p>"), result.pages.get(1));

        StringBuilder longTitle = new StringBuilder();
        for (int i = 0; i < 120; i++) {
            longTitle.append('x');
        }
        // A 120-character title is cut to its first 100 characters.
        assertEquals(100, ArticleExtractor.extract("<title>" + longTitle + "</title><p>a</p>", "").title.length());
        assertEquals("\u7f51\u9875", ArticleExtractor.extract("<title> </title><p>a</p>", "").title);
    }

    @Test
    public void truncationCapsBlocksAndTextAndCutsLargeBlocks() {
        // 181 blocks: only 180 are taken (15 pages of 12).
        PageResult blocks = ArticleExtractor.extract(paragraphs(181, "b"), "");
        assertEquals(15, blocks.pages.size());
        assertTrue(blocks.truncated);

        // 3,500-character blocks: the 18th would pass 60,000 characters, so 17 are taken.
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 3498; i++) {
            big.append('z');
        }
        // Each block is 3,498 z's, a dash and its number: 3,500 characters for blocks 1 to 9 and
        // 3,501 from block 10, so 17 blocks total 59,508 and an 18th would reach 63,009.
        PageResult text = ArticleExtractor.extract(paragraphs(20, big + "-"), "");
        String all = String.join("", text.pages);
        assertTrue(all.contains("-17</p>"));
        assertFalse(all.contains("-18</p>"));
        assertTrue(text.truncated);

        // One block over 4,000 characters is cut with an ellipsis; the run still ends normally.
        PageResult cut = ArticleExtractor.extract("<p>" + big + big + "</p><p>next</p>", "");
        String first = (String) cut.pages.get(0);
        // The block is 6,996 characters; the kept prefix is 3,498 + 502 = 4,000 characters
        // followed by the ellipsis, and the following block is still extracted.
        assertTrue(first.contains("<p>" + big + big.substring(0, 502) + "\u2026</p><p>next</p>"));
        assertTrue(cut.truncated);

        // An element with more than 12 ancestors inside its block flattens the block to its text.
        assertTrue(((String) nested(12).pages.get(0)).contains("<b>deep</b>"));
        // Twelve nested b elements are still within the depth limit, so the markup is kept and
        // nothing counts as truncated.
        assertFalse(nested(12).truncated);
        String flat = (String) nested(13).pages.get(0);
        assertFalse(flat.contains("<b>"));
        assertTrue(flat.contains("deep"));
        assertTrue(nested(13).truncated);
    }

    /**
     * Builds a blockquote with depth unclosed b elements around one word, leaving it to the parser
     * to close them.
     */
    private static PageResult nested(int depth) {
        StringBuilder html = new StringBuilder("<blockquote>");
        for (int i = 0; i < depth; i++) {
            html.append("<b>");
        }
        return ArticleExtractor.extract(html.append("deep</blockquote>").toString(), "");
    }

    @Test
    public void pagesWithoutBlocksAndOversizedInput() {
        // Text that sits in no block element becomes one p, with its entities kept escaped, and
        // the script text is dropped.
        assertEquals(page("\u7f51\u9875", "<p>loose &lt;text&gt;</p>"),
                ArticleExtractor.extract("<div>loose &lt;text&gt;</div><script>x()</script>", "").pages.get(0));
        // A body that holds only script gives a single fixed notice paragraph instead of an empty
        // page.
        assertEquals(page("\u7f51\u9875", "<p>\u6b64\u7f51\u9875\u6ca1\u6709\u53ef\u8bfb\u53d6\u7684\u6b63\u6587\u3002"
                        + "\u8f7b\u91cf\u6d4f\u89c8\u5668\u4e0d\u8fd0\u884c JavaScript\uff1b\u53ef\u5c1d\u8bd5\u6587\u5b57\u7248\u9875\u9762\u3002</p>"),
                ArticleExtractor.extract("<html><body><script>render()</script></body></html>", "").pages.get(0));

        // 1,048,577 characters is 2^20 + 1; the input is expected to be rejected with
        // IllegalArgumentException before any extraction.
        char[] huge = new char[1048577];
        java.util.Arrays.fill(huge, 'a');
        try {
            ArticleExtractor.extract(new String(huge), "");
            fail("oversized page accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("\u7f51\u9875\u8fc7\u5927\uff0c\u8bf7\u9009\u62e9\u6587\u5b57\u7248\u9875\u9762", e.getMessage());
        }
    }
}
