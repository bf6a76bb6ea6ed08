// Build helper run with `java AndroidTool.java` (JDK only), since Maven has no Android plugin here.
//   unpack <aar-files> <classes-out> <aars-out>: extracts each AAR's classes.jar and libs/*.jar into
//     classes-out, and its res/, R.txt and AndroidManifest.xml into aars-out/<name>/.
//   aapt <manifest> <app-res> <gen> <resources.ap_> <test-config-dir> <aars-out>...: runs aapt over
//     the app's and every AAR's res to make all R classes, and writes Robolectric's test_config.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Turns AAR archives into inputs a JDK-only build can use, in one of two modes picked by the first
 * argument. Unpack merges every AAR's jars into one shared class tree and copies each AAR's
 * resources into its own folder, patching values XML on the way. The aapt mode reads those
 * folders: it adds each res directory as an overlay, collects package names for extra R classes,
 * runs aapt once and writes the test config. Unpack must run first so those folders exist.
 */
public class AndroidTool {
    public static void main(String[] a) throws Exception {
        // Any first argument other than "unpack" runs aapt, which reads a[1] to a[5] by position.
        if (a[0].equals("unpack")) unpack(Path.of(a[1]), Path.of(a[2]), Path.of(a[3]));
        else aapt(a);
    }

    static void unpack(Path aarFiles, Path classes, Path aars) throws IOException {
        Files.createDirectories(classes);
        // A missing AAR directory is not an error; the classes directory already exists, so later
        // steps find it empty.
        if (!Files.isDirectory(aarFiles)) return;
        try (var files = Files.list(aarFiles)) {
            for (Path aar : files.filter(p -> p.toString().endsWith(".aar")).toList()) {
                // For example "core-1.0.aar" gives the folder "core-1.0"; only a trailing ".aar"
                // is removed.
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path out = aars.resolve(name);
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        // Jars from all AARs land in one shared directory, so a class found in two
                        // AARs keeps the copy extracted last.
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            try (InputStream in = zip.getInputStream(e)) { extractJar(in, classes); }
                        } else if (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                            Path f = out.resolve(n);
                            Files.createDirectories(f.getParent());
                            byte[] data = zip.getInputStream(e).readAllBytes();
                            // Only XML under res/values* is rewritten; all other resources are
                            // copied byte for byte.
                            if (n.startsWith("res/values") && n.endsWith(".xml")) data = fixValues(data);
                            Files.write(f, data);
                        }
                    }
                }
            }
        }
    }

    /** aapt v1 with the API 29 framework rejects these two forms that newer AARs use. */
    static byte[] fixValues(byte[] data) {
        String s = new String(data, StandardCharsets.UTF_8);
        // Rewrites a self-closing <id name="x"/> as <item name="x" type="id"/>; an <id> element
        // with a body is left unchanged.
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
        s = s.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static void extractJar(InputStream in, Path classes) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Skips jar manifests, module descriptors and META-INF/versions entries so they do not
            // pile up in the shared flat class tree.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
                    || n.startsWith("META-INF/versions/")) continue;
            Path f = classes.resolve(n);
            Files.createDirectories(f.getParent());
            // Copies only the current entry's bytes; REPLACE_EXISTING lets a later jar overwrite a
            // duplicate instead of failing.
            Files.copy(zin, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void aapt(String[] a) throws Exception {
        Path manifest = Path.of(a[1]).toAbsolutePath(), gen = Path.of(a[3]), apk = Path.of(a[4]).toAbsolutePath();
        Files.createDirectories(gen);
        Files.createDirectories(apk.getParent());
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", manifest.toString(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-J", gen.toString(), "-F", apk.toString(),
                "--min-sdk-version", "24", "--target-sdk-version", "34", "-S", a[2]));
        Set<String> packages = new TreeSet<>();
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        // Arguments from index 6 on are AAR output roots; any that is not a directory is skipped.
        for (int i = 6; i < a.length; i++) {
            if (!Files.isDirectory(Path.of(a[i]))) continue;
            try (var dirs = Files.list(Path.of(a[i]))) {
                // Sorting gives a fixed -S overlay order, so repeated runs pass aapt the same
                // command.
                for (Path d : dirs.sorted().toList()) {
                    if (Files.isDirectory(d.resolve("res"))) { cmd.add("-S"); cmd.add(d.resolve("res").toString()); }
                    Path r = d.resolve("R.txt"), m = d.resolve("AndroidManifest.xml");
                    // Only AARs with a non-empty R.txt and a manifest get an extra R package; a
                    // manifest without a package attribute adds nothing.
                    if (Files.exists(r) && Files.size(r) > 0 && Files.exists(m)) {
                        Matcher mt = pkg.matcher(Files.readString(m));
                        // The TreeSet drops duplicate packages and keeps them sorted for the
                        // colon-joined list.
                        if (mt.find()) packages.add(mt.group(1));
                    }
                }
            }
        }
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // With inheritIO, aapt's output appears directly; a non-zero exit stops the run before the
        // config is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Path cfg = Path.of(a[5], "com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=com.garmeto.gabp\n");
    }
}
