import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step: makes the res/ of the AARs unpacked under the folder given readable by Debian's aapt (v1), which
 * knows the framework only up to API 29 and none of aapt2's additions:
 * - res folders for API 31 and up (they name framework resources aapt v1 cannot see) are dropped;
 * - {@code <macro>} declarations are dropped and each {@code @macro/name} reference gets the macro's value;
 * - a layout's {@code @id/x} that the layout declares only further down becomes {@code @+id/x};
 * - a {@code <dimen>} given as a fraction becomes an item of type dimen with format fraction.
 */
public class AaptOneResources {
    private static final Pattern NEW_API_FOLDER = Pattern.compile(".*-v(3[1-9]|[4-9][0-9])$");
    private static final Pattern DECLARATION = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
    private static final Pattern REFERENCE = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    private static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>");

    public static void main(String[] args) throws IOException {
        Path aars = Path.of(args[0]);
        try (Stream<Path> walk = Files.walk(aars)) {
            for (Path dir : walk.filter(p -> Files.isDirectory(p) && p.getParent().getFileName().toString().equals("res")
                    && NEW_API_FOLDER.matcher(p.getFileName().toString()).matches()).toList()) {
                try (Stream<Path> inside = Files.walk(dir)) {
                    for (Path p : inside.sorted(Comparator.reverseOrder()).toList()) {
                        Files.delete(p);
                    }
                }
            }
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(aars)) {
            files = walk.filter(p -> p.toString().endsWith(".xml") && p.toString().contains("/res/")).toList();
        }
        Map<String, String> macros = new HashMap<>();
        for (Path file : files) {
            Matcher m = DECLARATION.matcher(Files.readString(file, StandardCharsets.UTF_8));
            while (m.find()) {
                macros.put(m.group(1), m.group(2).trim());
            }
        }
        for (Path file : files) {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            String expanded = DECLARATION.matcher(text).replaceAll("");
            expanded = REFERENCE.matcher(expanded).replaceAll(r -> Matcher.quoteReplacement(macros.get(r.group(1))));
            expanded = FRACTION_DIMEN.matcher(expanded).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            if (file.getParent().getFileName().toString().startsWith("layout")) {
                expanded = expanded.replace("\"@id/", "\"@+id/");
            }
            if (!expanded.equals(text)) {
                Files.writeString(file, expanded, StandardCharsets.UTF_8);
            }
        }
    }
}
