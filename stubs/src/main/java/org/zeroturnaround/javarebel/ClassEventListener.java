/* Stand-in for the JRebel SDK type of this name (the real one ships with the JRebel agent); see README.md. */
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  int EVENT_RELOADED = 0;
  int PRIORITY_DEFAULT = 0;
  int PRIORITY_CORE = 1000;

  void onClassEvent(int eventType, Class klass);

  int priority();
}
