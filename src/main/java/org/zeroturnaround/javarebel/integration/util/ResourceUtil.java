/*
 * Converts URLs into resources, streams and arrays, passing null through as null.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.FileResource;
import org.zeroturnaround.javarebel.support.URLResource;

public class ResourceUtil {

  public static Resource asResource(URL url) {
    if (url == null)
      return null;
    // file URLs get a FileResource, and every other protocol, such as jar, gets a URLResource.
    if ("file".equals(url.getProtocol()))
      return new FileResource(url);
    return new URLResource(url);
  }

  public static InputStream asInputStream(URL url) {
    if (url == null)
      return null;
    try {
      return url.openStream();
    }
    catch (IOException e) {
      // A failure to open also yields null, so callers cannot tell it apart from a null URL.
      return null;
    }
  }

  public static URL[] toURLs(Enumeration urls) {
    List result = new ArrayList();
    // A null enumeration gives an empty array; an element that is not a URL fails with
    // ArrayStoreException when copied into the URL array.
    while (urls != null && urls.hasMoreElements()) {
      result.add(urls.nextElement());
    }
    return (URL[]) result.toArray(new URL[result.size()]);
  }
}
