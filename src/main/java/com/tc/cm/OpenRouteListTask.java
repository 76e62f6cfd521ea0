/*
 * Runs on the UI thread after a route search answers: it closes the loading dialog, then opens
 * TKYRouteListActivity with the history flag, starting it from the callback's fragment when there
 * is one and from its activity otherwise.
 */
package com.tc.cm;

import android.content.Intent;

import com.tc.cm.activity.TKYRouteListActivity;

public class OpenRouteListTask implements Runnable {

    public final RouteLoadCallback callback;

    public OpenRouteListTask(RouteLoadCallback c) {
        this.callback = c;
    }

    @Override
    public void run() {
        this.callback.dialog.dismiss();

        if (this.callback.fragment != null) {
            this.callback.fragment.startActivity(new Intent(this.callback.application.getApplicationContext(), TKYRouteListActivity.class).putExtra("KEY_IS_COMING_FROM_HIS", callback.fromHistory));
        } else {
            this.callback.activity.startActivity(new Intent(this.callback.application.getApplicationContext(), TKYRouteListActivity.class).putExtra("KEY_IS_COMING_FROM_HIS", callback.fromHistory));
        }
    }

}
