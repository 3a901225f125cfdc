/* Stand-in for the JRebel SDK type of this name (the real one ships with the JRebel agent); see README.md. */
package org.zeroturnaround.javarebel.util;

import java.util.ArrayList;
import java.util.List;

/** Marks, per thread, the classes whose bytecode a class loader is transforming itself. */
public class ClassLoaderBytecodeProcessorMonitor {
  private static final ThreadLocal<List<Object[]>> ACTIVE = new ThreadLocal<List<Object[]>>() {
    protected List<Object[]> initialValue() {
      return new ArrayList<Object[]>();
    }
  };

  public static void enter(ClassLoader loader, String className) {
    ACTIVE.get().add(new Object[] { loader, className });
  }

  public static void exit(ClassLoader loader, String className) {
    List<Object[]> active = ACTIVE.get();
    for (int i = active.size() - 1; i >= 0; i--) {
      if (active.get(i)[0] == loader && active.get(i)[1].equals(className)) {
        active.remove(i);
        return;
      }
    }
  }

  public static boolean isActive(ClassLoader loader, String className) {
    for (Object[] entry : ACTIVE.get()) {
      if (entry[0] == loader && entry[1].equals(className))
        return true;
    }
    return false;
  }
}
