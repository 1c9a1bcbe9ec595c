/*
 * Singleton adapter that exposes h_2.i as an h_2.a_2, forwarding the JsonReader and returning the
 * parsed object as is.
 */
package com.google.firebase.crashlytics.c.j.x;

import android.util.JsonReader;

final class c_2 implements h_2.a_2 {
  private static final c_2 a = new c_2();

  private c_2() {}

  /**
   * Every call returns the one shared instance, which holds no state and can be reused for any
   * number of readers.
   */
  public static h_2.a_2 a() {
    return a;
  }

  @Override
  public Object a(JsonReader jsonReader) {
    try {
      return h_2.i(jsonReader);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /** Rethrows checked exceptions that are not in the signature. */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
    throw (T) e;
  }
}
