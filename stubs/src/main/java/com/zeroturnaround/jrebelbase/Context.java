/* Stand-in for the JRebel agent type of this name (the real one ships with the JRebel agent); see README.md. */
package com.zeroturnaround.jrebelbase;

/** The plug-in context that class bytecode processors are made with. */
public class Context {
  public Context() {}

  public Context(Context parent) {}
}
