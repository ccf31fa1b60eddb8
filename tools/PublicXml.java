/*
 * Reads the int fields of each nested class of the generated R file into type-to-name-to-id maps,
 * then walks the resource tree, copying every file and collecting the names that each file or
 * values entry defines. Collected names are keyed by their underscore spelling so they can be
 * looked up in the R maps, while the original spelling is kept for the output. Every R id name is
 * also written out as an id item and added to the defined set, so ids that no resource declares
 * still get pinned. Defined names with no R entry are reported on stderr and left unpinned, and
 * the output is ordered by type, then by key.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step: copies res/ to the build folder and writes values/public.xml there, which pins each
 * resource that res/ defines to the id that the first commit's R.java gives it, so that aapt's
 * numbers are R.java's. Every id of R.java is defined (values/public_ids.xml) and pinned.
 * Usage: java tools/PublicXml.java R.java src/main/res target/res
 */
public class PublicXml {
    private static final Pattern CLASS = Pattern.compile("public static final class (\\w+) \\{");
    private static final Pattern FIELD = Pattern.compile("public static final int (\\w+) = (-?\\d+);");
    private static final Pattern VALUE = Pattern.compile(
            "<(string-array|integer-array|string|color|dimen|style|bool|integer|array|plurals|attr|item)\\b([^>]*)>");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");
    private static final Pattern TYPE = Pattern.compile("\\btype=\"([^\"]+)\"");

    public static void main(String[] args) throws IOException {
        Map<String, Map<String, Integer>> ids = readR(Paths.get(args[0]));
        Path res = Paths.get(args[1]);
        Path out = Paths.get(args[2]);
        // Clearing the output first keeps files that were removed from res from lingering in the
        // copy.
        deleteTree(out);
        Files.createDirectories(out.resolveSibling("aapt-r")); // aapt -J writes its R.java there
        Map<String, Map<String, String>> defined = new TreeMap<>();
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path target = out.resolve(res.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
                String dir = f.getParent().getFileName().toString();
                // A qualified folder maps to its bare type, so drawable-hdpi gives drawable and
                // values-fr gives values.
                String type = dir.split("-")[0];
                if (type.equals("values")) {
                    readValues(f, defined);
                } else {
                    // Strips the last extension and a nine-patch .9, so ic_bg.9.png and ic_bg.png
                    // both give ic_bg, while a.b.png gives a.b.
                    String name = f.getFileName().toString().replaceFirst("(\\.9)?\\.[^.]+$", "");
                    define(defined, type.equals("mipmap") ? "mipmap" : type, name);
                }
            }
        }
        StringBuilder idXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Keys here already use R's underscore spelling.
        for (String name : ids.getOrDefault("id", Map.of()).keySet()) {
            idXml.append("    <item type=\"id\" name=\"").append(name).append("\"/>\n");
            define(defined, "id", name);
        }
        Files.createDirectories(out.resolve("values"));
        Files.write(out.resolve("values/public_ids.xml"), (idXml + "</resources>\n").getBytes(StandardCharsets.UTF_8));

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, Map<String, String>> type : defined.entrySet()) {
            Map<String, Integer> known = ids.getOrDefault(type.getKey(), Map.of());
            for (Map.Entry<String, String> e : type.getValue().entrySet()) {
                Integer id = known.get(e.getKey());
                if (id == null) {
                    System.err.println("PublicXml: " + type.getKey() + "/" + e.getValue() + " has no id in R.java");
                    continue;
                }
                // %08x prints the int's two's-complement bits, so 2131034112 becomes 0x7f050000.
                xml.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n",
                        type.getKey(), e.getValue(), id));
            }
        }
        Files.write(out.resolve("values/public.xml"), (xml + "</resources>\n").getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Map<String, Integer>> readR(Path r) throws IOException {
        Map<String, Map<String, Integer>> ids = new LinkedHashMap<>();
        // Stays null until the first class header, so fields above it are ignored.
        String type = null;
        for (String line : Files.readAllLines(r, StandardCharsets.UTF_8)) {
            Matcher c = CLASS.matcher(line);
            if (c.find()) {
                type = c.group(1);
                // A repeated class name replaces the ids gathered under the earlier one.
                ids.put(type, new LinkedHashMap<>());
                continue;
            }
            Matcher f = FIELD.matcher(line);
            // Styleable fields are indices into attribute arrays rather than resource ids, and its
            // int[] fields never match FIELD.
            if (type != null && !type.equals("styleable") && f.find()) {
                ids.get(type).put(f.group(1), Integer.parseInt(f.group(2)));
            }
        }
        return ids;
    }

    private static void readValues(Path f, Map<String, Map<String, String>> defined) throws IOException {
        Matcher m = VALUE.matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
        while (m.find()) {
            Matcher name = NAME.matcher(m.group(2));
            // Entries that reference framework names such as android:textColor define nothing of
            // their own.
            if (!name.find() || name.group(1).startsWith("android:")) {
                continue;
            }
            String type = m.group(1);
            // A typed item takes its type from the attribute, so an item with type id and name x
            // defines id/x.
            if (type.equals("item")) {
                Matcher t = TYPE.matcher(m.group(2));
                if (!t.find()) {
                    continue; // an item of a style or an array
                }
                type = t.group(1);
            } else if (type.endsWith("-array")) {
                // Both array kinds are folded into the single array type.
                type = "array";
            }
            define(defined, type, name.group(1));
        }
    }

    /** R.java spells a dot of a resource's name as an underscore. */
    private static void define(Map<String, Map<String, String>> defined, String type, String name) {
        // Theme.App is stored under key Theme_App with value Theme.App. A name defined again in
        // another qualifier folder overwrites the same entry, so it is emitted once.
        defined.computeIfAbsent(type, k -> new TreeMap<>()).put(name.replace('.', '_'), name);
    }

    private static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) {
            return;
        }
        try (Stream<Path> files = Files.walk(p)) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when its turn comes; failed deletes are ignored.
            files.sorted((a, b) -> b.compareTo(a)).forEach(x -> x.toFile().delete());
        }
    }
}
