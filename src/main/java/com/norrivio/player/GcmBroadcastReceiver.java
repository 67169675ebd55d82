package com.norrivio.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands a GCM message to the open activity as the "gcmIntent" broadcast, with the message's "msg".
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent theIntent = new Intent("gcmIntent");
        theIntent.putExtra("msg", intent.getStringExtra("msg"));
        context.sendBroadcast(theIntent);
    }
}
