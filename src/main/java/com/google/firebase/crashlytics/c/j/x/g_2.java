/*
 * Singleton adapter that also delegates to h_2.q, so its results match f_2 for the same reader
 * input.
 */
package com.google.firebase.crashlytics.c.j.x;

import android.util.JsonReader;

final class g_2 implements h_2.a_2 {
  private static final g_2 a = new g_2();

  private g_2() {}

  public static h_2.a_2 a() {
    return a;
  }

  @Override
  public Object a(JsonReader jsonReader) {
    try {
      return h_2.q(jsonReader);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /** Rethrows checked exceptions that are not in the signature. */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
    // Because of erasure this cast never fails, so the caught Throwable is rethrown exactly as
    // received.
    throw (T) e;
  }
}
