package org.zeroturnaround.javarebel.integration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.zeroturnaround.bundled.javassist.ClassPool;

/** A temporary rebel directory: the agent stand-in serves its classes and resources (rebel.dirs). */
public class RebelDir {
  public final File dir;

  public RebelDir() throws IOException {
    dir = Files.createTempDirectory("rebel").toFile();
    // Each new RebelDir overwrites rebel.dirs, so only the most recently created one is served.
    System.setProperty("rebel.dirs", dir.getPath());
  }

  /** Writes the class file of an empty public class of that name. */
  public File addClass(String className) throws Exception {
    // The class file lands under its package path, so a.B becomes a/B.class.
    return write(className.replace('.', '/') + ".class", ClassPool.getDefault().makeClass(className).toBytecode());
  }

  public File write(String path, String text) throws IOException {
    return write(path, text.getBytes(StandardCharsets.UTF_8));
  }

  public File write(String path, byte[] bytes) throws IOException {
    File file = new File(dir, path);
    // Missing parent folders are created, so "b/r.txt" creates dir/b.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
    return file;
  }
}
