/*
 * Parses an HTML page with jsoup, or first rebuilds an RSS feed as a plain HTML list of its first
 * 30 items. It then removes scripts, media, forms and navigation and cleans the rest against a
 * small safelist. Next it walks the cleaned body in document order, keeping each outermost block
 * or free-standing link as one HTML section. Oversized sections are flattened or shortened, and
 * the walk stops at 180 blocks or 60000 characters of text. Sections are grouped 12 to a page,
 * each page a complete HTML string with a fixed dark style and the escaped title. The pages are
 * returned with the title and a flag that tells whether anything was cut.
 */
package app.reader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Safelist;
import org.jsoup.select.Elements;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;


/** Turns an HTML page or an RSS feed into a few small, sanitised HTML pages for reading. */
public abstract class ArticleExtractor {
    /** Block tags; a block nested inside another one is skipped so its text is not repeated. */
    public static final LinkedHashSet BLOCK_TAGS;

    static {
        String[] tags = {"h1", "h2", "h3", "p", "li", "pre", "blockquote"};
        // mapCapacity(7) sizes the set so the seven tags fit without rehashing; only membership is
        // ever tested.
        LinkedHashSet set = new LinkedHashSet<>(MapsKt.mapCapacity(7));
        for (int i = 0; i < 7; i++) {
            set.add(tags[i]);
        }
        BLOCK_TAGS = set;
    }

    public static PageResult extract(String html, String baseUri) {
        Intrinsics.checkNotNullParameter(html, "html");
        // The limit counts characters, not bytes: a string of 1048577 characters is rejected
        // before any parsing.
        if (html.length() > 1048576) {
            throw new IllegalArgumentException("\u7f51\u9875\u8fc7\u5927\uff0c\u8bf7\u9009\u62e9\u6587\u5b57\u7248\u9875\u9762");
        }
        Document doc;
        // The search ignores case and looks at the whole text, so "<rss" anywhere selects the feed
        // path.
        if (StringsKt.contains(html, "<rss", true)) {
            // RSS feeds are turned into a plain HTML document listing their items.
            Parser xmlParser = Parser.xmlParser();
            StringReader reader = new StringReader(html);
            // The feed needs the XML parser because HTML parsing treats link as an empty tag,
            // which would separate each item's link from its URL text.
            Element feed = xmlParser.parseInput(reader, baseUri);
            Intrinsics.checkNotNullExpressionValue(feed, "parse(...)");
            doc = Parser.htmlParser().parseInput(new StringReader("<html><head></head><body></body></html>"),
                    baseUri);
            Intrinsics.checkNotNullExpressionValue(doc, "parse(...)");
            Element channelTitle = feed.selectFirst("channel > title");
            String feedTitle;
            // A channel without a title element falls back to a fixed title.
            if (channelTitle == null || (feedTitle = channelTitle.text()) == null) {
                feedTitle = "\u641c\u7d22\u7ed3\u679c";
            }
            doc.title(feedTitle);
            Elements items = feed.select("channel > item");
            Intrinsics.checkNotNullExpressionValue(items, "select(...)");
            // Only the first 30 items are used; each one adds two paragraphs, a title and a
            // description.
            for (Object obj : kotlin.collections.CollectionsKt.take(items, 30)) {
                Intrinsics.checkNotNullExpressionValue(obj, "next(...)");
                Element item = (Element) obj;
                Element linkEl = item.selectFirst("link");
                String link = linkEl != null ? linkEl.text() : null;
                if (link == null) {
                    link = "";
                }
                Element heading = doc.body().appendElement("p");
                // A link that is not https gives a plain-text title instead of an anchor.
                if (app.util.math.AppUtilsKt.isHttpsUrl(link)) {
                    Element anchor = heading.appendElement("a");
                    anchor.attr("href", link);
                    Element itemTitleEl = item.selectFirst("title");
                    String itemTitle = itemTitleEl != null ? itemTitleEl.text() : null;
                    if (itemTitle == null) itemTitle = "";
                    anchor.text(itemTitle);
                } else {
                    Element itemTitleEl = item.selectFirst("title");
                    String itemTitle = itemTitleEl != null ? itemTitleEl.text() : null;
                    if (itemTitle == null) itemTitle = "";
                    heading.text(itemTitle);
                }
                Element descriptionP = doc.body().appendElement("p");
                Element descEl = item.selectFirst("description");
                String desc = descEl != null ? descEl.text() : null;
                if (desc == null) desc = "";
                // The description is set as text, so any markup in it is escaped and shown
                // literally, not parsed.
                descriptionP.text(desc);
            }
        } else {
            doc = Jsoup.parse(html, baseUri);
            Intrinsics.checkNotNullExpressionValue(doc, "parse(...)");
        }
        // For a feed this is the channel title set above; for a page it is the title element's
        // text.
        String pageTitle = doc.title();
        Intrinsics.checkNotNullExpressionValue(pageTitle, "title(...)");
        // The title is capped at 100 characters, and a blank result falls back to a fixed title.
        String title = StringsKt.take(pageTitle, 100);
        if (StringsKt.isBlank(title)) {
            title = "\u7f51\u9875";
        }
        // These are removed first because the Cleaner drops a disallowed tag but keeps its text;
        // without this step script code or menu text would end up in the sections.
        ArrayList remove = doc.select("script,style,iframe,object,embed,svg,canvas,video,audio,form,input,button,select,textarea,noscript,template,nav,footer");
        int size = remove.size();
        int i = 0;
        // The removals run over the selected list, which is separate from the tree, so removing
        // nodes does not change the loop.
        while (i < size) {
            Object obj = remove.get(i);
            i++;
            ((Node) obj).remove();
        }
        // Only basic text markup and https links survive cleaning.
        Safelist allow = new Safelist();
        allow.addTags("h1", "h2", "h3", "p", "a", "strong", "b", "em", "i", "ul", "ol", "li", "blockquote", "pre", "code", "br");
        String[] attributes = {"href"};
        allow.addAttributes("a", attributes);
        String[] protocols = {"https"};
        allow.addProtocols("a", "href", protocols);
        Cleaner cleaner = new Cleaner(allow);
        // Only the body is carried over by the cleaning below; the head of the copy stays empty.
        Document copy = cleaner.clean(doc);
        Element body = copy.body();
        ArrayList sections = new ArrayList<>();
        // a is selected too, so a link standing outside any block becomes its own section. Links
        // inside blocks, and blocks inside such a link, are skipped by the ancestor walk.
        Iterator iterator = body.select("h1,h2,h3,p,li,pre,blockquote,a").iterator();
        Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");
        int crawledBlocks = 0;
        boolean seenContent = false;
        // Holds the summed text length, in characters, of the sections added so far.
        int totalKb = 0;
        boolean truncated;
        while (true) {
            if (!iterator.hasNext()) {
                // At a normal end the flag is true only if some block was flattened or shortened.
                truncated = seenContent;
                break;
            }
            Object obj2 = iterator.next();
            Intrinsics.checkNotNullExpressionValue(obj2, "next(...)");
            Element element = (Element) obj2;
            boolean inBlock = false;
            // Any ancestor below the root that is a block tag or a link means this element's text
            // is already included by that ancestor.
            for (Node parent = element.parent(); parent != null && !parent.nameIs("#root"); parent = parent.parent()) {
                Element ancestor = (Element) parent;
                if (ancestor != body && (BLOCK_TAGS.contains(ancestor.normalName()) || ancestor.nameIs("a"))) {
                    inBlock = true;
                    break;
                }
            }
            if (inBlock) continue;
            String text = element.text();
            Intrinsics.checkNotNullExpressionValue(text, "text(...)");
            if (StringsKt.isBlank(text)) continue;
            // Only outermost non-blank elements count toward the 180 limit.
            crawledBlocks++;
            // The check uses the element's full text, before any shortening. For example, after
            // 59000 characters a 1500-character block makes 60500, so the walk stops without
            // adding it.
            if (crawledBlocks > 180
                    || element.text().length() + totalKb > 60000) {
                truncated = true;
                break;
            }
            Element clone = element.clone();
            Intrinsics.checkNotNullExpressionValue(clone, "clone(...)");
            // Blocks with too many or too deeply nested elements are flattened to plain text.
            boolean tooComplex = false;
            // A block with more than 120 elements, counting itself, is flattened without checking
            // depth.
            if (clone.getAllElements().size() <= 120) {
                ArrayList all = clone.getAllElements();
                Intrinsics.checkNotNullExpressionValue(all, "getAllElements(...)");
                int count = all.size();
                for (int j = 0; j < count; j++) {
                    Node node = (Element) all.get(j);
                    int depth = 0;
                    // depth counts the element's ancestors up to a #root; any element more than 12
                    // levels deep marks the whole block too complex.
                    for (Node parent = node.parent(); parent != null && !parent.nameIs("#root"); parent = parent.parent()) {
                        depth++;
                    }
                    if (depth > 12) {
                        tooComplex = true;
                        break;
                    }
                }
            } else {
                tooComplex = true;
            }
            // Setting text replaces every child with one text node, so all markup and links inside
            // are lost; the cut is at 4000 characters with no marker.
            if (tooComplex) {
                String flat = clone.text();
                Intrinsics.checkNotNullExpressionValue(flat, "text(...)");
                clone.text(StringsKt.take(flat, 4000));
                seenContent = true;
            }
            // Only blocks not flattened above can exceed 4000 here. A 5000-character paragraph
            // becomes its first 4000 characters plus one marker character, loses its markup, and
            // adds 4001 to the total.
            if (clone.text().length() > 4000) {
                String flat = clone.text();
                Intrinsics.checkNotNullExpressionValue(flat, "text(...)");
                clone.text(StringsKt.take(flat, 4000).concat("\u2026"));
                seenContent = true;
            }
            // Any href that isHttpsUrl rejects is removed; the anchor and its text stay.
            ArrayList a2 = clone.select("a[href]");
            Intrinsics.checkNotNullExpressionValue(a2, "select(...)");
            int linkCount = a2.size();
            for (int j = 0; j < linkCount; j++) {
                Element it = (Element) a2.get(j);
                String href = it.attr("href");
                Intrinsics.checkNotNullExpressionValue(href, "attr(...)");
                if (!app.util.math.AppUtilsKt.isHttpsUrl(href)) {
                    it.removeAttr("href");
                }
            }
            if (Intrinsics.areEqual(clone.normalName(), "a")) {
                String b2 = clone.attr("href");
                Intrinsics.checkNotNullExpressionValue(b2, "attr(...)");
                if (!app.util.math.AppUtilsKt.isHttpsUrl(b2)) {
                    clone.removeAttr("href");
                }
                // A free-standing link is wrapped in its own paragraph, so it shows as a separate
                // line on the page.
                sections.add("<p>" + clone.outerHtml() + "</p>");
            } else {
                if (Intrinsics.areEqual(clone.normalName(), "li")) {
                    // A list item taken out of its list is turned into a paragraph, so no li
                    // appears without a parent list.
                    clone.tagName("p");
                }
                String outerHtml = clone.outerHtml();
                Intrinsics.checkNotNullExpressionValue(outerHtml, "outerHtml(...)");
                sections.add(outerHtml);
            }
            // The total grows by the text kept, which after shortening can be less than the length
            // checked above.
            totalKb = clone.text().length() + totalKb;
        }
        // When no section was kept, one paragraph holds up to 4000 characters of the body text,
        // escaped, or a fixed notice if that text is blank; this leaves at least one page.
        if (sections.isEmpty()) {
            String bodyText = body.text();
            Intrinsics.checkNotNullExpressionValue(bodyText, "text(...)");
            String shortText = StringsKt.take(bodyText, 4000);
            sections.add("<p>" + Entities.escape(StringsKt.isBlank(shortText)
                    ? "\u6b64\u7f51\u9875\u6ca1\u6709\u53ef\u8bfb\u53d6\u7684\u6b63\u6587\u3002\u8f7b\u91cf\u6d4f\u89c8\u5668\u4e0d\u8fd0\u884c JavaScript\uff1b\u53ef\u5c1d\u8bd5\u6587\u5b57\u7248\u9875\u9762\u3002"
                    : shortText) + "</p>");
        }
        // Groups of 12 sections per page: for example, 30 sections give pages of 12, 12 and 6.
        ArrayList chunks = (ArrayList) kotlin.collections.CollectionsKt.chunked(sections, 12);
        ArrayList pages = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(chunks, 10));
        for (Object chunk : chunks) {
            // Each page repeats the escaped title as a heading and joins its sections with no
            // separator and no length limit.
            pages.add("<html><head><style>body{color:#eeeeee;background-color:#000000;font-size:18px;}" +
                    "p{margin-bottom:12px;}a{color:#7cbbff;}h1{font-size:23px;}h2{font-size:21px;}" +
                    "h3{font-size:19px;}</style></head><body><h2>" +
                    Entities.escape(title) + "</h2>" +
                    kotlin.collections.CollectionsKt.joinToString((List) chunk, "", "", "", -1, "...", null) +
                    "</body></html>");
        }
        return new PageResult(title, pages, truncated);
    }
}
