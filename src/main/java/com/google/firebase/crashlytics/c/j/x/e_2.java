/*
 * Singleton adapter that exposes h_2.m as an h_2.a_2, forwarding each JsonReader to h_2.m and
 * returning its result.
 */
package com.google.firebase.crashlytics.c.j.x;

import android.util.JsonReader;

final class e_2 implements h_2.a_2 {
  private static final e_2 a = new e_2();

  private e_2() {}

  public static h_2.a_2 a() {
    return a;
  }

  @Override
  public Object a(JsonReader jsonReader) {
    try {
      return h_2.m(jsonReader);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /** Rethrows checked exceptions that are not in the signature. */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
    throw (T) e;
  }
}
