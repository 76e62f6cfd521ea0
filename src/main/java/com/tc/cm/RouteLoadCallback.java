/*
 * Receives the reply of the asynchronous route search and carries the screen that asked for it. On
 * a response it parses the body's stream into TKYRouteListActivity.currentRoutes, leaving null
 * when parsing fails, then moves to the activity's UI thread to open the list. On failure it only
 * moves to that thread to close the dialog.
 */
package com.tc.cm;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tc.cm.activity.BaseActivity;
import com.tc.cm.activity.TKYRouteListActivity;

import okhttp3.ResponseBody;
import ui.DialogHelper;

import app.util.RouteSearch;

public class RouteLoadCallback implements Callback {

    public final CMApplication application;
    public final FragmentActivity activity;
    public final Fragment       fragment;
    public final boolean        fromHistory;
    /** The loading dialog: the newer screens' own, a new one on an older screen. */
    public final DialogHelper   dialog;

    public RouteLoadCallback(CMApplication application, FragmentActivity activity, Fragment fragment, boolean is) {
        this.application = application;
        this.activity = activity;
        this.dialog = activity instanceof BaseActivity ? ((BaseActivity) activity).getDialogHelper() : new DialogHelper(activity);
        this.fragment = fragment;
        fromHistory = is;
    }

    // 请求成功
    @Override
    public void onResponse(Call call, Response response) {
        try {
            TKYRouteListActivity.currentRoutes = new RouteSearch.RouteResult(((ResponseBody) response.body()).byteStream());
        } catch (Exception e) {
            e.printStackTrace();
            TKYRouteListActivity.currentRoutes = null;
        }
        // Even a failed parse opens the list, with currentRoutes left null.
        this.activity.runOnUiThread(new OpenRouteListTask(this));
    }

    // 请求失败
    @Override
    public void onFailure(Call call, Throwable t) {
        this.activity.runOnUiThread(new DismissDialogTask(this));
    }

}
