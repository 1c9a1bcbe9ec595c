/*
 * Singleton adapter that exposes h_2.u as an h_2.a_2, handing each JsonReader to h_2.u and
 * returning its result.
 */
package com.google.firebase.crashlytics.c.j.x;

import android.util.JsonReader;

final class b_2 implements h_2.a_2 {
  private static final b_2 a = new b_2();

  private b_2() {}

  public static h_2.a_2 a() {
    return a;
  }

  @Override
  public Object a(JsonReader jsonReader) {
    try {
      return h_2.u(jsonReader);
    } catch (Throwable t) {
      // Any Throwable from h_2.u, checked or not, reaches the caller unchanged; the throw keyword
      // only tells the compiler this branch ends.
      throw sneakyThrow(t);
    }
  }

  /** Rethrows checked exceptions that are not in the signature. */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
    throw (T) e;
  }
}
