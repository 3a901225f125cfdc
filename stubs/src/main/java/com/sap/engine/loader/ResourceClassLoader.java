/*
 * Stand-in for a SAP NetWeaver resource class loader (SAP NetWeaver is not served by any registry), written
 * from what SapResourceLoaderCBP touches; see README.md. It loads classes and resources from a list of folders.
 */
package com.sap.engine.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;

public class ResourceClassLoader extends ClassLoader {
  private final File[] folders;

  public ResourceClassLoader(ClassLoader parent, File[] folders) {
    super(parent);
    this.folders = folders;
  }

  protected Class findClass(String name) throws ClassNotFoundException {
    return loadLocalClass(name);
  }

  public Class loadLocalClass(String name) throws ClassNotFoundException {
    URL url = getLocalResource(name.replace('.', '/') + ".class");
    if (url == null)
      throw new ClassNotFoundException(name);
    try {
      byte[] bytes = Files.readAllBytes(new File(url.toURI()).toPath());
      return defineClass(name, bytes, 0, bytes.length);
    } catch (Exception e) {
      throw new ClassNotFoundException(name, e);
    }
  }

  public URL getLocalResource(String name) {
    Enumeration urls = findLocalResources(name);
    return urls.hasMoreElements() ? (URL) urls.nextElement() : null;
  }

  public InputStream getLocalResourceAsStream(String name) {
    URL url = getLocalResource(name);
    try {
      return url == null ? null : url.openStream();
    } catch (IOException e) {
      return null;
    }
  }

  public Enumeration findLocalResources(String name) {
    Vector urls = new Vector();
    for (int i = 0; i < folders.length; i++) {
      File file = new File(folders[i], name);
      try {
        if (file.exists())
          urls.add(file.toURI().toURL());
      } catch (MalformedURLException e) {
        throw new IllegalStateException(e);
      }
    }
    return urls.elements();
  }
}
