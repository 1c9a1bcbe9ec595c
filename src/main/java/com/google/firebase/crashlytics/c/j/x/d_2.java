/*
 * Singleton adapter that exposes h_2.t as an h_2.a_2, forwarding each JsonReader to h_2.t and
 * returning its result.
 */
package com.google.firebase.crashlytics.c.j.x;

import android.util.JsonReader;

final class d_2 implements h_2.a_2 {
  private static final d_2 a = new d_2();

  private d_2() {}

  public static h_2.a_2 a() {
    return a;
  }

  @Override
  public Object a(JsonReader jsonReader) {
    try {
      return h_2.t(jsonReader);
    } catch (Throwable t) {
      // Exceptions from h_2.t are not wrapped, so a caller catching a specific checked type still
      // sees that type.
      throw sneakyThrow(t);
    }
  }

  /** Rethrows checked exceptions that are not in the signature. */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
    throw (T) e;
  }
}
