/*
 * Checks that a cglib FastMethod looks its index up again when its class is reloaded. A class with
 * methods a and b is built with Javassist, written to a rebel directory and loaded from there. The
 * FastMethod for a is pointed at b's index, so it answers "b"; after the reload it must answer
 * "a".
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;

import net.sf.cglib.reflect.*;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.*;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.RebelDir;

public class FastMethodCBPTest {
  @Test
  public void reloadLooksIndexUpAgain() throws Exception {
    RebelDir lib = new RebelDir();
    CtClass cc = ClassPool.getDefault().makeClass("f.Svc");
    cc.addMethod(CtNewMethod.make("public String a() { return \"a\"; }", cc));
    cc.addMethod(CtNewMethod.make("public String b() { return \"b\"; }", cc));
    lib.write("f/Svc.class", cc.toBytecode());
    Class svc = new URLClassLoader(new URL[] { lib.dir.toURI().toURL() }).loadClass("f.Svc");
    FastClass fc = FastClass.create(svc);
    FastMethod a = fc.getMethod(svc.getMethod("a"));
    Field index = FastMember.class.getDeclaredField("index");
    index.setAccessible(true);
    // Makes stale state visible: with b's index, invoking the FastMethod for a runs b.
    index.set(a, fc.getIndex("b", new Class[0]));
    assertEquals("b", a.invoke(svc.newInstance(), null));
    // True because the class file was written after the JVM started and this class was not checked
    // before.
    assertTrue(ReloaderFactory.getInstance().checkAndReload(svc));
    assertEquals("a", a.invoke(svc.newInstance(), null));
  }
}
