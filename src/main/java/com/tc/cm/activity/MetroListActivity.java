/*
 * Shows the city metro-data packages held by the bound DownloadService as a two-tab list and turns
 * taps on each row into a download, an update, or entering the city's map. After binding, the
 * service pushes task changes back through the RefreshListener callbacks, and MetrosAdapter
 * rebuilds or rebinds rows from the service's task list. Tapping a finished, current package loads
 * its data in the background and opens MainActivity. A long press on a finished package deletes
 * it. Starting a download first asks for storage permission, and the tapped row position is
 * carried through the permission request code.
 */
package com.tc.cm.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.R;
import com.tc.cm.data.MetroInfo;
import com.tc.cm.service.DownloadService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import analytics.Analytics;
import ui.DialogHelper;
import app.metro.AppState;
import app.metro.MetroDatabase;

public class MetroListActivity extends BaseActivity implements View.OnClickListener, DownloadService.RefreshListener, EasyPermissions.PermissionCallbacks
{
    /**
     * Formats the package timestamps, which are stored in seconds. It is used only from
     * onBindViewHolder on the main thread.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Created in onCreate before the service is bound, so every listener callback can assume it is
     * non-null.
     */
    private MetrosAdapter adapter;

    /**
     * Null until onServiceConnected runs and again after a disconnect. onDestroy checks it before
     * removing the listener.
     */
    private DownloadService downloadService;
    private View backButton;
    /**
     * Set when the activity was opened from the main page. It shows the back button and is
     * forwarded to MainActivity as its reload flag.
     */
    private boolean fromMainPage = false;
    /**
     * Set when the permission rationale dialog is shown. The next download that finds the
     * permission granted records the grant in AppState and starts the ad SDK once, then clears the
     * flag.
     */
    private boolean pendingPermission = false;

    /**
     * Base offset for permission requests: the request code is this value plus the tapped row
     * position, and onPermissionsGranted subtracts it again.
     */
    final int PERMISSION_REQUEST_CODE = 100;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.metro_list);

        // Both tabs and the back button share this activity's onClick, which switches on the view
        // id.
        findViewById(R.id.first_tab).setOnClickListener(this);
        findViewById(R.id.second_tab).setOnClickListener(this);

        fromMainPage = getIntent().getBooleanExtra("KEY_IS_FROM_MAINPAGE", false);
        backButton = findViewById(R.id.back);
        if (fromMainPage)
        {
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(this);
        }
        else
            backButton.setVisibility(View.GONE);

        // 配置屏幕
        RecyclerView recyclerView = findViewById(R.id.list);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter = new MetrosAdapter();
        recyclerView.setAdapter(adapter);

        Intent intent = new Intent(this, DownloadService.class);
        // Binding is asynchronous. The list stays empty until onServiceConnected hands the adapter
        // the service's tasks.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        // Starts on the first tab, which lists enabled cities grouped by initial with the
        // downloaded group on top.
        selectTab(true);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The service may never have connected, so the listener is removed only when it is
        // present. The activity then unbinds so it is not leaked by the service.
        if (downloadService != null)
            downloadService.removeListener(this);
        unbindService(serviceConnection);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Analytics.trackScreen(this, "城市列表屏幕");
    }

    @Override
    public void finish()
    {
        super.finish();
        // Every finish, including the one after entering a city, ends with the forward animation
        // pair.
        overridePendingTransition(R.anim.forward_in, R.anim.forward_out);
    }

    /**
     * Finds the first row whose task has the same metro type and rebinds only that row, avoiding a
     * full list rebuild. Header rows are Strings and fail the instanceof test. A finished task
     * listed both in the downloaded group and under its initial has only its first row rebound.
     */
    @Override
    public void onTaskCancelled(DownloadService.DownloadTask task)
    {
        for (int i = 0; i < adapter.displayItems.size(); i++)
        {
            Object object = adapter.displayItems.get(i);
            if (object instanceof DownloadService.DownloadTask && ((DownloadService.DownloadTask) object).getMetro().getType() == task.getMetro().getType())
            {
                adapter.notifyItemChanged(i);

                break;
            }
        }
    }

    /**
     * A completed task changes tab membership and joins the downloaded group, so the whole display
     * list is rebuilt instead of one row.
     */
    @Override
    public void onTaskCompleted(DownloadService.DownloadTask task)
    {
        adapter.refreshDisplayItems();
    }

    /**
     * Same lookup as onTaskCancelled: only the first row with a matching metro type is rebound, so
     * it redraws in its new state.
     */
    @Override
    public void onTaskFailed(DownloadService.DownloadTask task)
    {
        for (int i = 0; i < adapter.displayItems.size(); i++)
        {
            Object object = adapter.displayItems.get(i);
            if (object instanceof DownloadService.DownloadTask && ((DownloadService.DownloadTask) object).getMetro().getType() == task.getMetro().getType())
            {
                adapter.notifyItemChanged(i);

                break;
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.first_tab:
            {
                selectTab(true);
            }
            break;
            case R.id.second_tab:
            {
                selectTab(false);
            }
            break;
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * Keeps the tab highlight and the adapter filter in step. true selects enabled cities, false
     * selects the rest.
     */
    private void selectTab(boolean isFirst)
    {
        findViewById(R.id.first_tab).setSelected(isFirst);
        findViewById(R.id.second_tab).setSelected(!isFirst);
        adapter.setShowDone(isFirst);
    }

    /**
     * Called with an adapter position taken from a row's view tag, or decoded from a permission
     * request code. The row at that position must be a DownloadTask and not a header String.
     */
    void handleItemAction(int position)
    {
        DownloadService.DownloadTask task = (DownloadService.DownloadTask) adapter.displayItems.get(position);

        // DOWNLOADING and DONE share this outer branch, but only DONE leads to an action. A tap on
        // a downloading row does nothing here. Every other state falls to the download path below.
        if (task.getState() == DownloadService.DownloadTask.DownloadState.DOWNLOADING || task.getState() == DownloadService.DownloadTask.DownloadState.DONE)
        {
            if (task.getState() == DownloadService.DownloadTask.DownloadState.DONE)
            {
                if (task.getMetro().isExpired())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    // Without a description the dialog shows a one-line prompt. Otherwise the
                    // description is reformatted into numbered change lists.
                    if (TextUtils.isEmpty(task.getMetro().getDescription()))
                        builder.setMessage(task.getMetro().getCode() + "有新的数据，是否更新？");
                    else
                    {
                        builder.setTitle(task.getMetro().getCode() + "数据更新");

                        StringBuilder sb = new StringBuilder();
                        // Paragraphs are separated by blank lines. In each paragraph the first
                        // line is a heading followed by the update-content label, and later lines
                        // are numbered from 1. For example, "V2\nFast\nFix" becomes "V2" plus the
                        // label, "1、Fast", then "2、Fix", each followed by a blank line.
                        String[] paragraphs = task.getMetro().getDescription().split("\n\n");
                        for (String p : paragraphs)
                        {
                            String[] lines = p.split("\n");
                            for (int i = 0; i < lines.length; i++)
                            {
                                if (i == 0)
                                {
                                    sb.append(lines[i]);
                                    sb.append("更新内容：\n\n");
                                }
                                else
                                {
                                    sb.append(i);
                                    sb.append("、");
                                    sb.append(lines[i]);
                                    sb.append("\n\n");
                                }
                            }

                            // An extra newline separates consecutive paragraphs.
                            sb.append('\n');
                        }
                        builder.setMessage(sb);
                    }

                    builder.setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, (dialog, which) ->
                    {
                        // On confirmation the finished package is downloaded again through the
                        // service.
                        downloadService.startTask(task);
                        Analytics.trackEvent(MetroListActivity.this, "地铁列表", "更新", task.getMetro().getCode(), null);
                        dialog.dismiss();
                    }).show();
                }
                else
                {
                    // The chosen city becomes current before DataCheckTask loads its data from
                    // AppState.
                    AppState.getInstance().setCurrentMetroType(task.getMetro().getType());

                    checkDataAndEnter();

                    Analytics.trackEvent(MetroListActivity.this, "地铁列表", "进入", task.getMetro().getCode(), null);
                }
            }
        }
        else
        {
            if (!hasStoragePermission())
            {
                // Remembered so that, once permission has been granted, the next download also
                // performs the one-time grant bookkeeping in the else branch.
                pendingPermission = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("地铁通向您申请 存储读写权限");
                builder.setMessage("需要您授权 存储读写权限 用于保存地铁图及站点数据，否则程序无法正常运行");
                // Declining only closes the dialog. The task is not started and pendingPermission
                // stays set.
                builder.setNegativeButton("拒绝", (dialogInterface, i) ->
                {
                    dialogInterface.dismiss();
                });
                builder.setPositiveButton("同意", (dialogInterface, i) ->
                {
                    String STORAGE_PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    // The row position is added to the request code. For example, position 7
                    // yields code 107, and onPermissionsGranted recovers 7 to retry this same row.
                    ActivityCompat.requestPermissions(this, new String[]{STORAGE_PERMISSION}, position + PERMISSION_REQUEST_CODE);
                });
                builder.setCancelable(true);
                builder.show();
            }
            else
            {
                if (pendingPermission)
                {
                    AppState.getInstance().setStorageGranted(true);
                    CMApplication.getInstance().initAdSdk(true);
                    pendingPermission = false;
                }
                // The download is handed to the service. Progress and completion come back through
                // the RefreshListener callbacks.
                downloadService.startTask(task);
                Analytics.trackEvent(MetroListActivity.this, "地铁列表", "下载", task.getMetro().getCode(), null);
            }
        }
    }

    // 显示加载提示并在后台检查城市数据，成功后进入主界面
    private void checkDataAndEnter()
    {
        // The shared dialog stays visible until DataCheckTask.onPostExecute dismisses it.
        DialogHelper dialogHelper = getDialogHelper();
        dialogHelper.setMessage("加载城市中...");
        dialogHelper.show();
        new DataCheckTask().executeOnExecutor(CMApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
    }

    /**
     * From Android 13 (TIRAMISU) the check is on READ_MEDIA_IMAGES, and below that on
     * WRITE_EXTERNAL_STORAGE. The same choice is repeated at each request site.
     */
    private boolean hasStoragePermission()
    {
        String STORAGE_PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        return ContextCompat.checkSelfPermission(this, STORAGE_PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Deletes one finished package in the background after the user confirms a long press. The
     * loading dialog shown by the long-click handler is dismissed when it finishes.
     */
    public class DeleteMetroTask extends AsyncTask<Void, Void, Void>
    {
        private final DownloadService.DownloadTask metro;

        DeleteMetroTask(DownloadService.DownloadTask metro)
        {
            this.metro = metro;
        }

        @Override
        protected Void doInBackground(Void... nothing)
        {
            // Runs on CMApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, off the main thread. The task is reset before it is
            // removed from the service.
            metro.reset();
            downloadService.removeTask(metro);

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing)
        {
            getDialogHelper().dismiss();

            // If the deleted package was the current city, the current type is cleared to 0. The
            // back button is hidden because there is no city left to return to.
            if (metro.getMetro().getType() == AppState.getInstance().getCurrentMetroType())
            {
                AppState.getInstance().setCurrentMetroType(0);
                backButton.setVisibility(View.GONE);
            }

            // The service task list is refreshed before the adapter reloads, so the deleted
            // package's new state is what gets shown.
            downloadService.refreshTasks();

            adapter.setData(downloadService.getTasks());
        }
    }

    /**
     * Loads the current city's data off the main thread. The result is true when loading failed,
     * meaning loadMetroData returned null.
     */
    public class DataCheckTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... nothing)
        {
            return AppState.getInstance().loadMetroData() == null;
        }

        @Override
        protected void onPostExecute(Boolean error)
        {
            getDialogHelper().dismiss();

            if (error)
            {
                // On failure the user stays on the list, with a hint to update or re-download.
                Toast.makeText(MetroListActivity.this, "数据版本过低或数据损坏，请点击更新或重新下载", Toast.LENGTH_LONG).show();
            }
            else
            {
                // On success MainActivity is opened. fromMainPage is passed as its reload flag,
                // and this list is closed.
                startActivity(new Intent(getApplicationContext(), MainActivity.class).putExtra("EXTRA_BOOL_NEED_RELOAD", fromMainPage));

                overridePendingTransition(0, 0);
                finish();
            }
        }
    }

    /**
     * Long press deletes a finished package. Rows in other states return false, so the press is
     * not consumed.
     */
    private class ItemLongClickListener implements View.OnLongClickListener
    {
        private final MetroListActivity activity;

        ItemLongClickListener(MetroListActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public boolean onLongClick(View v)
        {
            // The tag is the adapter position stored in onBindViewHolder, so the row is looked up
            // in the current display list.
            final int position = (int) v.getTag();
            final DownloadService.DownloadTask task = (DownloadService.DownloadTask) adapter.displayItems.get(position);

            if (task.getState() == DownloadService.DownloadTask.DownloadState.DONE)
            {
                String message = activity.getString(R.string.confirm_delete);
                // When the package belongs to the current city, the confirmation names that city
                // instead of using the generic message.
                if (AppState.getInstance().getCurrentMetroType() == task.getMetro().getType()) // 当前使用的地铁
                {
                    message = "您正在使用" + AppState.getInstance().getCurrentMetro().name + "，确定要删除吗？";
                }

                new AlertDialog.Builder(activity).setMessage(message).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, (dialog, which) ->
                        {
                            // The dialog shown here is dismissed by DeleteMetroTask.onPostExecute.
                            activity.getDialogHelper().show();
                            activity.new DeleteMetroTask(task).executeOnExecutor(CMApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
                        }
                ).show();

                return true;
            }

            return false;
        }
    }

    /**
     * One listener instance is shared by every item row. It is attached in the ItemViewHolder
     * constructor.
     */
    private final View.OnLongClickListener longClickListener = new ItemLongClickListener(this);

    /**
     * Row taps use the position tag stored at bind time and pass it to handleItemAction.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            int position = (int) view.getTag();
            handleItemAction(position);
        }
    };

    /**
     * Called by the service when its list changes. The adapter is reloaded, and an optional
     * auto-start extra begins a download.
     */
    @Override
    public void onMetroListUpdated()
    {
        adapter.setData(downloadService.getTasks());

        // When the extra is a positive metro type, a probe task carrying only that type is matched
        // in the service's list with indexOf. The matching task is started and its tab is
        // selected. The extra stays on the intent, so this repeats on each later list update.
        int autoStartId = getIntent().getIntExtra("KEY_AUTO_START_METROID", 0);
        if (autoStartId > 0) // 自动开始下载指定的城市数据
        {
            MetroInfo metroInfo = new MetroInfo();
            metroInfo.setType(autoStartId);
            DownloadService.DownloadTask task = new DownloadService.DownloadTask(metroInfo, null);
            int index = downloadService.getTasks().indexOf(task);
            if (index > -1)
            {
                task = downloadService.getTasks().get(index);
                downloadService.startTask(task);
                // An enabled city is listed on the first tab, and a disabled one on the second.
                selectTab(task.getMetro().isEnabled());
            }
        }
    }

    /**
     * Same lookup as onTaskCancelled. Each progress tick rebinds one row, so its bar and byte
     * counts redraw.
     */
    @Override
    public void onTaskProgress(DownloadService.DownloadTask task, Long currProgress, Long totalProgress)
    {
        for (int i = 0; i < adapter.displayItems.size(); i++)
        {
            Object object = adapter.displayItems.get(i);
            if (object instanceof DownloadService.DownloadTask && ((DownloadService.DownloadTask) object).getMetro().getType() == task.getMetro().getType())
            {
                adapter.notifyItemChanged(i);

                break;
            }
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        // 当Service连接建立时调用此方法
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service runs in this process, so its binder can be cast to reach the service
            // instance directly.
            DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
            downloadService = binder.getService();
            downloadService.addListener(MetroListActivity.this);

            // The currently held tasks are shown at once, before syncMetroList is called.
            adapter.setData(downloadService.getTasks());
            downloadService.syncMetroList();
        }

        // 当Service连接断开时调用此方法
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Detaches the listener before dropping the reference, so no callbacks reach a stale
            // activity.
            if (downloadService != null)
                downloadService.removeListener(MetroListActivity.this);
            downloadService = null;
        }
    };

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list)
    {
        final String STORAGE_PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Codes below the base offset are not row retries. For a row retry, history tables are
        // migrated first if needed, then the row position is recovered, for example 107 - 100 = 7.
        if (requestCode >= PERMISSION_REQUEST_CODE && list.contains(STORAGE_PERMISSION))
        {
            if (AppState.getInstance().needsMigration(true))
                MetroDatabase.HistoryTable.migrateTables(this);
            handleItemAction(requestCode - PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list)
    {
        // Only a permanent denial gets a dialog, which leads to the app's system settings page. An
        // ordinary denial does nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("缺少必要权限");
            builder.setMessage("需要您授权 存储读写权限 用于保存地铁图及站点数据，以确保程序正确运行。\n\n打开应用设置页修改权限。");
            builder.setNegativeButton("拒绝", (dialogInterface, i) -> dialogInterface.dismiss());
            builder.setPositiveButton("设置", (dialogInterface, i) ->
            {
                final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            });
            builder.setCancelable(true);
            builder.show();
        }
    }

    /**
     * Turns the service tasks into a flat list of header Strings and DownloadTask rows, filtered
     * by the selected tab.
     */
    public class MetrosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        /**
         * The rows actually shown. Each element is either a String header or a DownloadTask, and
         * position lookups across the activity index into this list.
         */
        private final List<Object> displayItems = new ArrayList<>();
        /**
         * The service tasks sorted by initial, then by order. Each refresh rebuilds displayItems
         * from this list.
         */
        private final List<DownloadService.DownloadTask> sourceItems = new ArrayList<>();

        /**
         * Background colour of the action button for the waiting, pause and unzipping states.
         */
        private final int colorUnselected = Color.parseColor("#DDE8ED");
        /**
         * Background colour of the update button on expired packages.
         */
        private final int colorFinished = Color.parseColor("#6DBA08");
        /**
         * Background colour of the download button on packages not yet downloaded.
         */
        private final int colorDownload = Color.parseColor("#2492DD");
        /**
         * Text colour of the action button for the waiting, pause and unzipping states.
         */
        private final int colorWaiting = Color.parseColor("#8C9FB3");
        /**
         * Text colour of the enter button on current packages.
         */
        private final int colorUpdate = Color.parseColor("#157EFB");

        private boolean showDone = true;

        void setShowDone(boolean showDone)
        {
            this.showDone = showDone;
            refreshDisplayItems();
        }

        /**
         * Copies and sorts the tasks, then rebuilds the display through setShowDone with the
         * current filter.
         */
        void setData(List<DownloadService.DownloadTask> items)
        {
            sourceItems.clear();
            sourceItems.addAll(items);
            // Sorts by initial first and then by the order field as a tie-break. Header grouping
            // in refreshDisplayItems depends on this ordering.
            Collections.sort(sourceItems, (o1, o2) ->
            {
                int cp = o1.getMetro().getInitial().compareTo(o2.getMetro().getInitial());

                if (cp == 0)
                    cp = o1.getMetro().getOrder() - o2.getMetro().getOrder();

                return cp;
            });

            setShowDone(showDone);
        }

        /**
         * For example, sorted tasks A1 (enabled, done), A2 and B1 (enabled) on the first tab
         * produce the list: downloaded header, A1, "A", A1, A2, "B", B1. A finished enabled city
         * therefore appears twice.
         */
        void refreshDisplayItems()
        {
            displayItems.clear();
            final List<DownloadService.DownloadTask> doneItems = new ArrayList<>();
            // Starts empty, so the first enabled task always emits a header, unless its initial is
            // itself empty.
            String lastIndex = "";
            for (int i = 0, COUNT = sourceItems.size(); i < COUNT; i++)
            {
                final DownloadService.DownloadTask task = sourceItems.get(i);

                if (showDone && task.getState() == DownloadService.DownloadTask.DownloadState.DONE)
                {
                    doneItems.add(task);
                }

                // A header is added whenever the initial changes from the previous enabled task.
                // This only groups correctly because setData sorts sourceItems by initial.
                if (showDone && task.getMetro().isEnabled() && !lastIndex.equals(task.getMetro().getInitial()))
                {
                    lastIndex = task.getMetro().getInitial();
                    displayItems.add(lastIndex);
                }

                // The first tab lists enabled tasks and the second tab lists the rest. The second
                // tab has no headers and no downloaded group.
                if (task.getMetro().isEnabled() == showDone)
                    displayItems.add(task);
            }

            if (showDone && doneItems.size() > 0)
            {
                // The downloaded group goes at the top: its header at index 0, and its tasks from
                // index 1 in sorted order.
                displayItems.add(0, "已下载城市");
                displayItems.addAll(1, doneItems);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position)
        {
            // Header rows are exactly the String entries. Every other entry is a DownloadTask.
            return displayItems.get(position) instanceof String ? TYPE_HEADER : TYPE_ITEM;
        }

        @Override
        public int getItemCount()
        {
            return displayItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Views are recycled, so optional sections are hidden and the title width is reset on
            // every bind before the state-specific branch shows what it needs.
            if (getItemViewType(position) == TYPE_ITEM)
            {
                DownloadService.DownloadTask task = (DownloadService.DownloadTask) displayItems.get(position);
                MetroInfo metro = task.getMetro();
                ItemViewHolder itemHolder = ((ItemViewHolder) holder);

                itemHolder.titleView.setText(metro.getCode());
                itemHolder.titleView.setMaxEms(10);

                // update ui
                itemHolder.statusLayout.setVisibility(View.GONE);
                itemHolder.doneIcon.setVisibility(View.GONE);
                itemHolder.progressLayout.setVisibility(View.GONE);

                // The position tag is read back by the click and long-click listeners.
                itemHolder.itemView.setTag(position);

                if (task.getState() == DownloadService.DownloadTask.DownloadState.DOWNLOADING || task.getState() == DownloadService.DownloadTask.DownloadState.UNZIPPING)
                {
                    // The title is narrowed to two ems so the progress section fits beside it.
                    itemHolder.titleView.setMaxEms(2); // 下载时缩短标题

                    float progress = 0;
                    if (task.getState() == DownloadService.DownloadTask.DownloadState.UNZIPPING)
                    {
                        itemHolder.actionButton.setText(R.string.unzipping);
                        itemHolder.actionButton.setTextColor(colorWaiting);
                        itemHolder.actionButton.setBackgroundColor(colorUnselected);

                        if (task.getUnzipTotal() != 0)
                            progress = task.getUnzippedBytes() * 100 / task.getUnzipTotal();

                        itemHolder.speedView.setText(TCUtil.getFileSize(task.getUnzippedBytes()) + "/" + TCUtil.getFileSize(task.getUnzipTotal()));
                    }
                    else
                    {
                        itemHolder.actionButton.setText(R.string.pause);
                        itemHolder.actionButton.setTextColor(colorWaiting);
                        itemHolder.actionButton.setBackgroundColor(colorUnselected);

                        if (task.getTotalBytes() != 0)
                            progress = task.getDownloadedBytes() * 100 / task.getTotalBytes();

                        itemHolder.speedView.setText(TCUtil.getFileSize(task.getDownloadedBytes()) + "/" + TCUtil.getFileSize(task.getTotalBytes()));
                    }

                    itemHolder.percentView.setText((int) progress + "%");
                    itemHolder.progressBar.setProgress((int) progress);
                    itemHolder.progressLayout.setVisibility(View.VISIBLE);
                }
                else if (task.getState() == DownloadService.DownloadTask.DownloadState.WAITING)
                {
                    itemHolder.actionButton.setText(R.string.wait_download);
                    itemHolder.actionButton.setTextColor(colorWaiting);
                    itemHolder.actionButton.setBackgroundColor(colorUnselected);
                }
                else if (task.getState() == DownloadService.DownloadTask.DownloadState.DONE)
                {
                    // Expiry is in seconds. Multiplying by 1000L gives the milliseconds Date
                    // expects, computed as a long.
                    itemHolder.dateView.setText(DATE_FORMAT.format(new Date(task.getMetro().getExpiry() * 1000L)));
                    itemHolder.doneIcon.setVisibility(View.VISIBLE);

                    // An expired package offers update, and tapping it opens the update dialog in
                    // handleItemAction. A current package offers enter.
                    if (task.getMetro().isExpired()) // 数据过期
                    {
                        itemHolder.actionButton.setText(R.string.update);
                        itemHolder.actionButton.setTextColor(Color.WHITE);
                        itemHolder.actionButton.setBackgroundColor(colorFinished);
                    }
                    else
                    {
                        itemHolder.actionButton.setText(R.string.enter);
                        itemHolder.actionButton.setTextColor(colorUpdate);
                        itemHolder.actionButton.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                else // 未下载
                {
                    // A package not yet downloaded shows its size and timestamp in the status
                    // section.
                    itemHolder.sizeView.setText(TCUtil.getFileSize(task.getTotalBytes()));
                    itemHolder.timeView.setText(DATE_FORMAT.format(new Date(task.getMetro().getTimestamp() * 1000L)));
                    itemHolder.statusLayout.setVisibility(View.VISIBLE);

                    itemHolder.actionButton.setText(R.string.download);
                    itemHolder.actionButton.setTextColor(Color.WHITE);
                    itemHolder.actionButton.setBackgroundColor(colorDownload);
                }
            }
            else
            {
                // Header rows show their String as the title: either an initial or the
                // downloaded-group label.
                String title = (String) displayItems.get(position);
                ((HeaderViewHolder) holder).titleView.setText(title);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Item and header rows use different layouts, chosen by the type returned from
            // getItemViewType.
            if (viewType == TYPE_ITEM)
                return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.metro_info_item_layout, parent, false));
            else
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.metro_cat_item_layout, parent, false));
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            TextView titleView;

            HeaderViewHolder(View itemView)
            {
                super(itemView);
                titleView = itemView.findViewById(R.id.cat_title);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder
        {
            TextView titleView;
            TextView actionButton;
            LinearLayout statusLayout;
            TextView sizeView;
            TextView timeView;
            LinearLayout progressLayout;
            TextView percentView;
            TextView speedView;
            ProgressBar progressBar;
            TextView dateView;
            View doneIcon;

            ItemViewHolder(View itemView)
            {
                super(itemView);

                // Listeners are attached once per holder, not per bind. They find their row from
                // the tag set in onBindViewHolder.
                itemView.setOnLongClickListener(longClickListener);
                itemView.setOnClickListener(clickListener);

                titleView = itemView.findViewById(R.id.title);
                actionButton = itemView.findViewById(R.id.action_button);
                statusLayout = itemView.findViewById(R.id.status_layout);
                sizeView = itemView.findViewById(R.id.size);
                timeView = itemView.findViewById(R.id.time);
                doneIcon = itemView.findViewById(R.id.done);
                dateView = itemView.findViewById(R.id.date);
                progressLayout = itemView.findViewById(R.id.progress_layout);
                percentView = itemView.findViewById(R.id.percent);
                speedView = itemView.findViewById(R.id.speed);
                progressBar = itemView.findViewById(R.id.progress);
            }
        }
    }
}
