package org.cynono.aeyes;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
