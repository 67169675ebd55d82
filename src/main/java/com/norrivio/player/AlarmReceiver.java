/*
 * On each alarm broadcast, holds a wake lock and opens MainActivity in a new task, passing on the
 * selectedOdFile extra when the incoming intent carries one.
 */
package com.norrivio.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    private String selectedOdFile = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        WakeLocker.acquire(context);
        Intent theIntent = new Intent(context, MainActivity.class);

        // add selectedOdFile to intent, if exists
        selectedOdFile  = intent.getStringExtra("selectedOdFile");
        if (selectedOdFile != null) {
            theIntent.putExtra("selectedOdFile", selectedOdFile);
        }

        // A receiver's context has no activity task of its own, so startActivity from it needs
        // this flag.
        theIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        context.startActivity(theIntent);
    }

}
