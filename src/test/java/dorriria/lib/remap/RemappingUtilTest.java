/*
 * Builds the same five files into a jar and into a folder, remaps each and checks the report and
 * the output. It also remaps a single class and checks the error raised for bytes that are not a
 * class file. The classes are made by ASM with only a name and a superclass.
 */
package dorriria.lib.remap;

import static org.junit.Assert.*;

import dorriria.util.file.FileContainer;
import java.io.*;
import java.util.*;
import java.util.jar.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.Remapper;

public class RemappingUtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final Map<String, String> NAMES = Map.of("a/Bar", "b/Bar", "Root", "c/Root");
    static final Remapper REMAPPER = new Remapper() {
        public String map(String name) {
            return NAMES.getOrDefault(name, name);
        }
    };

    static byte[] cls(String name, String superName) {
        // With flag 0 nothing is computed, which is enough because these classes have no methods.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V1_8, 0, name, null, superName, null);
        return writer.toByteArray();
    }

    /**
     * a/x.txt is the one non-class file among them.
     */
    static final Map<String, byte[]> FILES = Map.of("a/Bar.class", cls("a/Bar", "java/lang/Object"), "a/Foo.class",
            cls("a/Foo", "a/Bar"), "Root.class", cls("Root", "a/Bar"), "a/Baz.class", cls("a/Baz", "java/lang/Object"), "a/x.txt", new byte[1]);

    static void fill(FileContainer container, Map<String, byte[]> files) throws Exception {
        for (String path : files.keySet()) container.newEntry(path).writeBytes(files.get(path));
        // ZipWrite must be closed so the jar is complete before remapJar reads it; for Folder this
        // is a no-op.
        container.close();
    }

    static void check(RemapReport report, FileContainer out) throws Exception {
        // Map equality ignores order, so the report's LinkedHashMap can equal Map.of. a/Foo is
        // unmapped but extends the mapped a/Bar, so it is expected as flagged, while a/Baz extends
        // only Object and is expected as skipped.
        assertEquals(NAMES, report.remapped);
        assertEquals(List.of("a/Baz"), report.skipped);
        assertEquals(List.of("a/Foo"), report.shouldHaveBeenMapped);
        Map<String, String> superNames = new HashMap<>();
        for (FileContainer.Entry entry : out.list()) superNames.put(entry.getPath(), new ClassReader(entry.readBytes()).getSuperName());
        // Only the two mapped classes are expected in the output, at their new paths, with Root's
        // superclass changed from a/Bar to b/Bar. A non-class entry would make ClassReader fail.
        assertEquals(Map.of("b/Bar.class", "java/lang/Object", "c/Root.class", "b/Bar"), superNames);
    }

    @Test
    public void remapsJar() throws Exception {
        File in = tmp.newFile(), out = tmp.newFile();
        fill(new FileContainer.ZipWrite(new JarOutputStream(new FileOutputStream(in))), FILES);
        check(RemappingUtil.remapJar(REMAPPER, in, out), new FileContainer.ZipRead(new JarFile(out)));
    }

    @Test
    public void remapsDir() throws Exception {
        File in = tmp.newFolder(), out = tmp.newFolder();
        fill(new FileContainer.Folder(in), FILES);
        check(RemappingUtil.remapDir(REMAPPER, in, out), new FileContainer.Folder(out));
    }

    @Test
    public void remapsClass() throws Throwable {
        assertEquals("c/Root", new ClassReader(RemappingUtil.remapClass(REMAPPER, cls("Root", "a/Bar"))).getClassName());
        // A single zero byte is not a class file.
        assertThrows(RemappingUtil.RemappingError.class, () -> RemappingUtil.remapClass(REMAPPER, new byte[1]));
    }

    @Test
    public void badClassFileNamesEntryAndBytes() throws Exception {
        File in = tmp.newFolder();
        fill(new FileContainer.Folder(in), Map.of("x/Bad.class", new byte[] {1, -2}));
        Error error = assertThrows(Error.class, () -> RemappingUtil.remapDir(REMAPPER, in, tmp.newFolder()));
        // The message gives the entry path and then its bytes as signed values in braces, so 0xFE
        // appears as -2.
        assertEquals("Unable to remap: x/Bad.class\n{1,-2}", error.getMessage());
    }
}
