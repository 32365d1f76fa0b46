/*
 * Reads and writes app settings in the private SharedPreferences file named by MyPREFERENCES, with
 * one string or boolean key per setting. No values are cached: every call reaches the file through
 * the application context, so separate instances see the same data. Setters use apply, which
 * updates the in-memory store at once and writes to disk in the background, so a getter called
 * right after a setter sees the new value. Each getter returns a fixed default when its key has
 * never been written.
 */
package com.zenrivo.webpack.barcode.repository;

import android.content.Context;
import android.content.SharedPreferences;

public class PrivateRepository {
    /**
     * Every accessor uses this file name; changing it leaves previously saved settings unreadable.
     */
    public static final String MyPREFERENCES = "MyPrefs";
    private Context _context;
    private String AppTitle;

    public PrivateRepository(Context context)
    {
        _context = context;
    }

    /**
     * Reads the same "UserName" key as getUserName, so setUserName changes both results; returns
     * "guest" when the key is unset.
     */
    public String getLoginId()
    {
        SharedPreferences settings = _context.getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        return settings.getString("UserName","guest");
    }

    public void setMapType( String strMapType)
    {
        SharedPreferences settings = _context.getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("MapType",strMapType);
        // apply does not report write failures, and it returns before the disk write completes.
        editor.apply();
    }

    public void setServerAddress( String serverAddress)
    {
        SharedPreferences settings = _context.getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ServerAddress",serverAddress);
        editor.apply();
    }

    public String getServerAddress()
    {
        SharedPreferences settings = _context.getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        return  settings.getString("ServerAddress","127.0.0.1");
    }

    public void setSplashImageURL( String url )
    {
        SharedPreferences settings = _context.getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("splashImageURL",url);
        editor.apply();
    }

    public String getSplashImageURL()
    {
        SharedPreferences settings = _context.getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Returns the literal string "none" rather than null when no URL has been stored.
        return  settings.getString("splashImageURL","none");
    }

    public void setUserName( String userName)
    {
        SharedPreferences settings = _context.getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("UserName",userName);
        editor.apply();
    }

    public String getUserName()
    {
        SharedPreferences settings = _context.getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        return  settings.getString("UserName","guest");
    }

   public String getTitle(){
        SharedPreferences settings = _context.getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Returns "ERP" when no title has been saved.
        return  settings.getString("Title","ERP");
    }
    public void setTitle(String title)
    {
        SharedPreferences settings = _context.getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Title",title);
        editor.apply();
    }
    public boolean getCamAutoEnable(){
        SharedPreferences settings = _context.getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Uses the key "CAMAUTO", which SetCamAutoEnable also writes, and defaults to false.
        return  settings.getBoolean("CAMAUTO",false);
    }
    public void SetCamAutoEnable(boolean bEnable)
    {
        SharedPreferences settings = _context.getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("CAMAUTO",bEnable);
        editor.apply();
    }

}
