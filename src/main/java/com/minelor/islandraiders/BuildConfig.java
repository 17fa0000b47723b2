package com.minelor.islandraiders;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
