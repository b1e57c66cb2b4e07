/*
 * Declares the app's custom permission name as a nested string constant.
 */
package com.yp.hourse;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String JPUSH_MESSAGE="com.yp.hourse.permission.JPUSH_MESSAGE";
  }
}
