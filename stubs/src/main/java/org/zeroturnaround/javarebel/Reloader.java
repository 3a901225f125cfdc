/* Stand-in for the JRebel SDK type of this name (the real one ships with the JRebel agent); see README.md. */
package org.zeroturnaround.javarebel;

import java.lang.ref.WeakReference;

public interface Reloader {
  void addClassReloadListener(ClassEventListener listener);

  void addClassReloadListener(WeakReference listener);

  void addClassReloadListener(Class klass, ClassEventListener listener);

  boolean checkAndReload(Class klass);
}
