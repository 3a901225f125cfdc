/*
 * Detects changes under a set of directory trees by polling. Each isDirty call rescans every tree
 * into a new map from path to a stamp, compares it with the previous map and then keeps the new
 * one.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Watches folders by polling: dirty once after any file under them was added, changed or removed. */
public class FileMonitorAdapter {
  private final List dirs = new ArrayList();
  private Map snapshot = new HashMap();
  /**
   * Makes the next isDirty report true once, whatever the scan shows; every isDirty call clears
   * it.
   */
  private boolean dirty;

  public FileMonitorAdapter(boolean startDirty) {
    this.dirty = startDirty;
  }

  public synchronized void addRecursiveDir(File dir) {
    dirs.add(dir);
    // Scanning into the current snapshot right away means files already present do not count as a
    // change on the next check.
    scan(dir, snapshot);
  }

  public synchronized boolean isDirty() {
    Map current = new HashMap();
    for (int i = 0; i < dirs.size(); i++) {
      scan((File) dirs.get(i), current);
    }
    boolean result = dirty || !current.equals(snapshot);
    snapshot = current;
    dirty = false;
    return result;
  }

  private static void scan(File file, Map into) {
    // The stamp is lastModified plus 31 times length, so time 1000 and length 2 give 1062. An
    // added path adds a key and a removed path drops one, and either makes the maps unequal.
    into.put(file.getPath(), Long.valueOf(file.lastModified() + 31 * file.length()));
    // listFiles gives null for a plain file or for a missing or unreadable directory, and that
    // ends the recursion at that point.
    File[] children = file.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      scan(children[i], into);
    }
  }
}
