package com.ixtebex;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
