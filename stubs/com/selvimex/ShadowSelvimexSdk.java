// Stands in for the native EPUB engine behind SelvimexSdk (libselvimex with libskia_android): a
// Robolectric shadow of SelvimexSdk's native methods, in plain Java. It reads the EPUB with
// java.util.zip, reports the contents from the nav document or the NCX, lays the spine's text out in
// pages for the viewport and font size it is given (every glyph counted as half the font size wide),
// and draws each page plainly as lines of text. Search, touch, bookmarks and covers are not provided.
// It ignores the engine's key (init's last argument): none is given.
package com.selvimex;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@Implements(SelvimexSdk.class)
public class ShadowSelvimexSdk {

    private static final float CHAR_WIDTH = 0.5f;
    private static final float LINE_HEIGHT = 1.5f;
    private static final int MIN_FONT_SIZE = 8;
    private static final int DEFAULT_FONT_SIZE = 32;
    private static final int LEFT = SelvimexSdk.EPUBBitmapPosition.EPUBBitmapPositionLeft.toInt();
    private static final int CENTER = SelvimexSdk.EPUBBitmapPosition.EPUBBitmapPositionCenter.toInt();
    private static final int RIGHT = SelvimexSdk.EPUBBitmapPosition.EPUBBitmapPositionRight.toInt();

    private static final Pattern TAG = Pattern.compile(
            "<!--.*?-->|<!\\[CDATA\\[.*?]]>|<[!?][^>]*>|<(/?)([A-Za-z][^\\s/>]*)([^>]*?)(/?)>", Pattern.DOTALL);
    private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s=/]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[A-Za-z]+);");
    private static final Set<String> BLOCK_TAGS = new HashSet<>(Arrays.asList("p", "div", "br", "hr", "li", "tr",
            "h1", "h2", "h3", "h4", "h5", "h6", "blockquote", "pre", "dt", "dd", "section", "table"));
    private static final Set<String> HIDDEN_TAGS = new HashSet<>(Arrays.asList("head", "script", "style"));
    private static final Map<String, String> ENTITIES = new HashMap<>();

    static {
        ENTITIES.put("amp", "&");
        ENTITIES.put("lt", "<");
        ENTITIES.put("gt", ">");
        ENTITIES.put("quot", "\"");
        ENTITIES.put("apos", "'");
        ENTITIES.put("nbsp", "\u00a0");
        ENTITIES.put("mdash", "\u2014");
        ENTITIES.put("ndash", "\u2013");
        ENTITIES.put("laquo", "\u00ab");
        ENTITIES.put("raquo", "\u00bb");
        ENTITIES.put("hellip", "\u2026");
    }

    @RealObject
    private SelvimexSdk sdk;

    private final List<Chapter> chapters = new ArrayList<>();
    private final List<TocItem> toc = new ArrayList<>();
    private final List<Page> pages = new ArrayList<>();
    private final Bitmap[] bitmaps = new Bitmap[4];
    private final Bitmap[] backgrounds = new Bitmap[4];

    private int pageWidth;
    private int pageHeight;
    private boolean twoPages;
    private int fontSize = DEFAULT_FONT_SIZE;
    private int textColor = Color.BLACK;
    private Integer backgroundColor;
    private Typeface typeface;
    private boolean userFonts;

    private int page;
    private int pendingPage;
    private int anchorChapter;
    private int anchorOffset;

    /** One spine document: its path in the zip, its text (paragraphs split by '\n') and its ids. */
    private static class Chapter {
        String path;
        String text;
        Map<String, Integer> anchors = new HashMap<>();
    }

    private static class TocItem {
        TocItem parent;
        String name;
        String ref;
    }

    private static class Page {
        int chapter;
        int begin;
        List<String> lines = new ArrayList<>();
    }

    /** A tag (name set) or a text run (text set) of a markup document. */
    private static class Token {
        String name;
        boolean end;
        boolean empty;
        Map<String, String> attributes = new HashMap<>();
        String text;
    }

    // --- document ---

    @Implementation
    protected void openDocument(String filepath) throws IOException {
        closeDocument();
        try (ZipFile zip = new ZipFile(filepath)) {
            String opfPath = null;
            for (Token token : tokens(read(zip, "META-INF/container.xml"))) {
                if ("rootfile".equals(token.name) && !token.end) {
                    opfPath = resolve("", token.attributes.get("full-path"));
                    break;
                }
            }
            if (opfPath == null) {
                throw new IOException("No package document in " + filepath);
            }
            String opfFolder = folder(opfPath);
            Map<String, String> paths = new HashMap<>();
            List<String> spine = new ArrayList<>();
            String navPath = null;
            String ncxId = null;
            for (Token token : tokens(read(zip, opfPath))) {
                if (token.name == null || token.end) {
                    continue;
                }
                Map<String, String> attributes = token.attributes;
                if ("item".equals(token.name) && attributes.get("id") != null && attributes.get("href") != null) {
                    String path = resolve(opfFolder, attributes.get("href"));
                    paths.put(attributes.get("id"), path);
                    String properties = attributes.get("properties");
                    if (properties != null && Arrays.asList(properties.trim().split("\\s+")).contains("nav")) {
                        navPath = path;
                    }
                } else if ("spine".equals(token.name)) {
                    ncxId = attributes.get("toc");
                } else if ("itemref".equals(token.name) && attributes.get("idref") != null) {
                    spine.add(attributes.get("idref"));
                }
            }
            for (String id : spine) {
                String path = paths.get(id);
                ZipEntry entry = path == null ? null : zip.getEntry(path);
                if (entry != null) {
                    chapters.add(readChapter(path, readEntry(zip, entry)));
                }
            }
            if (chapters.isEmpty()) {
                throw new IOException("No readable spine documents in " + filepath);
            }
            if (navPath != null && zip.getEntry(navPath) != null) {
                readNav(folder(navPath), tokens(read(zip, navPath)));
            } else if (ncxId != null && paths.get(ncxId) != null && zip.getEntry(paths.get(ncxId)) != null) {
                readNcx(folder(paths.get(ncxId)), tokens(read(zip, paths.get(ncxId))));
            }
        }
    }

    @Implementation
    protected void closeDocument() {
        chapters.clear();
        toc.clear();
        pages.clear();
        Arrays.fill(bitmaps, null);
        Arrays.fill(backgrounds, null);
        page = 0;
        pendingPage = 0;
        anchorChapter = 0;
        anchorOffset = 0;
    }

    /**
     * Reports the contents through addToCItem, parents before children. The Java side keys the tree
     * by the first argument, which openToC takes, shows the second as the caption and looks a parent
     * up by the third, so each entry's name is passed as key and caption and the parent's name third;
     * a name already reported is left out (its children go to the nearest reported ancestor).
     */
    @Implementation
    protected void getToCTree() {
        Set<String> names = new HashSet<>();
        Set<TocItem> reported = new HashSet<>();
        for (TocItem item : toc) {
            if (item.name.isEmpty() || !names.add(item.name)) {
                continue;
            }
            TocItem parent = item.parent;
            while (parent != null && !reported.contains(parent)) {
                parent = parent.parent;
            }
            reported.add(item);
            callBack("addToCItem", new Class<?>[]{String.class, String.class, String.class},
                    item.name, item.name, parent == null ? null : parent.name);
        }
    }

    /** Opens the contents entry with this name (as reported to addToCItem). */
    @Implementation
    protected void openToC(String chapterName) {
        for (TocItem item : toc) {
            if (item.name.equals(chapterName) && item.ref != null) {
                String path = item.ref;
                String fragment = null;
                int hash = path.indexOf('#');
                if (hash >= 0) {
                    fragment = path.substring(hash + 1);
                    path = path.substring(0, hash);
                }
                for (int i = 0; i < chapters.size(); i++) {
                    if (chapters.get(i).path.equals(path)) {
                        Integer offset = fragment == null ? null : chapters.get(i).anchors.get(fragment);
                        anchorChapter = i;
                        anchorOffset = offset == null ? 0 : offset;
                        pendingPage = 0;
                        if (!pages.isEmpty()) {
                            page = normalize(pageOf(anchorChapter, anchorOffset));
                            show();
                        }
                        return;
                    }
                }
                return;
            }
        }
    }

    // --- pages ---

    @Implementation
    protected int getPage() {
        return page;
    }

    @Implementation
    protected int getTotalPageCount() {
        return pages.size();
    }

    /** Before the first layout the page is kept and opened once the pages are counted. */
    @Implementation
    protected void setPage(int page) {
        if (pages.isEmpty()) {
            pendingPage = page;
        } else {
            goTo(page);
        }
    }

    @Implementation
    protected void nextPage() {
        if (!pages.isEmpty()) {
            goTo(page + (twoPages ? 2 : 1));
        }
    }

    @Implementation
    protected void previousPage() {
        if (!pages.isEmpty()) {
            goTo(page - (twoPages ? 2 : 1));
        }
    }

    // --- display ---

    /**
     * A new viewport: the Java side is asked for its bitmaps (initDisplay), then the book is laid
     * out again, keeping the text shown at the top of the page.
     */
    @Implementation
    protected void updateViewSize(int w, int h, boolean twoPages) {
        pageWidth = w;
        pageHeight = h;
        this.twoPages = twoPages;
        if (w > 0 && h > 0) {
            callBack("initDisplay", new Class<?>[0]);
            layOut();
        }
    }

    /** The bitmap as handed over is the page background; pages are drawn over a copy of it. */
    @Implementation
    protected void registerBitmap(int position, Bitmap bmp) {
        bitmaps[position] = bmp;
        backgrounds[position] = bmp.copy(bmp.getConfig(), false);
    }

    @Implementation
    protected void replaceBitmap(int position, Bitmap bmp) {
        registerBitmap(position, bmp);
    }

    @Implementation
    protected void setCurrentFontSize(int targetSize, boolean set) {
        fontSize = Math.max(MIN_FONT_SIZE, targetSize);
        layOut();
    }

    @Implementation
    protected void setFontColor(int r, int g, int b, int a) {
        textColor = Color.argb(a, r, g, b);
    }

    @Implementation
    protected void setDefaultFontColor() {
        textColor = Color.BLACK;
    }

    @Implementation
    protected void setBackgroundColor(int r, int g, int b, int a) {
        backgroundColor = Color.argb(a, r, g, b);
    }

    @Implementation
    protected void setDefaultBackgroundColor() {
        backgroundColor = null;
    }

    @Implementation
    protected void enableUserFonts(boolean enable) {
        userFonts = enable;
    }

    /** Takes the regular Latin font set on the Java side; pages fall back to serif without it. */
    @Implementation
    protected void initFonts(AssetManager assetManager) {
        typeface = null;
        try {
            Field field = SelvimexSdk.class.getDeclaredField("LATIN_FONT_REGULAR");
            field.setAccessible(true);
            typeface = Typeface.createFromAsset(assetManager, (String) field.get(sdk));
        } catch (Exception e) {
            // font missing from the assets
        }
    }

    /** Counts the pages, reports each chapter and the count, then draws the current page. */
    private void layOut() {
        if (chapters.isEmpty() || pageWidth <= 0 || pageHeight <= 0) {
            return;
        }
        float margin = fontSize;
        int columns = Math.max(1, (int) ((pageWidth - 2 * margin) / (fontSize * CHAR_WIDTH)));
        int rows = Math.max(1, (int) ((pageHeight - 2 * margin) / (fontSize * LINE_HEIGHT)));
        pages.clear();
        for (int c = 0; c < chapters.size(); c++) {
            String text = chapters.get(c).text;
            Page current = newPage(c, 0);
            int pos = 0;
            while (pos < text.length()) {
                int lineEnd = text.indexOf('\n', pos);
                if (lineEnd < 0) {
                    lineEnd = text.length();
                }
                int end = Math.min(lineEnd, pos + columns);
                if (end < lineEnd) {
                    int space = text.lastIndexOf(' ', end);
                    if (space > pos) {
                        end = space;
                    }
                }
                if (current.lines.size() == rows) {
                    pages.add(current);
                    current = newPage(c, pos);
                }
                current.lines.add(text.substring(pos, end));
                pos = end;
                if (pos < text.length() && (text.charAt(pos) == ' ' || text.charAt(pos) == '\n')) {
                    pos++;
                }
            }
            pages.add(current);
        }
        if (pendingPage > 0) {
            page = normalize(pendingPage);
            pendingPage = 0;
            anchorChapter = pages.get(page - 1).chapter;
            anchorOffset = pages.get(page - 1).begin;
        } else {
            page = normalize(pageOf(anchorChapter, anchorOffset));
        }
        for (int c = 0; c < chapters.size(); c++) {
            callBack("chapterReady", new Class<?>[]{int.class, float.class}, c, (c + 1f) / chapters.size());
        }
        callBack("onPageCount", new Class<?>[0]);
        show();
    }

    private static Page newPage(int chapter, int begin) {
        Page page = new Page();
        page.chapter = chapter;
        page.begin = begin;
        return page;
    }

    private int pageOf(int chapter, int offset) {
        int found = 1;
        for (int i = 0; i < pages.size(); i++) {
            Page p = pages.get(i);
            if (p.chapter < chapter || p.chapter == chapter && p.begin <= offset) {
                found = i + 1;
            }
        }
        return found;
    }

    /** In range, and odd in two-page mode, where a spread shows a page and the one after it. */
    private int normalize(int number) {
        int n = Math.max(1, Math.min(number, pages.size()));
        return twoPages ? n - (n - 1) % 2 : n;
    }

    private void goTo(int number) {
        page = normalize(number);
        anchorChapter = pages.get(page - 1).chapter;
        anchorOffset = pages.get(page - 1).begin;
        show();
    }

    /** Draws the previous, current and next page (or spread) and asks the Java side to show them. */
    private void show() {
        if (bitmaps[CENTER] == null) {
            return;
        }
        int step = twoPages ? 2 : 1;
        draw(LEFT, page - step);
        draw(CENTER, page);
        draw(RIGHT, page + step);
        callBack("invalidateRequest", new Class<?>[0]);
    }

    private void draw(int position, int number) {
        Bitmap bitmap = bitmaps[position];
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        if (backgroundColor != null) {
            canvas.drawColor(backgroundColor);
        } else if (backgrounds[position] != null) {
            canvas.drawBitmap(backgrounds[position], 0, 0, null);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(fontSize);
        paint.setTypeface(userFonts && typeface != null ? typeface : Typeface.SERIF);
        for (int column = 0; column < (twoPages ? 2 : 1); column++) {
            if (number + column < 1 || number + column > pages.size()) {
                continue;
            }
            float y = fontSize * 2;
            for (String line : pages.get(number + column - 1).lines) {
                canvas.drawText(line, column * pageWidth + fontSize, y, paint);
                y += fontSize * LINE_HEIGHT;
            }
        }
    }

    /** Calls one of SelvimexSdk's private callbacks, as the native engine does. */
    private void callBack(String name, Class<?>[] types, Object... args) {
        try {
            Method method = SelvimexSdk.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(sdk, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- EPUB files ---

    private Chapter readChapter(String path, String markup) {
        Chapter chapter = new Chapter();
        chapter.path = path;
        StringBuilder text = new StringBuilder();
        String hidden = null;
        for (Token token : tokens(markup)) {
            if (hidden != null) {
                if (token.end && hidden.equals(token.name)) {
                    hidden = null;
                }
            } else if (token.name == null) {
                String run = token.text.replaceAll("\\s+", " ");
                if (text.length() == 0 || text.charAt(text.length() - 1) == '\n' || text.charAt(text.length() - 1) == ' ') {
                    run = run.replaceFirst("^ ", "");
                }
                text.append(run);
            } else if (HIDDEN_TAGS.contains(token.name) && !token.end && !token.empty) {
                hidden = token.name;
            } else {
                if (BLOCK_TAGS.contains(token.name)) {
                    while (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
                        text.setLength(text.length() - 1);
                    }
                    if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
                        text.append('\n');
                    }
                }
                String id = token.attributes.get("id") != null ? token.attributes.get("id") : token.attributes.get("name");
                if (id != null && !token.end) {
                    chapter.anchors.put(id, text.length());
                }
            }
        }
        chapter.text = text.toString().trim();
        return chapter;
    }

    /** EPUB 3: the list items of the nav element of type toc. */
    private void readNav(String folder, List<Token> tokens) {
        Deque<TocItem> open = new ArrayDeque<>();
        boolean inToc = false;
        String label = null;
        StringBuilder name = new StringBuilder();
        for (Token token : tokens) {
            if (!inToc) {
                String type = token.attributes.get("type");
                inToc = "nav".equals(token.name) && !token.end && type != null && type.contains("toc");
            } else if ("nav".equals(token.name) && token.end) {
                break;
            } else if ("li".equals(token.name)) {
                if (token.end) {
                    open.poll();
                } else {
                    open.push(newTocItem(open.peek()));
                }
            } else if (label == null && !token.end && ("a".equals(token.name) || "span".equals(token.name))
                    && !open.isEmpty() && open.peek().name.isEmpty()) {
                label = token.name;
                name.setLength(0);
                if (token.attributes.get("href") != null) {
                    open.peek().ref = resolve(folder, token.attributes.get("href"));
                }
            } else if (label != null && token.end && label.equals(token.name)) {
                open.peek().name = name.toString().replaceAll("\\s+", " ").trim();
                label = null;
            } else if (label != null && token.name == null) {
                name.append(token.text);
            }
        }
    }

    /** EPUB 2: the navPoints of the NCX, with their first label text and content source. */
    private void readNcx(String folder, List<Token> tokens) {
        Deque<TocItem> open = new ArrayDeque<>();
        boolean inText = false;
        for (Token token : tokens) {
            if ("navpoint".equals(token.name)) {
                if (token.end) {
                    open.poll();
                } else {
                    open.push(newTocItem(open.peek()));
                }
            } else if (open.isEmpty()) {
                continue;
            } else if ("text".equals(token.name)) {
                inText = !token.end && open.peek().name.isEmpty();
            } else if (inText && token.name == null) {
                open.peek().name = token.text.replaceAll("\\s+", " ").trim();
            } else if ("content".equals(token.name) && open.peek().ref == null && token.attributes.get("src") != null) {
                open.peek().ref = resolve(folder, token.attributes.get("src"));
            }
        }
    }

    private TocItem newTocItem(TocItem parent) {
        TocItem item = new TocItem();
        item.parent = parent;
        item.name = "";
        toc.add(item);
        return item;
    }

    /** Splits markup into tags and text runs; names lose any namespace prefix and are lower case. */
    private static List<Token> tokens(String markup) {
        List<Token> tokens = new ArrayList<>();
        Matcher matcher = TAG.matcher(markup);
        int last = 0;
        while (matcher.find()) {
            if (matcher.start() > last) {
                tokens.add(textToken(markup.substring(last, matcher.start())));
            }
            last = matcher.end();
            if (matcher.group(2) == null) {
                if (matcher.group().startsWith("<![CDATA[")) {
                    Token token = new Token();
                    token.text = matcher.group().substring(9, matcher.group().length() - 3);
                    tokens.add(token);
                }
                continue;
            }
            Token token = new Token();
            token.name = localName(matcher.group(2)).toLowerCase();
            token.end = !matcher.group(1).isEmpty();
            token.empty = !matcher.group(4).isEmpty();
            Matcher attribute = ATTRIBUTE.matcher(matcher.group(3));
            while (attribute.find()) {
                String value = attribute.group(2) != null ? attribute.group(2) : attribute.group(3);
                token.attributes.put(localName(attribute.group(1)), decode(value));
            }
            tokens.add(token);
            if (token.empty) {
                Token end = new Token();
                end.name = token.name;
                end.end = true;
                tokens.add(end);
            }
        }
        if (last < markup.length()) {
            tokens.add(textToken(markup.substring(last)));
        }
        return tokens;
    }

    private static Token textToken(String raw) {
        Token token = new Token();
        token.text = decode(raw);
        return token;
    }

    private static String localName(String name) {
        return name.substring(name.indexOf(':') + 1);
    }

    private static String decode(String raw) {
        if (raw.indexOf('&') < 0) {
            return raw;
        }
        Matcher matcher = ENTITY.matcher(raw);
        StringBuffer decoded = new StringBuffer();
        while (matcher.find()) {
            String entity = matcher.group(1);
            String value = ENTITIES.get(entity);
            try {
                if (entity.startsWith("#x") || entity.startsWith("#X")) {
                    value = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
                } else if (entity.startsWith("#")) {
                    value = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
                }
            } catch (IllegalArgumentException e) {
                // not a character: kept as written
            }
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(decoded);
        return decoded.toString();
    }

    private static String folder(String path) {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    /** A zip path for an href relative to folder; a fragment is kept. */
    private static String resolve(String folder, String href) {
        if (href == null) {
            return null;
        }
        String fragment = "";
        int hash = href.indexOf('#');
        if (hash >= 0) {
            fragment = href.substring(hash);
            href = href.substring(0, hash);
        }
        try {
            href = URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            // kept as written
        }
        Deque<String> parts = new ArrayDeque<>();
        for (String part : (href.startsWith("/") ? href : folder + href).split("/")) {
            if (part.equals("..")) {
                parts.pollLast();
            } else if (!part.isEmpty() && !part.equals(".")) {
                parts.addLast(part);
            }
        }
        return String.join("/", parts) + fragment;
    }

    private static String read(ZipFile zip, String path) throws IOException {
        ZipEntry entry = zip.getEntry(path);
        if (entry == null) {
            throw new IOException("Missing " + path);
        }
        return readEntry(zip, entry);
    }

    private static String readEntry(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            return text.startsWith("\ufeff") ? text.substring(1) : text;
        }
    }
}
