/*
 * Makes Guice build a bridge class loader and checks that it registers with Agent and can define a
 * class that exists only in a rebel directory.
 */
package org.zeroturnaround.javarebel.integration.google;

import static org.junit.Assert.*;

import java.net.URL;
import java.net.URLClassLoader;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.integration.RebelDir;
import org.zeroturnaround.javarebel.stub.Agent;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.matcher.Matchers;

public class GuiceBridgeClassLoaderCBPTest {
  @Test
  public void bridgeIsRegisteredAndLoadsRebelClasses() throws Exception {
    RebelDir lib = new RebelDir();
    lib.addClass("g.Svc");
    // g.Svc is written only to the temporary lib directory, so a loader of its own is needed to
    // load it.
    final Class svc = new URLClassLoader(new URL[] { lib.dir.toURI().toURL() }).loadClass("g.Svc");
    // This second RebelDir points rebel.dirs at itself, so g.Rebel exists only there and not
    // beside g.Svc.
    new RebelDir().addClass("g.Rebel");
    // The loader of the returned instance's class is taken as the bridge under test; the
    // interceptor on every method of svc only proceeds.
    ClassLoader bridge = Guice.createInjector(new AbstractModule() {
      protected void configure() {
        bindInterceptor(Matchers.only(svc), Matchers.any(), new MethodInterceptor() {
          public Object invoke(MethodInvocation i) throws Throwable {
            return i.proceed();
          }
        });
      }
    }).getInstance(svc).getClass().getClassLoader();
    assertTrue(Agent.registeredLoaders.containsKey(bridge));
    // g.Rebel must be defined by the bridge itself, not merely by a loader it delegates to.
    assertSame(bridge, bridge.loadClass("g.Rebel").getClassLoader());
  }
}
