/*
 * Reads the UTF-8 source line by line and writes two strings with writeUTF. The first is every
 * text joined end to end. The second has one char per text holding that text's length, so a reader
 * can cut the first string apart again.
 */
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Writes the string table the game loads (StringTable.loadStrings) from its readable source: one
 * text a line, "\n" standing for a line break. Run from the project's root:
 * java src/main/lng/MakeLng.java src/main/lng/en.txt src/main/resources/en.lng
 */
public class MakeLng {
    public static void main(String[] args) throws Exception {
        List<String> texts = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
        StringBuilder all = new StringBuilder(), lengths = new StringBuilder();
        for (String text : texts) {
            // Only the two-character sequence backslash-n is replaced, so a source line a\nb,
            // which is 4 chars, is stored as 3.
            String t = text.replace("\\n", "\n");
            all.append(t);
            lengths.append((char) t.length());
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]))) {
            out.writeUTF(all.toString());
            out.writeUTF(lengths.toString());
        }
    }
}
