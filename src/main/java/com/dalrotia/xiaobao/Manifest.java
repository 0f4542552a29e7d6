/*
 * Declares the app's custom JPush message permission name as a constant.
 */
package com.dalrotia.xiaobao;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.dalrotia.xiaobao.permission.JPUSH_MESSAGE" ;
  }
}
