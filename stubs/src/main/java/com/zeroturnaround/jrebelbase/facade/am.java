/* Stand-in for the JRebel agent facade type of this name (the real one ships with the JRebel agent); see README.md. */
package com.zeroturnaround.jrebelbase.facade;

public class am {
  public static an convertArgsAndName(Class clazz, String name, Class[] args) {
    an ref = new an();
    ref.clazz = clazz;
    ref.name = name;
    ref.args = args;
    return ref;
  }
}
