package com.zenrivo.webpack.barcode.webapi;

/**
 * Holds the ERP server address the API calls go to, as "host[:port]/".
 */
public class HttpConnectionService {
    public static String AWS_HTTP_DNS = "";
}
