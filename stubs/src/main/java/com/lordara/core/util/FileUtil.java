/* Stand-in for the maker's com.lordara.core.util.FileUtil: written from the callers in this project; hands on to java.nio.file.
 * backupFile copies the file to "<path>.old" (the backup name util.Debug uses), replacing an older backup. */
package com.lordara.core.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileUtil {
  public static void backupFile(String path) {
    try {
      Files.copy(Paths.get(path), Paths.get(path + ".old"), StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.COPY_ATTRIBUTES);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
