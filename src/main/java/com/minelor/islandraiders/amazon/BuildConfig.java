package com.minelor.islandraiders.amazon;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
