/*
 * isFile is false both for a path that does not exist and for a directory, so both give null.
 */
package sdk.core.common.util;

import java.io.File;

public final class FileUtil {
    /** The file at the path, or null when there is none. */
    public static File getFile(String path) {
        File file = new File(path);
        return file.isFile() ? file : null;
    }
}
