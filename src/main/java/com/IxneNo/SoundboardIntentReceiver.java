/*
 * Receives broadcasts but ignores every intent, since onReceive has an empty body.
 */
package com.IxneNo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent receivedIntent) {
    }
}
