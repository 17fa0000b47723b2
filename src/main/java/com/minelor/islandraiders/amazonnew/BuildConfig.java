package com.minelor.islandraiders.amazonnew;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
