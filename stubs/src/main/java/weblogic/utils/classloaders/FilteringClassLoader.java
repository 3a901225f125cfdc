/*
 * Stand-in for WebLogic's weblogic.utils.classloaders.FilteringClassLoader (WebLogic is not served by any
 * registry), written from what FilteringClassLoaderCBP touches; see README.md. The classes of the filtered
 * packages are refused, so that the application's own loader loads them; the rest go to the parent.
 */
package weblogic.utils.classloaders;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class FilteringClassLoader extends ClassLoader {
  private final List patterns;

  /** packages: names such as com.sun.faces.* or com.sun.faces. */
  public FilteringClassLoader(ClassLoader parent, List packages) {
    super(parent);
    patterns = makePatterns(packages);
  }

  protected List makePatterns(List packages) {
    List result = new ArrayList();
    for (Iterator it = packages.iterator(); it.hasNext(); ) {
      String name = (String) it.next();
      if (name.endsWith("*"))
        name = name.substring(0, name.length() - 1);
      result.add(Pattern.compile(Pattern.quote(name) + ".*"));
    }
    return result;
  }

  protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
    for (Iterator it = patterns.iterator(); it.hasNext(); ) {
      if (((Pattern) it.next()).matcher(name).matches()) {
        synchronized (getClassLoadingLock(name)) {
          return findClass(name);
        }
      }
    }
    return getParent().loadClass(name);
  }

  protected Class findClass(String name) throws ClassNotFoundException {
    throw new ClassNotFoundException(name);
  }
}
