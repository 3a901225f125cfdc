/*
 * Checks that property descriptors cached for a bean class are dropped once its class file looks
 * newer. The second lookup must return the cached array. After the file's timestamp moves one
 * second ahead, a third lookup must return a different array.
 */
package org.zeroturnaround.javarebel.integration.commonsbeanutils;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.beans.PropertyDescriptor;
import java.io.File;

import org.apache.commons.beanutils.PropertyUtilsBean;
import org.junit.Test;

public class PropertyUtilsBeanCBPTest {
  public static class Bean {
    public int getX() { return 0; }
  }

  @Test
  public void reloadClearsCache() throws Exception {
    PropertyUtilsBean utils = new PropertyUtilsBean();
    PropertyDescriptor[] first = utils.getPropertyDescriptors(Bean.class);
    assertSame(first, utils.getPropertyDescriptors(Bean.class));
    // Resolves the compiled class file beside this test class; new File needs a file URI, so the
    // test classes must be on disk rather than in a jar.
    new File(Bean.class.getResource("PropertyUtilsBeanCBPTest$Bean.class").toURI()).setLastModified(System.currentTimeMillis() + 1000);
    assertNotSame(first, utils.getPropertyDescriptors(Bean.class));
  }
}
