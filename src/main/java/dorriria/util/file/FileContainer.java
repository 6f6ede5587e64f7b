/*
 * Treats a folder or jar as a list of entries keyed by slash-separated relative path, so code can
 * read from one container and write to another the same way. Folder reads and writes files on
 * disk. ZipRead lists and reads an already open JarFile. ZipWrite only creates entries, each
 * appended to a JarOutputStream, and must be closed to finish the jar. A direction a container
 * lacks throws UnsupportedOperationException.
 */
package dorriria.util.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

// Files in a folder or jar, each an Entry at its slash-separated path. A read-only or write-only
// container throws UnsupportedOperationException for the other direction.
public interface FileContainer {

    default List<Entry> list() throws IOException {
        throw new UnsupportedOperationException();
    }

    default Entry newEntry(String path) {
        throw new UnsupportedOperationException();
    }

    /**
     * Does nothing by default, so Folder and ZipRead need no close; ZipRead leaves its JarFile
     * open.
     */
    default void close() throws IOException {
    }

    /**
     * Holds only the path; each container overrides just the direction it supports, in an
     * anonymous subclass.
     */
    abstract class Entry {
        private final String path;

        protected Entry(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public String getName() {
            // With no slash lastIndexOf gives -1, so +1 keeps the whole path; "a/Foo.class" gives
            // "Foo.class".
            return path.substring(path.lastIndexOf('/') + 1);
        }

        public String getFolderPath() {
            // Math.max turns -1 into 0, so a root-level path gives ""; "a/b/Foo.class" gives
            // "a/b".
            return path.substring(0, Math.max(path.lastIndexOf('/'), 0));
        }

        public String getPrefix() {
            String name = getName();
            // Only the last dot counts: "x.tar.gz" gives "x.tar", a name without a dot is returned
            // whole, and ".hidden" gives "".
            int dot = name.lastIndexOf('.');
            return dot < 0 ? name : name.substring(0, dot);
        }

        public byte[] readBytes() throws IOException {
            throw new UnsupportedOperationException();
        }

        public void writeBytes(byte[] bytes) throws IOException {
            throw new UnsupportedOperationException();
        }
    }

    class Folder implements FileContainer {
        private final File dir;

        public Folder(File dir) {
            this.dir = dir;
        }

        public List<Entry> list() throws IOException {
            // try-with-resources closes the walk stream. Only regular files become entries, and
            // the separator becomes '/' so paths on Windows match jar entry names.
            try (Stream<Path> files = Files.walk(dir.toPath())) {
                return files.filter(Files::isRegularFile).map(file -> newEntry(dir.toPath().relativize(file)
                        .toString().replace(File.separatorChar, '/'))).collect(Collectors.toList());
            }
        }

        public Entry newEntry(String path) {
            File file = new File(dir, path);
            return new Entry(path) {
                public byte[] readBytes() throws IOException {
                    return Files.readAllBytes(file.toPath());
                }

                public void writeBytes(byte[] bytes) throws IOException {
                    // Creates missing parent folders so nested paths like "a/b/C.class" can be
                    // written into an empty output folder.
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), bytes);
                }
            };
        }
    }

    class ZipRead implements FileContainer {
        private final JarFile jar;

        public ZipRead(JarFile jar) {
            this.jar = jar;
        }

        public List<Entry> list() {
            // Directory entries are dropped. Each Entry captures its JarEntry and reads lazily, so
            // the JarFile must stay open until readBytes is called.
            return jar.stream().filter(jarEntry -> !jarEntry.isDirectory()).<Entry>map(jarEntry -> new Entry(jarEntry.getName()) {
                public byte[] readBytes() throws IOException {
                    try (InputStream in = jar.getInputStream(jarEntry)) {
                        return in.readAllBytes();
                    }
                }
            }).collect(Collectors.toList());
        }
    }

    class ZipWrite implements FileContainer {
        private final JarOutputStream out;

        public ZipWrite(JarOutputStream out) {
            this.out = out;
        }

        public Entry newEntry(String path) {
            return new Entry(path) {
                public void writeBytes(byte[] bytes) throws IOException {
                    // Each call writes one whole entry in call order; writing the same path twice
                    // makes JarOutputStream throw a ZipException for a duplicate entry.
                    out.putNextEntry(new JarEntry(path));
                    out.write(bytes);
                    out.closeEntry();
                }
            };
        }

        public void close() throws IOException {
            // Closing writes the zip central directory; until then the jar cannot be read.
            out.close();
        }
    }
}
