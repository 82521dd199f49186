package com.evvevex.cloudstorage;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
