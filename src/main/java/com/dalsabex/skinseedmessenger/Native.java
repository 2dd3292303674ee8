/*
 * Lazily created singleton that wraps two methods from the NativeLib library, which is loaded once
 * when the class is initialized.
 */
package com.dalsabex.skinseedmessenger;

import android.os.StrictMode;

public class Native {

    public static synchronized Native instance()
    {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if( fSingleton == null )
        {
            fSingleton = new Native();
        }

        // Every call to instance() relaxes the calling thread's StrictMode policy to permit
        // everything, even when the singleton already exists.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        return fSingleton;
    }

    /**
     * Passes the array unchanged to the native implementation.
     */
    public String CreateToken(String[] aValues)
    {
        return CreateTokenFromNative(aValues);
    }

    public String License()
    {
        return LicenseFromNative();
    }



    //-------------------------------------
    // members
private static final String TAG = "MainNative";

    static
    {
        System.loadLibrary("NativeLib");
    }

    private static Native fSingleton = null;

    native public String LicenseFromNative();

    native public String CreateTokenFromNative(String[] aValues);
}
