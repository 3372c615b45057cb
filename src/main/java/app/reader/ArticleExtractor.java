package app.reader;

import j$.util.Map$_EL;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/** Turns an HTML page or an RSS feed into a few small, sanitised HTML pages for reading. */
public abstract class ArticleExtractor {
    /** Block tags; a block nested inside another one is skipped so its text is not repeated. */
    public static final LinkedHashSet BLOCK_TAGS;

    static {
        // The loop below copies exactly seven entries, so this array and the bound must change
        // together.
        String[] tags = {"h1", "h2", "h3", "p", "li", "pre", "blockquote"};
        LinkedHashSet set = new LinkedHashSet<>(g.t_2.V(7));
        for (int i = 0; i < 7; i++) {
            set.add(tags[i]);
        }
        BLOCK_TAGS = set;
    }

    /**
     * Builds one document from either branch, strips and cleans it, then cuts its body into
     * sections. Sections are grouped into pages, and each page repeats the title and inline
     * styles.
     */
    public static PageResult extract(String html, String baseUri) {
        p.Intrinsics.e(html, "html");
        // Input over 1,048,576 characters is rejected before any parsing, whichever branch would
        // apply.
        if (html.length() > 1048576) {
            throw new IllegalArgumentException("\u7f51\u9875\u8fc7\u5927\uff0c\u8bf7\u9009\u62e9\u6587\u5b57\u7248\u9875\u9762");
        }
        x.Document doc;
        if (t.f_2.Y(html, "<rss", true)) {
            // RSS feeds are turned into a plain HTML document listing their items.
            y.Parser xmlParser = new y.Parser(new y.XmlTreeBuilder());
            StringReader reader = new StringReader(html);
            ReentrantLock lock = xmlParser.f;
            x.Element feed;
            try {
                // The parser's own lock is held only around the parse and released in finally, so
                // a failed parse does not leave it held.
                lock.lock();
                feed = xmlParser.b.k(reader, baseUri, xmlParser);
            } finally {
                lock.unlock();
            }
            p.Intrinsics.d(feed, "parse(...)");
            y.TreeBuilder htmlBuilder = new y.HtmlTreeBuilder();
            // Feed items are written into a fresh empty HTML skeleton, so everything after this
            // branch treats RSS and HTML the same way.
            doc = htmlBuilder.k(new StringReader("<html><head></head><body></body></html>"), baseUri,
                    new y.Parser(htmlBuilder));
            p.Intrinsics.d(doc, "parse(...)");
            v.g_2.G("channel > title");
            x.Element channelTitle = v.g_2.o(A.y_2.j("channel > title"), feed);
            String feedTitle;
            if (channelTitle == null || (feedTitle = channelTitle.W()) == null) {
                feedTitle = "\u641c\u7d22\u7ed3\u679c";
            }
            x.Element head = doc.a0();
            x.Element headTitle = v.g_2.o(x.Document.n, head);
            (headTitle == null ? doc.a0().H("title") : headTitle).X(feedTitle);
            A.Elements items = feed.U("channel > item");
            p.Intrinsics.d(items, "select(...)");
            for (Object obj : g.i_2.e0(items, 30)) {
                p.Intrinsics.d(obj, "next(...)");
                x.Element item = (x.Element) obj;
                v.g_2.G("link");
                x.Element linkEl = v.g_2.o(A.y_2.j("link"), item);
                String link = linkEl != null ? linkEl.W() : null;
                if (link == null) {
                    link = "";
                }
                // Each item yields two paragraphs, a heading and a description, so both count as
                // separate blocks later.
                x.Element heading = doc.Y().H("p");
                // This is the same check that later decides whether an href survives. A link
                // failing it is shown as plain title text.
                if (v.g_2.b(link)) {
                    x.Element anchor = heading.H("a");
                    anchor.d("href", link);
                    v.g_2.G("title");
                    x.Element itemTitleEl = v.g_2.o(A.y_2.j("title"), item);
                    String itemTitle = itemTitleEl != null ? itemTitleEl.W() : null;
                    if (itemTitle == null) itemTitle = "";
                    anchor.X(itemTitle);
                } else {
                    v.g_2.G("title");
                    x.Element itemTitleEl = v.g_2.o(A.y_2.j("title"), item);
                    String itemTitle = itemTitleEl != null ? itemTitleEl.W() : null;
                    if (itemTitle == null) itemTitle = "";
                    heading.X(itemTitle);
                }
                x.Element descriptionP = doc.Y().H("p");
                v.g_2.G("description");
                x.Element descEl = v.g_2.o(A.y_2.j("description"), item);
                String desc = descEl != null ? descEl.W() : null;
                if (desc == null) desc = "";
                descriptionP.X(desc);
            }
        } else {
            y.TreeBuilder htmlBuilder = new y.HtmlTreeBuilder();
            doc = htmlBuilder.k(new StringReader(html), baseUri, new y.Parser(htmlBuilder));
            p.Intrinsics.d(doc, "parse(...)");
        }
        // For feeds this reads back the channel title set above.
        x.Element root = doc.a0();
        x.Element titleEl = v.g_2.o(x.Document.n, root);
        String pageTitle;
        if (titleEl != null) {
            String rawTitle = titleEl.W();
            StringBuilder builder = w.StringUtil.b();
            w.StringUtil.a(builder, rawTitle, false);
            pageTitle = w.StringUtil.k(builder).trim();
        } else {
            pageTitle = "";
        }
        p.Intrinsics.d(pageTitle, "title(...)");
        String title = t.f_2.d0(pageTitle, 100);
        if (t.f_2.a0(title)) {
            title = "\u7f51\u9875";
        }
        // These elements are removed together with their content before cleaning. The loop uses
        // the size taken once from the selection.
        ArrayList remove = doc.U("script,style,iframe,object,embed,svg,canvas,video,audio,form,input,button,select,textarea,noscript,template,nav,footer");
        int size = remove.size();
        int i = 0;
        while (i < size) {
            Object obj = remove.get(i);
            i++;
            ((x.Node) obj).A();
        }
        // Only basic text markup and https links survive cleaning.
        z.Safelist allow = new z.Safelist();
        allow.a("h1", "h2", "h3", "p", "a", "strong", "b", "em", "i", "ul", "ol", "li", "blockquote", "pre", "code", "br");
        // href is the only attribute allowed, and only on a.
        String[] attributes = {"href"};
        v.g_2.G("a");
        allow.a("a");
        z.d_2 attributeTag = z.d_2.a("a");
        HashSet attributeKeys = new HashSet<>();
        String attribute = attributes[0];
        v.g_2.G(attribute);
        attributeKeys.add(new z.a_2(w.Normalizer.c(attribute)));
        ((Set) Map$_EL.computeIfAbsent(allow.b, attributeTag, new A.x_2(6))).addAll(attributeKeys);
        // https is the only protocol kept for a/href.
        String[] protocols = {"https"};
        v.g_2.G("a");
        v.g_2.G("href");
        z.d_2 protocolTag = z.d_2.a("a");
        z.a_2 protocolKey = new z.a_2(w.Normalizer.c("href"));
        Set protocolSet = (Set) Map$_EL.computeIfAbsent((Map) Map$_EL.computeIfAbsent(allow.d, protocolTag, new A.x_2(7)),
                protocolKey, new A.x_2(8));
        String protocol = protocols[0];
        v.g_2.G(protocol);
        protocolSet.add(new z.c_2(protocol));
        B.d_2 cleaner = new B.d_2(allow);
        x.Document copy = new x.Document(doc.f());
        x.Element copyRoot = copy.H("html");
        // Only the body is carried over by the traversal below; the head of the copy stays empty.
        copyRoot.H("head");
        copyRoot.H("body");
        x.Element source2 = doc.Y();
        x.Element target2 = copy.Y();
        A.NodeTraversor.a(new y.c_2(cleaner, source2, target2), source2);
        copy.k = doc.k.clone();
        x.Element body = copy.Y();
        ArrayList sections = new ArrayList<>();
        // a is selected too, so a link standing outside any block becomes its own section. Links
        // inside blocks are skipped by the ancestor walk.
        Iterator iterator = body.U("h1,h2,h3,p,li,pre,blockquote,a").iterator();
        p.Intrinsics.d(iterator, "iterator(...)");
        int crawledBlocks = 0;
        boolean seenContent = false;
        int totalKb = 0;
        boolean truncated;
        while (true) {
            if (!iterator.hasNext()) {
                // On a normal end, truncated is true only if some block was flattened or
                // shortened.
                truncated = seenContent;
                break;
            }
            Object obj2 = iterator.next();
            p.Intrinsics.d(obj2, "next(...)");
            x.Element element = (x.Element) obj2;
            boolean inBlock = false;
            // Any ancestor below the root that is a block tag means this element's text is already
            // included by that ancestor.
            for (x.Node parent = element.b; parent != null && !parent.o("#root"); parent = parent.b) {
                x.Element ancestor = (x.Element) parent;
                if (ancestor != body && BLOCK_TAGS.contains(ancestor.e.d)) {
                    inBlock = true;
                    break;
                }
            }
            if (inBlock) continue;
            String text = element.W();
            p.Intrinsics.d(text, "text(...)");
            // Blank blocks are skipped before counting, so they never use up the 180-block limit.
            if (t.f_2.a0(text)) continue;
            crawledBlocks++;
            // At most 180 non-blank blocks and 60,000 characters of text are taken; totalKb counts
            // characters. With 59,000 already taken, a 1,500-character block stops the loop and is
            // not added.
            if (crawledBlocks > 180
                    || element.W().length() + totalKb > 60000) {
                truncated = true;
                break;
            }
            // Edits are made on a clone, so the body stays intact for the ancestor checks of later
            // elements.
            x.Element clone = element.L_2();
            p.Intrinsics.d(clone, "clone(...)");
            // Blocks with too many or too deeply nested elements are flattened to plain text.
            boolean tooComplex = false;
            // More than 120 elements, or any element with more than 12 ancestors, marks the block
            // as too complex.
            if (v.g_2.j(new A.h_2(0), clone).size() <= 120) {
                ArrayList all = v.g_2.j(new A.h_2(0), clone);
                p.Intrinsics.d(all, "getAllElements(...)");
                int count = all.size();
                for (int j = 0; j < count; j++) {
                    x.Node node = (x.Element) all.get(j);
                    int depth = 0;
                    for (x.Node parent = node.b; parent != null && !parent.o("#root"); parent = parent.b) {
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
            if (tooComplex) {
                String flat = clone.W();
                p.Intrinsics.d(flat, "text(...)");
                clone.X(t.f_2.d0(flat, 4000));
                seenContent = true;
            }
            // Text longer than 4,000 characters is shortened and ends with an ellipsis.
            if (clone.W().length() > 4000) {
                String flat = clone.W();
                p.Intrinsics.d(flat, "text(...)");
                clone.X(t.f_2.d0(flat, 4000).concat("\u2026"));
                seenContent = true;
            }
            ArrayList a2 = clone.U("a[href]");
            p.Intrinsics.d(a2, "select(...)");
            int linkCount = a2.size();
            // An href failing the check is removed, but the anchor and its text stay.
            for (int j = 0; j < linkCount; j++) {
                x.Element it = (x.Element) a2.get(j);
                String href = it.c("href");
                p.Intrinsics.d(href, "attr(...)");
                if (!v.g_2.b(href) && it.n()) {
                    x.Attributes attrs = it.e();
                    int index = attrs.k("href");
                    if (index != -1) {
                        attrs.n(index);
                    }
                }
            }
            // A top-level anchor is wrapped in p so every section is a block.
            if (p.Intrinsics.a(clone.e.d, "a")) {
                String b2 = clone.c("href");
                p.Intrinsics.d(b2, "attr(...)");
                if (!v.g_2.b(b2) && clone.n()) {
                    x.Attributes attrs = clone.e();
                    int index = attrs.k("href");
                    if (index != -1) {
                        attrs.n(index);
                    }
                }
                sections.add("<p>" + clone.u() + "</p>");
            } else {
                // A list item is placed without its list, so its tag becomes p in the same
                // namespace.
                if (p.Intrinsics.a(clone.e.d, "li")) {
                    String namespace = clone.e.b;
                    v.g_2.I("p", "tagName");
                    v.g_2.I(namespace, "namespace");
                    y.Parser parser = v.g_2.M(clone);
                    y.TagSet tagSet = parser.a();
                    y.ParseSettings settings = parser.d;
                    clone.e = tagSet.d("p", null, namespace, settings.a);
                }
                String outerHtml = clone.u();
                p.Intrinsics.d(outerHtml, "outerHtml(...)");
                sections.add(outerHtml);
            }
            // Adds the length after any flattening or shortening, so each block adds at most about
            // 4,000 characters.
            totalKb = clone.W().length() + totalKb;
        }
        // With no sections, the body text is used instead, or a fixed message if it is blank.
        // Either way the text is escaped.
        if (sections.isEmpty()) {
            String bodyText = body.W();
            p.Intrinsics.d(bodyText, "text(...)");
            String shortText = t.f_2.d0(bodyText, 4000);
            sections.add("<p>" + x.Entities.d(t.f_2.a0(shortText)
                    ? "\u6b64\u7f51\u9875\u6ca1\u6709\u53ef\u8bfb\u53d6\u7684\u6b63\u6587\u3002\u8f7b\u91cf\u6d4f\u89c8\u5668\u4e0d\u8fd0\u884c JavaScript\uff1b\u53ef\u5c1d\u8bd5\u6587\u5b57\u7248\u9875\u9762\u3002"
                    : shortText) + "</p>");
        }
        ArrayList chunks = g.i_2.Y(sections, 12);
        ArrayList pages = new ArrayList<>(g.k_2.X(chunks));
        for (Object chunk : chunks) {
            // Each chunk becomes one full page with the escaped title as its heading.
            pages.add("<html><head><style>body{color:#eeeeee;background-color:#000000;font-size:18px;}" +
                    "p{margin-bottom:12px;}a{color:#7cbbff;}h1{font-size:23px;}h2{font-size:21px;}" +
                    "h3{font-size:19px;}</style></head><body><h2>" +
                    x.Entities.d(title) + "</h2>" +
                    g.i_2.c0((List) chunk, "", null, 62) +
                    "</body></html>");
        }
        return new PageResult(title, pages, truncated);
    }
}
