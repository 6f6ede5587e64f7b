/*
 * Renames and rewrites compiled classes through an ASM Remapper, copying each renamed class from
 * an input folder or jar into an output container and recording the outcome in a RemapReport.
 * remapDir and remapJar wrap files as containers and delegate to remap. remap maps each class's
 * internal name, rewrites its bytecode via remapClass, and writes it under the new name. Classes
 * keeping their name are not written; they are only classified by comparing against an
 * identity-rewritten copy.
 */
package dorriria.lib.remap;

import dorriria.util.file.FileContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.commons.RemappingClassAdapter;

public class RemappingUtil {
	
    public static RemapReport remapDir(Remapper remapper, File inDir, File outDir) throws IOException {
        FileContainer in = new FileContainer.Folder(inDir);
        FileContainer out = new FileContainer.Folder(outDir);
        return remap(remapper, in, out);
    }

    public static RemapReport remapJar(Remapper remapper, File inFile, File outFile) throws IOException {
        try (JarFile jar = new JarFile(inFile)) {
            FileContainer in = new FileContainer.ZipRead(jar);
            // This output stream is closed by remap's finally block, while the try-with-resources
            // closes only the input jar.
            FileContainer out = new FileContainer.ZipWrite(new JarOutputStream(new FileOutputStream(outFile)));
            return remap(remapper, in, out);
        }
    }

    public static RemapReport remap(Remapper remapper, FileContainer in, FileContainer out) throws IOException {
        RemapReport report = new RemapReport();

        try {
            for (FileContainer.Entry entry : in.list()) {
                String name = entry.getName();
                if (!name.endsWith(".class")) continue; // Only class files are remapped

                // Builds the slash-separated internal name the Remapper expects, e.g. folder "a/b"
                // and prefix "C" give "a/b/C", while a root entry gives just "C".
                String originalName = (entry.getFolderPath().isEmpty() ? "" : entry.getFolderPath() + "/") + entry.getPrefix();

                String mappedName = remapper.map(originalName);

                byte[] originalBytes = entry.readBytes();
                byte[] remappedBytes = remapEntry(remapper, entry);

                if (originalName.equals(mappedName)) {
                    // Both sides pass through the same ASM read/write round trip, so any
                    // difference comes from the remapper changing references inside a class whose
                    // own name stayed the same.
                    if (!Arrays.equals(nullMap(originalBytes), remappedBytes))
                        report.shouldHaveBeenMapped.add(originalName);
                    else
                        report.skipped.add(originalName);
                    continue;
                }

                // Write the remapped bytecode under the mapped name to the output container
                FileContainer.Entry outEntry = out.newEntry(mappedName + ".class");
                outEntry.writeBytes(remappedBytes);
                report.remapped.put(originalName, mappedName);
            }
        } finally {
            // Closing here, even when an entry fails, lets a jar output finish its stream.
            out.close();
        }

        return report;
    }

    private static byte[] nullMap(byte[] bytes){
        try{
            // An anonymous Remapper with no overrides maps every name to itself, so this only
            // normalizes the bytes through ASM.
            return remapClass(new Remapper(){}, bytes);
        }catch(RemappingError e){throw new Error(e);}//anything failing here is an internal error
    }

	/**
	 * used for renaming in JARs and folders
	 */
    public static byte[] remapEntry(Remapper remapper, FileContainer.Entry entry) throws IOException {
        try {
            return remapClass(remapper, entry.readBytes());
        } catch (RemappingError remappingError) {
            throw new Error("Unable to remap: " + entry.getPath() + "\n" + remappingError.getByteString());
        }
    }

	/**
	 * used for renaming single classes
	 * @return
	 * the remapped class
	 */
	public static byte[] remapClass(Remapper remapper, byte[] bytecode) throws RemappingError
 {
        try {
            ClassReader classReader = new ClassReader(bytecode);
            // Flags 0 means ASM recomputes neither frames nor max stack and locals.
            ClassWriter classWriter = new ClassWriter(classReader, 0);
            RemappingClassAdapter remappingClassAdapter = new RemappingClassAdapter(classWriter, remapper);
            classReader.accept(remappingClassAdapter, 0);
            return classWriter.toByteArray();
        }catch(Exception e){throw new RemappingError(bytecode, e);}
    }

    /**
     * Extending Throwable directly makes this a checked type that callers must catch or declare.
     */
    public static class RemappingError extends Throwable{
        final byte[] bytes;
        
        RemappingError(byte[] bytes){
            this(bytes, null);
        }

        RemappingError(byte[] bytes, Throwable cause){
            super(cause);
            this.bytes = bytes;
        }

        String getByteString(){
            return formatByteArr(bytes);
        }
    }
    
    private static String formatByteArr(byte[] bytes){
        // Reserves about five characters per byte, enough for "-128,".
        StringBuilder sb = new StringBuilder(bytes.length*5);
        sb.append('{');
        boolean first = true;
        for(byte val : bytes){
            if(first){
                first = false;
            }else{
                sb.append(',');
            }
            sb.append(val);
        }
        sb.append('}');
        return sb.toString();
    }
}
