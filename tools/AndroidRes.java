/*
 * Turns the app's resources and a set of library archives into compiled classes, one resource
 * package and per-library R sources. main runs everything in a fixed order: it clears its scratch
 * folders, unpacks each archive, rewrites the copied resource XML in place, builds one aapt
 * command, then maps each library's symbol keys onto the single R.txt that aapt writes. The static
 * paths base, target and work and the ARRAYS set are shared state that main fills before the
 * helpers read them, so pinnedRes must not run before main has set work.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (exec-maven-plugin, generate-sources) as a JDK single-file program:
 *   1. unzips classes.jar (+ libs/*.jar) of every main AAR into target/classes, of test-only AARs into target/test-classes;
 *   2. copies each AAR's res/ and rewrites the few aapt2-only constructs that Debian's aapt (v1) rejects;
 *   3. runs aapt once over app res + all AAR res -> resource apk + full R.txt;
 *   4. writes an R.java per AAR package (only that AAR's R.txt symbols, values from the full table);
 *   5. writes com/android/tools/test_config.properties for Robolectric.
 * Usage: java tools/AndroidRes.java <basedir> <androidJarOrFrameworkApk> <R package>
 */
public class AndroidRes {
  static Path base, target, work;
  /**
   * Holds "type name" keys whose library R.txt line is declared int[]. It is read only when
   * writing a placeholder for a symbol missing from aapt's table, so that an absent styleable
   * array stays an int[] field.
   */
  static final Set<String> ARRAYS = new HashSet<>();

  public static void main(String[] a) throws Exception {
    base = Paths.get(a[0]).toAbsolutePath().normalize();
    Path include = Paths.get(a[1]).toAbsolutePath();
    // Library manifests that declare this package get no generated R, and the same value locates
    // the committed R.java that pinnedRes reads.
    String appRPackage = a.length > 2 ? a[2] : "";
    target = base.resolve("target");
    work = target.resolve("android");
    Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
    Path rSrc = target.resolve("generated-sources/android-r");
    // The scratch and generated-source trees are wiped on every run, so files from archives
    // removed since the last run cannot linger. The classes folders are kept, and unzip overwrites
    // their entries.
    deleteTree(work); deleteTree(rSrc);
    Files.createDirectories(work); Files.createDirectories(classes); Files.createDirectories(testClasses);

    List<Path> mainAars = list(target.resolve("aars/main"), ".aar");
    Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
    // An archive present in both folders, matched by file name, counts as main only, so its
    // classes are unpacked once, into classes.
    List<Path> testOnly = list(target.resolve("aars/test"), ".aar").stream()
        .filter(p -> !mainNames.contains(p.getFileName().toString())).collect(Collectors.toList());

    // 1+2: unpack
    Map<String, Set<String>> pkgSymbols = new TreeMap<>(); // package -> "type name" keys from its R.txt
    List<Path> resDirs = new ArrayList<>();
    for (Path aar : mainAars) {
      // Each archive gets a folder named after its file without the suffix; for example,
      // core-1.0.aar unpacks into work/aar/core-1.0.
      Path dir = work.resolve("aar").resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
      unzip(aar, dir, n -> true);
      extractJars(dir, classes);
      Path manifest = dir.resolve("AndroidManifest.xml");
      Path rtxt = dir.resolve("R.txt");
      // Archives with no manifest, or with an absent or empty R.txt, still contribute classes and
      // res but produce no R class.
      if (Files.exists(manifest) && Files.exists(rtxt) && Files.size(rtxt) > 0) {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (m.find() && !m.group(1).equals(appRPackage)) {
          // Archives that declare the same package merge into one insertion-ordered set, so they
          // share one R.java with no duplicate fields.
          Set<String> s = pkgSymbols.computeIfAbsent(m.group(1), k -> new LinkedHashSet<>());
          // A line such as "int styleable Foo_bar 3" splits into at least three fields and gives
          // the key "styleable Foo_bar". Lines with fewer fields are ignored.
          for (String line : Files.readAllLines(rtxt)) { String[] f = line.split(" "); if (f.length >= 3) { s.add(f[1] + " " + f[2]); if (f[0].equals("int[]")) ARRAYS.add(f[1] + " " + f[2]); } }
        }
      }
      if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
    }
    for (Path aar : testOnly) {
      Path dir = work.resolve("aar-test").resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
      // For test-only archives, only jars are extracted; their res and R.txt are never read.
      unzip(aar, dir, n -> n.equals("classes.jar") || n.startsWith("libs/"));
      extractJars(dir, testClasses);
    }
    boolean oldFramework = include.getFileName().toString().endsWith(".apk"); // Debian framework-res.apk = API 29
    // Folders are deleted before fixAarResources runs, so the XML rewrites never touch -v30 and
    // newer content.
    if (oldFramework) for (Path r : resDirs) dropNewerThan29(r);
    fixAarResources(resDirs, oldFramework);

    // 3: aapt
    Path rUnused = work.resolve("r-app-unused");
    Files.createDirectories(rUnused);
    // The -J folder receives aapt's own R.java, which nothing later reads. --output-text-symbols
    // writes the R.txt parsed below. --auto-add-overlay lets later -S folders add resources that
    // earlier ones lack.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
        "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
        "-I", include.toString(), "-J", rUnused.toString(), "--output-text-symbols", work.toString(),
        "-F", work.resolve("resources.ap_").toString()));
    Path assets = base.resolve("src/main/assets");
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    // The app folder is passed before every library folder.
    cmd.add("-S"); cmd.add(pinnedRes(base.resolve("src/main/res"), base.resolve("src/main/java/" + appRPackage.replace('.', '/') + "/R.java")).toString());
    for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
    Process p;
    try { p = new ProcessBuilder(cmd).redirectErrorStream(true).start(); }
    catch (IOException e) { throw new RuntimeException("aapt not found: run tools/install-aapt.sh (apt-get install -y aapt android-framework-res)", e); }
    if (!Files.exists(include)) throw new RuntimeException(include + " missing: run tools/install-aapt.sh");
    // The output, with stderr merged into it, is read to end of stream before waitFor, so a
    // verbose aapt cannot stall on a full pipe.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    // ResourceType warnings and blank lines are dropped only from the text echoed on failure; the
    // log file keeps the full output.
    String filtered = out.lines().filter(l -> !l.startsWith("ResourceType W") && !l.isBlank()).collect(Collectors.joining("\n"));
    Files.writeString(work.resolve("aapt.log"), out);
    if (rc != 0) { System.err.println(filtered); throw new RuntimeException("aapt failed, rc=" + rc + " (log: " + work.resolve("aapt.log") + ")"); }

    // 4: library R classes
    Map<String, String> table = new HashMap<>(); // "type name" -> full R.txt line
    // The limit of 4 keeps the whole value. For example, "int[] styleable Foo { 0x7f030001,
    // 0x7f030002 }" gives f[3] = "{ 0x7f030001, 0x7f030002 }", which is pasted as a Java array
    // initializer.
    for (String line : Files.readAllLines(work.resolve("R.txt"))) { String[] f = line.split(" ", 4); table.put(f[1] + " " + f[2], line); }
    int missing = 0;
    for (Map.Entry<String, Set<String>> e : pkgSymbols.entrySet()) {
      // A TreeMap keeps the nested classes sorted by type name, so the generated source does not
      // depend on the order of R.txt.
      Map<String, StringBuilder> byType = new TreeMap<>();
      for (String key : e.getValue()) {
        String line = table.get(key);
        String[] k = key.split(" ");
        StringBuilder sb = byType.computeIfAbsent(k[0], t -> new StringBuilder());
        if (line == null) { // stale symbol in a library's R.txt (or dropped for API 29): keep the field so no NoSuchFieldError
          missing++;
          sb.append(ARRAYS.contains(key) ? "    public static int[] " + k[1] + " = {};\n" : "    public static int " + k[1] + " = 0;\n");
          continue;
        }
        String[] f = line.split(" ", 4);
        // The fields are not final, so they are not compile-time constants, and library bytecode
        // reads them at run time instead of inlining them.
        if (f[0].equals("int[]")) sb.append("    public static int[] ").append(f[2]).append(" = ").append(f[3]).append(";\n");
        else sb.append("    public static int ").append(f[2]).append(" = ").append(f[3]).append(";\n");
      }
      StringBuilder src = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
      for (Map.Entry<String, StringBuilder> t : byType.entrySet())
        src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
      src.append("}\n");
      // For example, package androidx.core is written to
      // generated-sources/android-r/androidx/core/R.java.
      Path f = rSrc.resolve(e.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      Files.writeString(f, src.toString());
    }
    if (missing > 0) System.err.println("[android-res] WARNING: " + missing + " library R symbols not in the resource table");

    // 5: Robolectric config
    Properties props = new Properties();
    props.setProperty("android_merged_manifest", base.resolve("src/main/AndroidManifest.xml").toString());
    props.setProperty("android_resource_apk", work.resolve("resources.ap_").toString());
    // An optional fourth argument adds a custom package entry.
    if (a.length > 3) props.setProperty("android_custom_package", a[3]);
    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    try (Writer w = Files.newBufferedWriter(cfg)) { props.store(w, "generated by tools/AndroidRes.java"); }
    System.out.println("[android-res] " + mainAars.size() + " AARs (" + testOnly.size() + " test-only), "
        + pkgSymbols.size() + " R packages, apk " + work.resolve("resources.ap_"));
  }


  /**
   * Copies the app's res/ and adds values/public.xml and values/ids.xml that pin every resource the app writes
   * to the id the committed R.java gives it (aapt v1 needs pinned ids declared, and @+id alone does not count).
   */
  static Path pinnedRes(Path res, Path rJava) throws IOException {
    Path out = work.resolve("app-res");
    deleteTree(out);
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        // Relativizing as a string mirrors the source layout under work/app-res.
        Path t = out.resolve(res.relativize(f).toString());
        Files.createDirectories(t.getParent());
        Files.copy(f, t);
      }
    }
    Map<String, Set<String>> present = new HashMap<>(); // type -> names written by the app (dots as underscores)
    // Matches opening tags whose name attribute comes directly after the tag name, or after a type
    // attribute. For example, <item type="id" name="foo"> yields type id, and <item name="x">
    // without a type yields an empty type.
    Pattern valueP = Pattern.compile("<(string|color|dimen|style|integer|bool|array|string-array|integer-array|plurals|item)\\s+(?:type=\"([a-z]+)\"\\s+)?name=\"([^\"]+)\"");
    Pattern idP = Pattern.compile("@\\+?id/([A-Za-z0-9_]+)");
    try (Stream<Path> s = Files.walk(out)) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        // Qualifiers are stripped from the folder name, so drawable-hdpi gives drawable. The name
        // is cut at the first dot, so icon.9.png gives icon.
        String dir = f.getParent().getFileName().toString(), type = dir.split("-")[0], name = f.getFileName().toString();
        String text = name.endsWith(".xml") ? Files.readString(f) : "";
        if (type.equals("values")) {
          Matcher m = valueP.matcher(text);
          while (m.find()) {
            String t = m.group(1).equals("item") ? (m.group(2) == null ? "" : m.group(2)) : m.group(1);
            // string-array and integer-array fold into array, matching the R class name.
            if (t.endsWith("array")) t = "array";
            // Dots become underscores to match R field names; for example, Theme.App is stored as
            // Theme_App.
            present.computeIfAbsent(t, k -> new HashSet<>()).add(m.group(3).replace('.', '_'));
          }
        } else {
          present.computeIfAbsent(type, k -> new HashSet<>()).add(name.substring(0, name.indexOf('.') < 0 ? name.length() : name.indexOf('.')));
        }
        // Ids are collected from every XML file, both declarations (@+id) and plain references
        // (@id).
        Matcher m = idP.matcher(text);
        while (m.find()) present.computeIfAbsent("id", k -> new HashSet<>()).add(m.group(1));
      }
    }
    // Maps an R field name back to the dotted style name, so that public.xml names the resource as
    // it is declared.
    Map<String, String> resNames = new HashMap<>(); // style R name -> res name
    Pattern styleP = Pattern.compile("<style\\s+name=\"([^\"]+)\"");
    try (Stream<Path> s = Files.walk(out.resolve("values"))) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        Matcher m = styleP.matcher(Files.readString(f));
        while (m.find()) resNames.put(m.group(1).replace('.', '_'), m.group(1));
      }
    } catch (NoSuchFileException e) { /* no values */ }
    StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    // Each class body is taken non-greedily up to the first closing brace indented by four spaces,
    // so this relies on the committed R.java's layout.
    Matcher cls = Pattern.compile("class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(Files.readString(rJava));
    while (cls.find()) {
      String type = cls.group(1);
      // anim, attr and styleable entries are never pinned.
      if (type.equals("anim") || type.equals("attr") || type.equals("styleable")) continue;
      // Only fields with decimal literal values match; fields written in hex are skipped.
      Matcher f = Pattern.compile("public static int (\\w+) = (\\d+);").matcher(cls.group(2));
      while (f.find()) {
        String name = f.group(1);
        // Only names the app itself defines or references are pinned.
        if (!present.getOrDefault(type, Set.of()).contains(name)) continue;
        if (type.equals("id")) ids.append("    <item type=\"id\" name=\"").append(name).append("\" />\n");
        // The value is converted from decimal to lowercase hex; for example, 2131165184 becomes
        // id="0x7f070000".
        pub.append("    <public type=\"").append(type).append("\" name=\"").append(resNames.getOrDefault(name, name))
           .append("\" id=\"0x").append(Integer.toHexString(Integer.parseInt(f.group(2)))).append("\" />\n");
      }
    }
    // Created here in case the app has no values folder.
    Files.createDirectories(out.resolve("values"));
    Files.writeString(out.resolve("values/public.xml"), pub.append("</resources>\n").toString());
    Files.writeString(out.resolve("values/ids.xml"), ids.append("</resources>\n").toString());
    return out;
  }

  /** aapt v1 rejects several aapt2-era constructs found in current AndroidX/Material AARs. */
  /** Linking against API 29: drop -v30+ resource folders (they use android:lStar, @android:color/system_*). */
  static void dropNewerThan29(Path res) throws IOException {
    // An empty suffix lists every entry of res.
    for (Path d : list(res, "")) {
      // The first -vN in the folder name decides; for example, values-v31 is deleted and
      // values-night-v29 is kept.
      Matcher m = Pattern.compile("-v(\\d+)").matcher(d.getFileName().toString());
      if (m.find() && Integer.parseInt(m.group(1)) >= 30) deleteTree(d);
    }
  }

  static void fixAarResources(List<Path> resDirs, boolean oldFramework) throws IOException {
    // Macros are collected from the values files of all folders before any substitution, so a
    // reference in one archive can resolve a macro defined in another.
    Map<String, String> macros = new HashMap<>();
    // Only macros whose body is plain text, with no nested tags, are captured and removed.
    Pattern macroP = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
    List<Path> xmls = new ArrayList<>();
    for (Path r : resDirs) try (Stream<Path> s = Files.walk(r)) { s.filter(f -> f.toString().endsWith(".xml")).forEach(xmls::add); }
    for (Path f : xmls) {
      if (!f.getParent().getFileName().toString().startsWith("values")) continue;
      String t = Files.readString(f), o = t;
      Matcher m = macroP.matcher(t);
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
      // The definitions are stripped, leaving only their collected values.
      t = macroP.matcher(t).replaceAll("");
      // <id name="x"/> shorthand -> <item type="id" name="x"/>
      t = t.replaceAll("<id name=", "<item type=\"id\" name=");
      t = dedupeStyleableAttrs(t);
      // aapt v1 rejects a fraction in <dimen>: <dimen name="x">30%</dimen>
      t = t.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%p?)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
      if (oldFramework) t = t.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
      // A file is rewritten only when some rewrite changed it.
      if (!t.equals(o)) Files.writeString(f, t);
    }
    // aapt v1 does not resolve forward references "@id/x" to an id declared later with "@+id/x"
    for (Path f : xmls) {
      if (f.getParent().getFileName().toString().startsWith("values")) continue;
      String t = Files.readString(f);
      // Every quoted "@id/ in layout-like files becomes "@+id/, which declares the id on first
      // use.
      if (t.contains("\"@id/")) Files.writeString(f, t.replace("\"@id/", "\"@+id/"));
    }
    if (macros.isEmpty()) return;
    Pattern ref = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    for (Path f : xmls) {
      String t = Files.readString(f);
      if (!t.contains("@macro/")) continue;
      // Up to five passes let a macro whose value names another macro resolve. Unknown names are
      // left as they are, so such a file stops after the fifth pass.
      for (int i = 0; i < 5 && t.contains("@macro/"); i++)
        t = ref.matcher(t).replaceAll(mr -> Matcher.quoteReplacement(macros.getOrDefault(mr.group(1), mr.group())));
      Files.writeString(f, t);
    }
  }

  /** aapt2 tolerates an attr listed twice in one declare-styleable; aapt v1 errors "has already been defined". */
  static String dedupeStyleableAttrs(String t) {
    // Each styleable is matched separately and non-greedily, and seen is reset for each one, so
    // the same attr in two different styleables is kept in both.
    Pattern ds = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
    Matcher m = ds.matcher(t);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      String body = m.group(2);
      Set<String> seen = new HashSet<>();
      // aapt v1: an android: attr must not get a format inside a styleable ("has already been defined")
      body = body.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
                 .replaceAll("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"", "<attr name=\"$1\"");
      // An attr is matched either as self-closing or with its body up to the first </attr>, so a
      // duplicate's enum or flag children are removed along with it.
      Matcher am = Pattern.compile("<attr\\s+name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL).matcher(body);
      StringBuilder nb = new StringBuilder();
      while (am.find()) am.appendReplacement(nb, Matcher.quoteReplacement(seen.add(am.group(1)) ? am.group() : ""));
      am.appendTail(nb);
      // quoteReplacement is needed because the styleable body may contain $ or backslashes.
      m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + nb + m.group(3)));
    }
    m.appendTail(out);
    return out.toString();
  }

  static void extractJars(Path aarDir, Path dest) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
    jars.addAll(list(aarDir.resolve("libs"), ".jar"));
    // META-INF entries are skipped, except service registrations and .kotlin_module files.
    for (Path j : jars) unzip(j, dest, n -> !n.startsWith("META-INF/") || n.startsWith("META-INF/services/") || n.endsWith(".kotlin_module"));
  }

  static void unzip(Path zip, Path dest, java.util.function.Predicate<String> want) throws IOException {
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        if (e.isDirectory() || !want.test(e.getName())) continue;
        Path out = dest.resolve(e.getName()).normalize();
        // An entry whose normalized path falls outside dest, such as ../x, is skipped.
        if (!out.startsWith(dest)) continue;
        Files.createDirectories(out.getParent());
        // When entries share a path, later archives overwrite earlier ones, in the sorted order
        // that list returns.
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static List<Path> list(Path dir, String suffix) throws IOException {
    // A missing folder gives an empty, mutable list.
    if (!Files.isDirectory(dir)) return new ArrayList<>();
    // Sorting makes archive processing order, and so overwrite order, the same on every run.
    try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList()); }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    // Reverse order deletes children before their parent folders, which Files.delete requires.
    try (Stream<Path> s = Files.walk(p)) { for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x); }
  }
}
