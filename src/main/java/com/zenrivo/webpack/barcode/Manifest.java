/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.zenrivo.webpack.barcode;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "com.zenrivo.webpack.barcode.permission.C2D_MESSAGE";
  }
}
