/* Stand-in for the JRebel SDK type of this name (the real one ships with the JRebel agent); see README.md. */
package org.zeroturnaround.javarebel;

public class Logger {
  private final String name;

  Logger(String name) {
    this.name = name;
  }

  public boolean isEnabled() {
    return true;
  }

  public void log(String message) {
    System.err.println("[" + name + "] " + message);
  }

  public void info(String message) {
    log(message);
  }

  public void info(String format, Object arg) {
    log(format(format, new Object[] { arg }));
  }

  public void info(String format, Object arg1, Object arg2) {
    log(format(format, new Object[] { arg1, arg2 }));
  }

  public void trace(String format, Object arg) {
    log(format(format, new Object[] { arg }));
  }

  public void warn(String message) {
    log("WARN " + message);
  }

  public void error(Throwable t) {
    log("ERROR " + t);
    t.printStackTrace();
  }

  public StopWatch createStopWatch(String name) {
    return new StopWatch(this, name);
  }

  private static String format(String format, Object[] args) {
    StringBuffer sb = new StringBuffer();
    int from = 0;
    for (int i = 0; i < args.length; i++) {
      int at = format.indexOf("{}", from);
      if (at < 0)
        break;
      sb.append(format, from, at).append(args[i]);
      from = at + 2;
    }
    return sb.append(format.substring(from)).toString();
  }
}
