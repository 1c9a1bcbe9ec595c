/*
 * Six static readers, each consuming the next token from the given JsonReader and returning it as
 * a String. a_2 is a one-method interface from JsonReader to Object, and the private constructor
 * keeps the class from being instantiated.
 */
package com.google.firebase.crashlytics.c.j.x;

import android.util.JsonReader;

import java.io.IOException;

/**
 * The static JSON readers that the adapters a_2..g_2 hand their JsonReader to; each reads one
 * value.
 */
final class h_2 {
  interface a_2 {
    Object a(JsonReader jsonReader);
  }

  private h_2() {}

  /**
   * Like the five readers below it, this returns a number token in string form and throws
   * IllegalStateException on any other non-string token.
   */
  static Object k(JsonReader jsonReader) throws IOException {
    return jsonReader.nextString();
  }

  static Object u(JsonReader jsonReader) throws IOException {
    return jsonReader.nextString();
  }

  static Object i(JsonReader jsonReader) throws IOException {
    return jsonReader.nextString();
  }

  static Object t(JsonReader jsonReader) throws IOException {
    return jsonReader.nextString();
  }

  static Object m(JsonReader jsonReader) throws IOException {
    return jsonReader.nextString();
  }

  static Object q(JsonReader jsonReader) throws IOException {
    return jsonReader.nextString();
  }
}
