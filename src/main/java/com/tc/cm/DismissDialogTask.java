/*
 * Closes a RouteLoadCallback's loading dialog on the UI thread after a failed route search.
 */
package com.tc.cm;

public class DismissDialogTask implements Runnable {

    public final RouteLoadCallback callback;

    public DismissDialogTask(RouteLoadCallback c) {
        this.callback = c;
    }

    @Override
    public void run() {
        this.callback.dialog.dismiss();
    }

}
