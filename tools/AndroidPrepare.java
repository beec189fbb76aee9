/*
 * Prepares Android inputs for a plain Java build. main walks the AARs in target/aar/main and
 * target/aar/test in name order, optionally jetifies each one, unpacks its jars into the scope's
 * class directory and its manifest and resources into target/android/aar/NAME. For main-scope AARs
 * it also merges the manifest into the app's own and collects their resource directories and
 * packages. It then writes the merged manifest and runs aapt to generate R sources and
 * resources.apk. The static paths base, target and android are set at the top of main and are read
 * by the later helpers.
 */
import java.io.*;
import java.lang.reflect.Method;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
 * target/aar (classes into target/classes, test AARs into target/test-classes), jetifies the ones built on
 * the old support library, merges the manifests and runs Debian's aapt to make R and the resource apk.
 * Usage: java -cp target/jetifier/* tools/AndroidPrepare.java BASEDIR
 */
public class AndroidPrepare {
    /**
     * Namespace URI used to read android:name when keying manifest elements for de-duplication.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * An AAR whose file name contains any of these substrings is jetified before it is unpacked.
     */
    static final List<String> JETIFY = List.of("recyclerviewfastscroller");
    /**
     * These are null until main assigns them, so appId and the other helpers only work after main
     * has started.
     */
    static Path base, target, android;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        android = target.resolve("android");
        Files.createDirectories(android);
        String appId = appId();
        Path merged = android.resolve("AndroidManifest.xml");
        Document manifest = parse(base.resolve("src/main/AndroidManifest.xml"));
        List<String> resDirs = new ArrayList<>(List.of(base.resolve("src/main/res").toString()));
        Set<String> packages = new TreeSet<>();
        for (String scope : List.of("main", "test")) {
            Path dir = target.resolve("aar").resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            List<Path> aars = new ArrayList<>();
            try (DirectoryStream<Path> s = Files.newDirectoryStream(dir, "*.aar")) { s.forEach(aars::add); }
            // The order is fixed so results are repeatable: in mergeInto the first library to
            // declare an element wins, while in unzipJar a later jar overwrites an earlier one's
            // class file.
            Collections.sort(aars);
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                // The jetified copy is cached under target/android/jetified and reused on later
                // runs.
                if (JETIFY.stream().anyMatch(name::contains)) aar = jetify(aar, android.resolve("jetified").resolve(name + ".aar"));
                Path out = android.resolve("aar").resolve(name);
                // The stamp is per scope, so an AAR already unpacked for main is unpacked again
                // when it is seen under test.
                Path stamp = out.resolve(".unpacked-" + scope);
                // Unpacking is redone when the classes directory is missing as well, because the
                // copied class files live outside out and can vanish without the stamp going away.
                if (!Files.exists(stamp) || !Files.exists(classes)) {
                    deleteTree(out);
                    unpack(aar, out, classes);
                    // An AAR with no manifest or res entries leaves out uncreated, and createFile
                    // needs the directory to exist.
                    Files.createDirectories(out);
                    Files.createFile(stamp);
                }
                // Test AARs contribute classes only, not manifest entries or resources.
                if (!scope.equals("main")) continue;
                Path aarManifest = out.resolve("AndroidManifest.xml");
                if (Files.exists(aarManifest)) {
                    Document lib = parse(aarManifest);
                    mergeInto(manifest, lib);
                    Path res = out.resolve("res");
                    // A res directory holding only empty subdirectories is not passed to aapt, and
                    // its package gets no R class.
                    if (Files.isDirectory(res) && hasFiles(res)) {
                        resDirs.add(res.toString());
                        packages.add(lib.getDocumentElement().getAttribute("package"));
                    }
                }
            }
        }
        Element root = manifest.getDocumentElement();
        root.setAttribute("package", appId);
        stripTools(root);
        // The ${applicationId} placeholder is replaced in the serialized text, so it is filled in
        // everywhere, including attributes copied from libraries.
        String text = toString(manifest).replace("${applicationId}", appId);
        Files.writeString(merged, text);
        // The app's R already goes to this package through --custom-package, so it is not listed
        // again as an extra package.
        packages.remove("com.evsanex");

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", merged.toString(), "--custom-package", "com.evsanex",
                "-I", FRAMEWORK));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        cmd.addAll(List.of("-J", gen.toString(), "-F", android.resolve("resources.apk").toString()));
        // aapt takes the extra packages as one colon-joined argument, for example "a.b:c.d", and
        // writes an R class for each.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero aapt exit fails the build and shows the full command line.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
    }

    static String appId() throws IOException {
        String src = Files.readString(base.resolve("src/main/java/com/evsanex/BuildConfig.java"));
        // 18 is the length of the text APPLICATION_ID = " itself, so i points at the first
        // character of the quoted value, and the value runs up to the next quote.
        int i = src.indexOf("APPLICATION_ID = \"") + 18;
        return src.substring(i, src.indexOf('"', i));
    }

    /**
     * Runs the jetifier through reflection, so it needs only the jetifier jars on the runtime
     * classpath. The output path also serves as the cache: if it exists, nothing is rerun.
     */
    static Path jetify(Path from, Path to) throws Exception {
        if (Files.exists(to)) return to;
        Files.createDirectories(to.getParent());
        Class<?> parser = Class.forName("com.android.tools.build.jetifier.core.config.ConfigParser");
        Object config = parser.getMethod("loadDefaultConfig").invoke(parser.getField("INSTANCE").get(null));
        Class<?> processor = Class.forName("com.android.tools.build.jetifier.processor.Processor");
        Object companion = processor.getField("Companion").get(null);
        // createProcessor3$default is Kotlin's synthetic default-argument variant. It takes the
        // companion, the explicit arguments, a bitmask and a trailing null.
        Method create = Arrays.stream(companion.getClass().getMethods())
                .filter(m -> m.getName().equals("createProcessor3$default")).findFirst().orElseThrow();
        Object proc = create.invoke(null, companion, config, false, false, false, false, false, null, 0x7e, null);
        Class<?> mapping = Class.forName("com.android.tools.build.jetifier.processor.FileMapping");
        Object map = mapping.getConstructor(File.class, File.class).newInstance(from.toFile(), to.toFile());
        // This transforms the single from-to mapping and writes the rewritten AAR to the to path.
        processor.getMethod("transform", Set.class, boolean.class).invoke(proc, Set.of(map), true);
        return to;
    }

    static void unpack(Path aar, Path out, Path classes) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    // The nested jar is buffered first because closing unzipJar's own
                    // ZipInputStream would otherwise close the outer AAR stream.
                    unzipJar(new ByteArrayInputStream(zip.readAllBytes()), classes);
                } else if (n.equals("AndroidManifest.xml") || n.startsWith("res/")) {
                    Path f = out.resolve(n);
                    Files.createDirectories(f.getParent());
                    byte[] data = zip.readAllBytes();
                    // Only values XML files are rewritten. For example, <id name="foo"/> becomes
                    // <item type="id" name="foo"/>.
                    if (n.startsWith("res/values") && n.endsWith(".xml")) {
                        // aapt v1 knows ids only as <item type="id" .../>
                        data = new String(data, "UTF-8").replaceAll("<id name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                .getBytes("UTF-8");
                    }
                    Files.write(f, data);
                }
            }
        }
    }

    static void unzipJar(InputStream in, Path classes) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                String n = e.getName();
                // && binds tighter than ||, so directories and META-INF entries are skipped, but
                // META-INF/services files are kept so service loader registrations survive.
                if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/")) continue;
                Path f = classes.resolve(n);
                Files.createDirectories(f.getParent());
                // The copy reads only up to the end of the current entry. A class that is already
                // present from an earlier jar is overwritten.
                Files.copy(jar, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Requires the app manifest to have an application element. Seeding seen with the app's own
     * entries means the app's declarations always win over library ones. Only uses-permission
     * elements and application children are taken from libraries; other top-level library elements
     * are dropped.
     */
    static void mergeInto(Document app, Document lib) {
        Element appRoot = app.getDocumentElement();
        Element appApplication = (Element) appRoot.getElementsByTagName("application").item(0);
        Set<String> seen = new HashSet<>();
        for (Node n = appRoot.getFirstChild(); n != null; n = n.getNextSibling()) key(n, seen);
        for (Node n = appApplication.getFirstChild(); n != null; n = n.getNextSibling()) key(n, seen);
        Element libRoot = lib.getDocumentElement();
        for (Node n = libRoot.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && e.getTagName().equals("uses-permission") && key(e, seen)) {
                // Permissions go before application so they stay ahead of it in the merged
                // manifest.
                appRoot.insertBefore(app.importNode(e, true), appApplication);
            } else if (n instanceof Element e && e.getTagName().equals("application")) {
                for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c instanceof Element ce && key(ce, seen)) appApplication.appendChild(app.importNode(ce, true));
                }
            }
        }
    }

    /** Remembers an element by tag and name; false if it was already there. */
    static boolean key(Node n, Set<String> seen) {
        if (!(n instanceof Element e)) return false;
        // An element with no android:name is keyed as "tag:", so only the first such element of
        // each tag is kept. For example, two activity elements without a name collapse into one.
        return seen.add(e.getTagName() + ":" + e.getAttributeNS(ANDROID, "name"));
    }

    static void stripTools(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        // The loop runs backwards because removing an attribute shifts the later indices of the
        // live NamedNodeMap.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if ("http://schemas.android.com/tools".equals(a.getNamespaceURI())
                    || a.getName().equals("xmlns:tools")) e.removeAttributeNode(a);
        }
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element ce) stripTools(ce);
    }

    static Document parse(Path p) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed so that getAttributeNS and getNamespaceURI see the android
        // and tools namespaces.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(p.toFile());
    }

    static String toString(Document d) throws Exception {
        StringWriter w = new StringWriter();
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(d), new StreamResult(w));
        return w.toString();
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (var s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var s = Files.walk(dir)) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
