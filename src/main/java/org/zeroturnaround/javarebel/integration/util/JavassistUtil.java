/*
 * Helpers for Javassist edits: finding a class's own methods by name, picking the first class a
 * pool can find from a list of candidates, and copying a parameter into a named local so that
 * inserted code can use it.
 */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;

public class JavassistUtil {

  /**
   * Only methods declared in the class itself count, not inherited ones, and any overload with
   * that name matches.
   */
  public static boolean hasDeclaredMethod(CtClass ctClass, String methodName) {
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().equals(methodName))
        return true;
    }
    return false;
  }

  /**
   * Candidates are tried in array order and the first the pool finds wins; the result is null when
   * none is found, including for an empty array.
   */
  public static CtClass getFirstExistingClass(ClassPool pool, String[] classNames) {
    for (int i = 0; i < classNames.length; i++) {
      CtClass ctClass = pool.getOrNull(classNames[i]);
      if (ctClass != null)
        return ctClass;
    }
    return null;
  }

  /** Adds a local variable that holds the method's parameter number index (from 1), for the method editors. */
  public static void addLocalForParameter(CtMethod method, int index, String name) throws CannotCompileException, NotFoundException {
    // For index 2 and name x, the local gets the type of element 1 of the parameter types and x =
    // $2; runs at method entry; 0 or an index past the count throws
    // ArrayIndexOutOfBoundsException.
    method.addLocalVariable(name, method.getParameterTypes()[index - 1]);
    method.insertBefore(name + " = $" + index + ";");
  }
}
