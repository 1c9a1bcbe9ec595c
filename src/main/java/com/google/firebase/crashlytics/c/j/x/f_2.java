/*
 * Singleton adapter that exposes h_2.q as an h_2.a_2, forwarding each JsonReader to h_2.q and
 * returning its result.
 */
package com.google.firebase.crashlytics.c.j.x;

import android.util.JsonReader;

final class f_2 implements h_2.a_2 {
  private static final f_2 a = new f_2();

  private f_2() {}

  public static h_2.a_2 a() {
    return a;
  }

  @Override
  public Object a(JsonReader jsonReader) {
    try {
      return h_2.q(jsonReader);
    } catch (Throwable t) {
      // Checked exceptions from h_2.q pass through unwrapped, even though the a method declares
      // none.
      throw sneakyThrow(t);
    }
  }

  /** Rethrows checked exceptions that are not in the signature. */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
    throw (T) e;
  }
}
