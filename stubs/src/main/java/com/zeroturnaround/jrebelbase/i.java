/* Stand-in for the JRebel agent facade type of this name (the real one ships with the JRebel agent); see README.md. */
package com.zeroturnaround.jrebelbase;

public class i extends Context {
  public i() {}

  public i(Context parent) {
    super(parent);
  }
}
