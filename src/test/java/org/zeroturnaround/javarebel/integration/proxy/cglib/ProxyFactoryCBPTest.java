/*
 * Checks that each reload of a Guice-intercepted class builds exactly one new construction proxy,
 * and that this proxy uses an Enhancer already in Guice's cache before any reload. A class with
 * one method hi is generated, loaded from a rebel directory and bound to an interceptor that
 * answers "x". The test reads Guice's private static map from construction proxy to Enhancer and
 * records its keys and values. It then reloads twice, counting the new proxies each time.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.*;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.junit.Test;
import org.zeroturnaround.bundled.javassist.*;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.RebelDir;

import com.google.inject.*;
import com.google.inject.matcher.Matchers;

public class ProxyFactoryCBPTest {
  @Test
  public void eachReloadRebuildsProxyOnSameEnhancer() throws Exception {
    RebelDir lib = new RebelDir();
    CtClass cc = ClassPool.getDefault().makeClass("p.Svc");
    cc.addMethod(CtNewMethod.make("public String hi() { return \"hi\"; }", cc));
    File file = lib.write("p/Svc.class", cc.toBytecode());
    final Class svc = new URLClassLoader(new URL[] { lib.dir.toURI().toURL() }).loadClass("p.Svc");
    Injector injector = Guice.createInjector(new AbstractModule() {
      protected void configure() {
        bindInterceptor(Matchers.only(svc), Matchers.any(), new MethodInterceptor() {
          public Object invoke(MethodInvocation i) {
            return "x";
          }
        });
      }
    });
    assertEquals("x", svc.getMethod("hi").invoke(injector.getInstance(svc)));
    Field f = Class.forName("com.google.inject.internal.ProxyFactory").getDeclaredField("constructionProxyToEnhancer");
    f.setAccessible(true);
    Map map = (Map) f.get(null);
    // Copied before the reloads, so later changes to the map cannot change which Enhancers count
    // as old.
    Collection enhancers = new ArrayList(map.values());
    // Weak, so remembering a proxy does not keep it from being collected.
    Set seen = Collections.newSetFromMap(new WeakHashMap());
    seen.addAll(map.keySet());
    for (int reload = 1; reload <= 2; reload++) {
      // Moves the file time 60 s ahead, then 120 s, so each round is newer than the time recorded
      // by the previous checkAndReload, which fires only on a newer time.
      file.setLastModified(System.currentTimeMillis() + 60000 * reload);
      System.gc();
      assertTrue(ReloaderFactory.getInstance().checkAndReload(svc));
      // The message names the round that failed.
      assertEquals("reload " + reload, 1, rebuilt(map, seen, enhancers));
      assertEquals("x", svc.getMethod("hi").invoke(injector.getInstance(svc)));
    }
  }

  /** Counts the construction proxies new since the last call that sit on an Enhancer made before the reloads. */
  private static int rebuilt(Map map, Set seen, Collection enhancers) {
    int count = 0;
    for (Object proxy : new ArrayList(map.keySet()))
      if (seen.add(proxy) && enhancers.contains(map.get(proxy)))
        count++;
    return count;
  }
}
