/*
 * Wraps File.length behind one static call; a null argument throws NullPointerException, since
 * length is called on it directly.
 */
package com.zalmevan.dgkit;

import java.io.File;

public final class FileUtils {
    //////////////////////////////////////////////////////////////////////////
    // The file's length in bytes (0 when it does not exist).
    //////////////////////////////////////////////////////////////////////////
    public static long length( File file )
    {
        return file.length();
    }
}
