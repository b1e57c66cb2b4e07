package com.yp.hourse;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
