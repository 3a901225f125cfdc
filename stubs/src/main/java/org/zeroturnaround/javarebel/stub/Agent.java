/*
 * Stand-in for the JRebel agent (the real one is ZeroTurnaround's and is not served by any registry); see README.md.
 * It loads the plug-ins, hands each class being defined to the processors registered for it, serves the classes
 * and resources of the "rebel directories" (the property rebel.dirs, comma-separated, stands in for rebel.xml),
 * and fires reload events when a class file gets newer. What the plug-ins register is kept where tests can read it.
 */
package org.zeroturnaround.javarebel.stub;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ContainerIntegration;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegration;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class Agent implements Integration, Reloader, ContainerIntegration, RebelXmlIntegration, Configuration, ClassFileTransformer {
  public static final Agent INSTANCE = new Agent();

  public static final Map<String, List<ClassBytecodeProcessor>> classProcessors = new ConcurrentHashMap<String, List<ClassBytecodeProcessor>>();
  public static final Map<ClassLoader, List<ClassBytecodeProcessor>> loaderProcessors = Collections.synchronizedMap(new WeakHashMap<ClassLoader, List<ClassBytecodeProcessor>>());
  public static final List<ClassBytecodeProcessor> globalProcessors = new CopyOnWriteArrayList<ClassBytecodeProcessor>();
  public static final Map<ClassLoader, ClassResourceSource> registeredLoaders = Collections.synchronizedMap(new WeakHashMap<ClassLoader, ClassResourceSource>());
  public static final Set<ClassLoader> modularLoaders = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ClassLoader, Boolean>()));
  public static final Set<ClassLoader> disabledLoaders = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ClassLoader, Boolean>()));
  public static final Map<String, URL> classResources = new ConcurrentHashMap<String, URL>();
  public static final List<File> containerTempDirs = new CopyOnWriteArrayList<File>();

  private static final Logger log = LoggerFactory.getLogger("JRebel");
  private static final long startTime = System.currentTimeMillis();

  private final Map<ClassLoader, Map<String, Class>> defined = new WeakHashMap<ClassLoader, Map<String, Class>>();
  private final List<Object> listeners = new CopyOnWriteArrayList<Object>();
  private final Map<Class, List<ClassEventListener>> classListeners = Collections.synchronizedMap(new WeakHashMap<Class, List<ClassEventListener>>());
  private final Map<Class, Long> checked = Collections.synchronizedMap(new WeakHashMap<Class, Long>());
  private final ThreadLocal<Set<ClassBytecodeProcessor>> running = new ThreadLocal<Set<ClassBytecodeProcessor>>() {
    protected Set<ClassBytecodeProcessor> initialValue() {
      return Collections.newSetFromMap(new IdentityHashMap<ClassBytecodeProcessor, Boolean>());
    }
  };

  public static void premain(String args, Instrumentation inst) {
    // defining the rebel classes in other loaders needs ClassLoader.defineClass
    Module classPath = ClassLoader.getSystemClassLoader().getUnnamedModule();
    inst.redefineModule(Object.class.getModule(), Collections.<Module>emptySet(), Collections.<String, Set<Module>>emptyMap(),
        Collections.singletonMap("java.lang", Collections.singleton(classPath)), Collections.<Class<?>>emptySet(), Collections.<Class<?>, List<Class<?>>>emptyMap());
    for (Plugin plugin : ServiceLoader.load(Plugin.class)) {
      plugin.preinit();
    }
    inst.addTransformer(INSTANCE);
  }

  public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
    if (loader == null || className == null)
      return null;
    String name = className.replace('/', '.');
    List<ClassBytecodeProcessor> processors = new ArrayList<ClassBytecodeProcessor>();
    if (classProcessors.containsKey(name) && !disabledLoaders.contains(loader))
      processors.addAll(classProcessors.get(name));
    List<ClassBytecodeProcessor> forLoader = loaderProcessors.get(loader);
    if (forLoader != null)
      processors.addAll(forLoader);
    processors.addAll(globalProcessors);
    byte[] result = bytes;
    for (ClassBytecodeProcessor processor : processors) {
      if (!running.get().add(processor))
        continue;
      try {
        byte[] processed = processor.process(loader, name, result);
        if (processed != null)
          result = processed;
      } catch (Throwable t) {
        log.log("ERROR " + processor.getClass().getName() + " failed to process " + name);
        log.error(t);
      } finally {
        running.get().remove(processor);
      }
    }
    return result == bytes ? null : result;
  }

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    log.log("Registered " + processor.getClass().getName() + " for " + className);
    classProcessors.computeIfAbsent(className, k -> new CopyOnWriteArrayList<ClassBytecodeProcessor>()).add(processor);
  }

  public void addIntegrationProcessor(ClassLoader loader, ClassBytecodeProcessor processor, boolean before) {
    loaderProcessors.computeIfAbsent(loader, k -> new CopyOnWriteArrayList<ClassBytecodeProcessor>()).add(processor);
  }

  public void addIntegrationProcessor(ClassBytecodeProcessor processor, boolean before) {
    globalProcessors.add(processor);
  }

  public void registerClassLoader(ClassLoader loader, ClassResourceSource source) {
    registeredLoaders.put(loader, source);
  }

  public void registerModularClassLoader(ClassLoader loader) {
    modularLoaders.add(loader);
  }

  public void unregisterClassLoader(ClassLoader loader) {
    registeredLoaders.remove(loader);
    modularLoaders.remove(loader);
  }

  public void disablePlugins(ClassLoader loader) {
    disabledLoaders.add(loader);
  }

  public void recordClassResource(ClassLoader loader, String className, URL url) {
    classResources.put(className, url);
  }

  public void addContainerTempDir(File dir) {
    containerTempDirs.add(dir);
  }

  public String getProperty(String name) {
    return System.getProperty(name);
  }

  /** Defines the class in the loader (once) when its .class file is in a rebel directory. */
  public Class findReloadableClass(ClassLoader loader, String className) {
    if (loader == null)
      return null;
    synchronized (defined) {
      Map<String, Class> classes = defined.computeIfAbsent(loader, k -> new HashMap<String, Class>());
      Class klass = classes.get(className);
      if (klass != null)
        return klass;
      List<URL> files = findRebelFiles(className.replace('.', '/') + ".class");
      if (files.isEmpty())
        return null;
      try {
        byte[] bytes = Files.readAllBytes(ResourceUtils.getFile(files.get(0)).toPath());
        Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
        define.setAccessible(true);
        klass = (Class) define.invoke(loader, className, bytes, 0, bytes.length);
      } catch (Exception e) {
        throw new IllegalStateException("Could not define " + className, e);
      }
      classes.put(className, klass);
      return klass;
    }
  }

  public boolean isResourceReplaced(ClassLoader loader, String name) {
    return !findRebelFiles(name).isEmpty();
  }

  public URL findResource(ClassLoader loader, String name) {
    List<URL> files = findRebelFiles(name);
    return files.isEmpty() ? null : files.get(0);
  }

  public URL findRebelResource(ClassLoader loader, String name) {
    return findResource(loader, name);
  }

  public Enumeration findResources(ClassLoader loader, String name) {
    return Collections.enumeration(findRebelFiles(name));
  }

  public RebelSource[] getRebelClassPathSources(URL url) {
    List<File> dirs = rebelDirs();
    RebelSource[] sources = new RebelSource[dirs.size()];
    for (int i = 0; i < sources.length; i++) {
      final File dir = dirs.get(i);
      sources[i] = new RebelSource() {
        public File getDir() {
          return dir;
        }

        public Set getAllPaths() {
          Set<String> paths = new TreeSet<String>();
          addPaths(dir, "", paths);
          return paths;
        }
      };
    }
    return sources;
  }

  private static void addPaths(File dir, String prefix, Set<String> paths) {
    File[] files = dir.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      paths.add(prefix + files[i].getName());
      addPaths(files[i], prefix + files[i].getName() + "/", paths);
    }
  }

  private List<File> rebelDirs() {
    List<File> dirs = new ArrayList<File>();
    String value = getProperty("rebel.dirs");
    for (String dir : value == null ? new String[0] : value.split(",")) {
      if (dir.trim().length() > 0)
        dirs.add(new File(dir.trim()));
    }
    return dirs;
  }

  private List<URL> findRebelFiles(String name) {
    List<URL> urls = new ArrayList<URL>();
    for (File dir : rebelDirs()) {
      File file = new File(dir, name);
      try {
        if (name.length() > 0 && file.exists())
          urls.add(file.toURI().toURL());
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
    return urls;
  }

  public void addClassReloadListener(ClassEventListener listener) {
    listeners.add(listener);
  }

  public void addClassReloadListener(WeakReference listener) {
    listeners.add(listener);
  }

  public void addClassReloadListener(Class klass, ClassEventListener listener) {
    classListeners.computeIfAbsent(klass, k -> new CopyOnWriteArrayList<ClassEventListener>()).add(listener);
  }

  /** Fires a reload event when the class file is newer than at the previous check (or than the JVM's start). */
  public boolean checkAndReload(Class klass) {
    URL url = klass.getClassLoader() == null ? null : klass.getClassLoader().getResource(klass.getName().replace('.', '/') + ".class");
    if (url == null || !"file".equals(url.getProtocol()))
      return false;
    long modified = ResourceUtils.getFile(url).lastModified();
    // Unlike JRebel, which loads the changed bytecode into the class, this stub only compares file
    // times and calls the listeners, so the class keeps its old methods.
    Long previous = checked.put(klass, modified);
    if (modified <= (previous != null ? previous : startTime))
      return false;
    List<ClassEventListener> targets = new ArrayList<ClassEventListener>();
    if (classListeners.containsKey(klass))
      targets.addAll(classListeners.get(klass));
    for (Object listener : listeners) {
      Object target = listener instanceof WeakReference ? ((WeakReference) listener).get() : listener;
      if (target != null)
        targets.add((ClassEventListener) target);
    }
    Collections.sort(targets, new Comparator<ClassEventListener>() {
      public int compare(ClassEventListener a, ClassEventListener b) {
        return Integer.compare(b.priority(), a.priority());
      }
    });
    log.log("Reloading class '" + klass.getName() + "'");
    for (ClassEventListener listener : targets) {
      listener.onClassEvent(ClassEventListener.EVENT_RELOADED, klass);
    }
    return true;
  }
}
