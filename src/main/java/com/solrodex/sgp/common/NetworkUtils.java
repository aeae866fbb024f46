/*
 * Answers whether the active network is connected by asking the system connectivity service; a
 * missing service, no active network or any exception raised along the way all give false.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
	static final String TAG = NetworkUtils.class.getSimpleName();

    public static boolean isConnected(Context context) {
        boolean result = false;
        try {
	        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        if(manager != null) {
	        	NetworkInfo networkInfo = manager.getActiveNetworkInfo();
	            if(networkInfo != null) {
	                result = networkInfo.isConnected();
	            }
	        }
        } catch (Exception e){
        }
        return result;
    }
}
