/*
 * Holds an application-wide identifier string as a shared constant.
 */
package com.zenrivo.webpack.barcode.data;

public class AppConst {
   public static final String MYAPP_ID = "ERPVER001";
}
