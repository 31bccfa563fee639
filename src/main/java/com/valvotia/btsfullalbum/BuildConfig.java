package com.valvotia.btsfullalbum;

/**
 * The build's constants, as an Android build would generate them.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.example.btsfullalbum";
}
