/* Stand-in for the maker's com.lordara.core.util.FileHandler: written from the callers in this project; hands on to java.nio.file. */
package com.lordara.core.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileHandler {
  private final String path;

  public FileHandler(String path) {
    this.path = path;
  }

  public byte[] readAll() throws IOException {
    return readFile(path);
  }

  public static byte[] readFile(String path) throws IOException {
    return Files.readAllBytes(Paths.get(path));
  }
}
