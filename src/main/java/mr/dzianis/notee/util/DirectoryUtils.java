package mr.dzianis.notee.util;

import java.io.File;

/**
 * File system helpers.
 */
public class DirectoryUtils {

    /**
     * Makes the directory with its parents; true when it exists afterwards.
     */
    public static boolean ensureDirectory(String path) {
        File dir = new File(path);
        // mkdirs returns false when the directory already exists, so isDirectory makes that case a
        // success. A plain file at the path gives false.
        return dir.mkdirs() || dir.isDirectory();
    }
}
