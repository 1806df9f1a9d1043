/*
 * Stand-in for the QR library's platform registry base class of its legacy line, which no registry
 * serves: a subclass names an implementation class for an API level, and build() gives an instance
 * of the newest one that the running API level reaches and that loads, else the default.
 */
package com.google.zxing.client.androidlegacy.common;

import android.os.Build;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class PlatformSupportManager<T> {

  private final Class<T> type;
  private final T defaultImplementation;
  private final SortedMap<Integer, String> implementations = new TreeMap<>(Collections.reverseOrder());

  protected PlatformSupportManager(Class<T> type, T defaultImplementation) {
    this.type = type;
    this.defaultImplementation = defaultImplementation;
  }

  protected final void addImplementationClass(int apiLevel, String className) {
    implementations.put(apiLevel, className);
  }

  public final T build() {
    for (Map.Entry<Integer, String> implementation : implementations.entrySet()) {
      if (Build.VERSION.SDK_INT >= implementation.getKey()) {
        try {
          return Class.forName(implementation.getValue()).asSubclass(type).getConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
          // not loadable here: try the next one
        }
      }
    }
    return defaultImplementation;
  }
}
