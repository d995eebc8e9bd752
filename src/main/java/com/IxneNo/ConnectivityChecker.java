/*
 * Answers whether the device's active network is connected by asking the system connectivity
 * service through the application's context, and lets requests through when either is missing.
 */
package com.IxneNo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class ConnectivityChecker
{
  /**
   * @return <code>true</code> when the active network is connected. Before the application has
   * started there is no context to ask, and <code>true</code> is returned: the request is let
   * through, and a download that then finds no network reports its own error.
   */
  public static boolean isConnected()
  {
    Context context = AndromoApplication.getAppContext();
    if (context == null)
      return true;

    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (manager == null)
      return true;

    NetworkInfo info = manager.getActiveNetworkInfo();
    // Having no active network at all, as in airplane mode, counts as not connected.
    return info != null && info.isConnected();
  }
}
