// Build helper, run by pom.xml at generate-sources (java build/AndroidResources.java BASEDIR TARGET GEN AAPT FRAMEWORK).
// Stands in for the Android Gradle plugin's resource steps on a plain JVM build:
//  1. unpacks each AAR listed in target/aar-runtime.txt / aar-test.txt (Maven resolution order) into target/aar/<name>,
//     its classes.jar and libs/*.jar into target/classes (test-only AARs: target/test-classes);
//  2. patches the aapt2-era forms that aapt v1 rejects in the unpacked res;
//  3. runs aapt v1 over the app res (first: it wins on a clash) and each AAR's res -> R.java and target/app.ap_;
//  4. makes the app R's nested classes non-final and writes, for each AAR package, an R whose nested classes
//     extend the app's (library code reads e.g. com.google.android.material.R$attr; the JVM finds the fields);
//  5. writes com/android/tools/test_config.properties for Robolectric's binary resources mode.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {
    static Path base, target, gen;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = Paths.get(args[1]).toAbsolutePath();
        gen = Paths.get(args[2]).toAbsolutePath();
        String aapt = args[3], framework = args[4];

        List<Path> runtime = list(target.resolve("aar-runtime.txt"));
        List<Path> testOnly = list(target.resolve("aar-test.txt"));
        testOnly.removeAll(runtime);
        List<Path> unpacked = new ArrayList<>();
        for (Path aar : runtime) unpacked.add(unpack(aar, target.resolve("classes")));
        for (Path aar : testOnly) unpack(aar, target.resolve("test-classes"));

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        String appPackage = packageOf(manifest);
        Path apk = target.resolve("app.ap_"), out = target.resolve("aapt"), rawGen = out.resolve("gen");
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", framework));
        List<Path> inputs = new ArrayList<>(List.of(manifest));
        List<Path> res = new ArrayList<>(), assets = new ArrayList<>();
        res.add(base.resolve("src/main/res"));
        assets.add(base.resolve("src/main/assets"));
        for (Path dir : unpacked) { res.add(dir.resolve("res")); assets.add(dir.resolve("assets")); }
        for (Path dir : res) if (Files.isDirectory(dir)) { cmd.add("-S"); cmd.add(dir.toString()); inputs.add(dir); }
        for (Path dir : assets) if (Files.isDirectory(dir)) { cmd.add("-A"); cmd.add(dir.toString()); inputs.add(dir); }
        cmd.addAll(List.of("-J", rawGen.toString(), "--output-text-symbols", out.toString(), "-F", apk.toString()));

        // aapt only when an input changed since the last run with the same command
        Path stamp = out.resolve("command.txt");
        String command = String.join("\n", cmd);
        boolean fresh = Files.exists(apk) && Files.exists(stamp) && Files.readString(stamp).equals(command)
                && newest(inputs) < Files.getLastModifiedTime(apk).toMillis();
        if (!fresh) {
            deleteTree(rawGen);
            Files.createDirectories(rawGen);
            Process p = new ProcessBuilder(cmd).inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
            Files.writeString(stamp, command);
        }

        // app R with non-final nested classes, and one R per library package extending them
        Path rawR = rawGen.resolve(appPackage.replace('.', '/')).resolve("R.java");
        String appR = Files.readString(rawR).replace("public static final class ", "public static class ");
        Map<String, String> sources = new TreeMap<>();
        sources.put(appPackage, appR);
        List<String> types = new ArrayList<>();
        Matcher m = Pattern.compile("public static class (\\w+)").matcher(appR);
        while (m.find()) types.add(m.group(1));
        for (Path dir : unpacked) {
            Path libManifest = dir.resolve("AndroidManifest.xml");
            if (!Files.exists(libManifest)) continue;
            String pkg = packageOf(libManifest);
            if (pkg == null || sources.containsKey(pkg)) continue;
            StringBuilder sb = new StringBuilder("package ").append(pkg)
                    .append(";\n\n/** Resource ids of this library: those of the app's merged R. */\npublic final class R {\n");
            for (String t : types)
                sb.append("    public static class ").append(t).append(" extends ").append(appPackage)
                        .append(".R.").append(t).append(" {}\n");
            sources.put(pkg, sb.append("}\n").toString());
        }
        Set<Path> written = new HashSet<>();
        for (Map.Entry<String, String> e : sources.entrySet()) {
            Path file = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            writeIfChanged(file, e.getValue());
            written.add(file);
        }
        if (Files.isDirectory(gen))   // drop R classes of packages no longer present
            try (Stream<Path> s = Files.walk(gen)) {
                for (Path f : s.filter(f -> f.toString().endsWith(".java") && !written.contains(f)).collect(Collectors.toList()))
                    Files.delete(f);
            }

        writeIfChanged(target.resolve("test-classes/com/android/tools/test_config.properties"),
                "android_merged_manifest=" + manifest + "\n"
                        + "android_resource_apk=" + apk + "\n"
                        + "android_custom_package=" + appPackage + "\n");
    }

    /** Unpacks one AAR (once per AAR file version) and its jars into {@code classes}; returns its folder. */
    static Path unpack(Path aar, Path classes) throws IOException {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = target.resolve("aar").resolve(name), done = dir.resolve(".unpacked");
        if (Files.exists(done) && Files.getLastModifiedTime(done).compareTo(Files.getLastModifiedTime(aar)) >= 0)
            return dir;
        deleteTree(dir);
        unzip(Files.newInputStream(aar), dir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs")))
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(f -> f.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        for (Path jar : jars) unzip(Files.newInputStream(jar), classes);
        if (Files.isDirectory(dir.resolve("res"))) patchRes(dir.resolve("res"));
        Files.writeString(done, aar.toString());
        return dir;
    }

    /** aapt v1 rejects three aapt2-era forms that some AARs use; rewrite them in the unpacked copy. */
    static void patchRes(Path res) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path f : files) {
            String folder = f.getParent().getFileName().toString(), text = Files.readString(f), patched = text;
            if (folder.startsWith("values")) {
                // <id name="x"/> -> <item type="id" name="x"/>
                patched = patched.replaceAll("<id\\s+name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // a format on an android: attr (inside a declare-styleable) -> no format
                patched = patched.replaceAll("(<attr\\s+name=\"android:[^\"]*\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]*\")", "<attr $1");
            } else if (folder.startsWith("layout")) {
                // forward references to ids defined later in the layout
                patched = patched.replace("\"@id/", "\"@+id/");
            }
            if (!patched.equals(text)) Files.writeString(f, patched);
        }
    }

    static void unzip(InputStream in, Path dest) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                // a module descriptor in the output folder would make the compilers treat it as a named module
                if (n.endsWith("module-info.class") || n.startsWith("META-INF/versions/")) continue;
                Path p = dest.resolve(n).normalize();
                if (!p.startsWith(dest)) throw new IOException("bad zip entry " + n);
                if (e.isDirectory()) { Files.createDirectories(p); continue; }
                Files.createDirectories(p.getParent());
                Files.copy(zip, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static List<Path> list(Path file) throws IOException {
        List<Path> r = new ArrayList<>();
        if (!Files.exists(file)) return r;
        for (String s : Files.readString(file).trim().split(Pattern.quote(File.pathSeparator)))
            if (!s.isBlank()) r.add(Paths.get(s.trim()));
        return r;
    }

    static String packageOf(Path manifest) throws IOException {
        Matcher m = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL)
                .matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static long newest(List<Path> paths) throws IOException {
        long t = 0;
        for (Path p : paths)
            try (Stream<Path> s = Files.walk(p)) {
                for (Path f : (Iterable<Path>) s::iterator) t = Math.max(t, Files.getLastModifiedTime(f).toMillis());
            }
        return t;
    }

    static void writeIfChanged(Path file, String text) throws IOException {
        if (Files.exists(file) && Files.readString(file).equals(text)) return;
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
