/*
 * Builds an old-to-new class name map from the arguments after IN and OUT, wraps it in an ASM
 * Remapper that returns unknown names unchanged, remaps a folder or jar with RemappingUtil, and
 * prints the report.
 */
import dorriria.lib.remap.RemapReport;
import dorriria.lib.remap.RemappingUtil;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.objectweb.asm.commons.Remapper;

// Renames classes in a jar or folder IN into OUT; each argument after them is a pair a/Old=b/New.
public class Remap {
    public static void main(String[] args) throws Exception {
        Map<String, String> names = new HashMap<>();
        // Starts at 2 because args[0] and args[1] are IN and OUT; if two pairs share an old name,
        // the later pair wins.
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=");
            names.put(pair[0], pair[1]);
        }
        Remapper remapper = new Remapper() {
            public String map(String name) {
                return names.getOrDefault(name, name);
            }
        };
        File in = new File(args[0]), out = new File(args[1]);
        // The input's type alone picks the method, so a folder IN takes remapDir and anything
        // else, including a missing path, goes to remapJar.
        RemapReport report = in.isDirectory() ? RemappingUtil.remapDir(remapper, in, out) : RemappingUtil.remapJar(remapper, in, out);
        System.out.println("remapped: " + report.remapped + "\nskipped: " + report.skipped
                + "\nshouldHaveBeenMapped: " + report.shouldHaveBeenMapped);
    }
}
