/*
 * One menu entry's display name and URL, as the list adapter displays them.
 */
package com.zenrivo.webpack.barcode.data;

public class MenuInfo
{
    public String   strMenuName;
    public String   strURL;

}
