package com.daldavik.library;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
