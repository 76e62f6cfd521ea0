/*
 * Shows downloadable city data packages split into two tabs, mainland and overseas, and lets the
 * user download, cancel, update, delete or open a city. onCreate builds the tab header and list,
 * then binds CMService and CMDownloadService through the application context; the list stays empty
 * until the download service connects and fills the adapters from its downloadDataHashMap. A
 * Handler redraws the visible list every 500 ms so progress bars move, from the first connection
 * until finish or onDestroy. Opening a city sets the current metro id in CMData, checks in the
 * background that its data loads, and then returns to or starts the main screen.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCActionBar;
import com.tc.TCApplication;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMDownloadData;
import com.tc.cm.CMDownloadService;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.CMProgressDialog;
import com.tc.cm.CMService;
import com.tc.cm.R;
import com.tc.cm.fragment.CMMainFragment;
import com.tc.download.TCDownloadData;
import com.tc.view.TCProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own TCStatusListener so the action bar's update button can pass it to
 * CMDownloadService.updateList and get onTCStatus when the check ends.
 */
public class CMDownloadActivity extends CMActivity implements TCStatusListener, OnClickListener {
	/**
	 * Intent extra; when true the screen was opened from the main page, which changes the back,
	 * close and open-city behaviour.
	 */
	public static final String KEY_IS_FROM_MAINPAGE = "KEY_IS_FROM_MAINPAGE";

	private ListView tc_simple_listview;
	/**
	 * Null until cmServiceConnection connects; goIntoCity and the delete task read it without a
	 * check.
	 */
	private CMService cmService;
	/**
	 * Null until tcServiceConnection connects; adapters built before then get an empty list from
	 * onCMDownloadServiceRefresh.
	 */
	private CMDownloadService cmDownloadService;

	private CMData.Metro metro;

	private View download_title_mainland;
	private View download_title_oversea;

	/**
	 * The adapter on screen, always one of the two below; onCreate sets it through onClick before
	 * either service can connect, so the callbacks that use it find it non-null.
	 */
	private CMDownloadAdapter downloadAdapter;
	/**
	 * Created lazily on the first switch to its tab and kept afterwards, so switching tabs keeps
	 * each list.
	 */
	private CMDownloadAdapter mainlandAdapter;
	private CMDownloadAdapter overseaAdapter;

	/**
	 * Set after both bindService calls and cleared on the first unbind, so finish followed by
	 * onDestroy unbinds only once; unbinding a connection that is not bound throws
	 * IllegalArgumentException.
	 */
	private boolean servicesBound;

	private TCServiceConnection tcServiceConnection = new TCServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, TCService.TCServiceBinder tcServiceBinder) {
			cmDownloadService = (CMDownloadService) tcServiceBinder.getTCService();
			// Asks the service to refresh its list and rebuilds every created adapter when that
			// finishes. The call on the next line shows what the service already holds.
			cmDownloadService.updateList(new TCStatusListener() {
				public void onTCStatus(boolean isSuccess, Object obj) {
					refreshAdapters();
				}
			});
			// Fills the active adapter at once from the service's current map; the other tab's
			// adapter, if it exists, is rebuilt only when updateList calls back.
			downloadAdapter.onCMDownloadServiceRefresh();

			// Starts the redraw loop; this is the only place the first message is sent.
			handler.sendEmptyMessage(0);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private TCServiceConnection cmServiceConnection = new TCServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, TCService.TCServiceBinder tcServiceBinder) {
			cmService = (CMService) tcServiceBinder.getTCService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	// Refreshes the list periodically to show download progress
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			downloadAdapter.notifyDataSetChanged();

			// Requeues itself, so the loop runs every 500 ms until removeMessages(0) in finish or
			// onDestroy.
			sendEmptyMessageDelayed(0, 500);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_simple_listview_layout);

		getTCActionBar().enableImmersiveMode(false);
		View title = getLayoutInflater().inflate(R.layout.layout_download_title, null);
		download_title_mainland = title.findViewById(R.id.download_title_mainland);
		download_title_mainland.setOnClickListener(this);
		download_title_oversea = title.findViewById(R.id.download_title_oversea);
		download_title_oversea.setOnClickListener(this);

		getTCActionBar().setMidAction(title);

		tc_simple_listview = (ListView) findViewById(R.id.tc_simple_listview);
		tc_simple_listview.setDivider(getResources().getDrawable(R.color.cm_divider_light));
		tc_simple_listview.setDividerHeight(dp2px(1.0));
		tc_simple_listview.setVerticalScrollBarEnabled(false);
		tc_simple_listview.setBackgroundResource(R.color.cm_common_bg);

		metro = CMData.getInstance().getMetro();

		// Only the main-page entry gets a close button and an update-check button in the action
		// bar.
		if (getIntent().getBooleanExtra(KEY_IS_FROM_MAINPAGE, false)) {
			getTCActionBar().setLeftAction(R.drawable.tc_action_bar_cross, TCActionBar.TC_NO_RES_ID, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A current metro id of 0 means no city is chosen, so the screen refuses to
					// close until one is.
					if (CMData.getInstance().getCurrentMetroId() == 0)
						Toast.makeText(cmDownloadService, R.string.cm_no_city_selected, Toast.LENGTH_SHORT).show();
					else
						finish();
				}
			});

			getTCActionBar().setRightAction(R.drawable.tc_action_bar_check_update, R.color.tc_action_bar_btn_bg_red, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Swaps the button for a spinner until onTCStatus swaps them back after the
					// list update ends.
					getTCActionBar().tc_action_bar_right_btn.setVisibility(View.INVISIBLE);
					getTCActionBar().tc_action_bar_right_progressbar.setVisibility(View.VISIBLE);
					cmDownloadService.updateList(CMDownloadActivity.this);
				}
			});
		}

		tc_simple_listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions map straight into the active adapter's list, which getView also reads,
				// so the row and the data agree.
				final CMDownloadData cmDownloadData = downloadAdapter.cmDownloadDatas.get(position);
				// Taps are ignored while the package is downloading or unzipping; the row's right
				// button offers cancel instead.
				if (cmDownloadData.isDownloading() || cmDownloadData.isUnzipping()) {
				} else {
					if (cmDownloadData.isDownloaded()) {
						goIntoCity(cmDownloadData);
					} else {
						cmDownloadData.start();

						TCTrackAgent.onFlurryEvent("CityDownload", "CityName", cmDownloadData.name);
						TCTrackAgent.onGoogleAgentEvent((metro == null ? "" : metro.cityName) + "下载", cmDownloadData.name);
						TCTrackAgent.onGoogleAgentEvent("下载", cmDownloadData.name);
					}
				}
			}
		});

		tc_simple_listview.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final CMDownloadData cmDownloadData = downloadAdapter.cmDownloadDatas.get(position);
				// Only finished, not unzipping packages can be deleted; the long click is consumed
				// in every case by returning true.
				if (cmDownloadData.isDownloaded() && !cmDownloadData.isUnzipping()) {
					String messageString = null;
					if (CMData.getInstance().getCurrentMetroId() == cmDownloadData.id)
						messageString = "您正在使用" + CMData.getInstance().getMetro().cityName + "，确定要删除吗？";
					else
						messageString = getString(R.string.cm_r_u_sure2delete_data);

					new AlertDialog.Builder(CMDownloadActivity.this).setMessage(messageString).setNegativeButton(android.R.string.cancel, null)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Checked again at confirm time because the package may have
									// started unzipping while the dialog was open.
									if (!cmDownloadData.isUnzipping()) {
										getCMProgressDialog().show();
										new AsyncTask<Void, Void, Void>() {
											@Override
											protected Void doInBackground(Void... params) {
												// Deleting the city in use first cancels auto
												// notice, clears the route and sets the current id
												// to 0, so nothing keeps pointing at deleted data.
												if (CMData.getInstance().getCurrentMetroId() == cmDownloadData.id) {
													cmService.cancelAutoNotice();
													((CMApplication) cmDownloadService.getApplication()).setRouteEmpty();

													CMData.getInstance().setCurrentMetroId(0);
												}

												cmDownloadData.delete();

												return null;
											}

											protected void onPostExecute(Void result) {
												getCMProgressDialog().dismiss();
											}
										}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
									}
								}
							}).show();
				}
				return true;
			}
		});

		getApplicationContext().bindService(new Intent(this, CMService.class), cmServiceConnection, BIND_AUTO_CREATE);
		getApplicationContext().bindService(new Intent(this, CMDownloadService.class), tcServiceConnection, BIND_AUTO_CREATE);
		servicesBound = true;

		TCTrackAgent.onGoogleAgentScreen("城市列表屏幕");
		// Selects the mainland tab, which creates the first adapter and sets downloadAdapter; the
		// tab was not selected yet, so the guard inside onClick passes.
		onClick(download_title_mainland);
	}

	@Override
	public void finish() {
		super.finish();

		// Stops the redraw loop as the screen leaves, so it does not keep redrawing a closed list.
		handler.removeMessages(0);

		// Services are unbound through the application context, the same context they were bound
		// with. Each is unbound once, whether or not it has connected yet.
		if (servicesBound) {
			servicesBound = false;
			getApplicationContext().unbindService(cmServiceConnection);
			getApplicationContext().unbindService(tcServiceConnection);
		}

		overridePendingTransition(R.anim.tc_activity_downup_close_enter, R.anim.tc_activity_downup_close_exit);
	}

	@Override
	protected void onDestroy() {
		handler.removeMessages(0);
		if (servicesBound) {
			servicesBound = false;
			getApplicationContext().unbindService(cmServiceConnection);
			getApplicationContext().unbindService(tcServiceConnection);
		}

		super.onDestroy();
	}

	public void onBackPressed() {
		// From the main page, back acts like the close button; otherwise the screen serves as the
		// app's first city picker, so leaving it means exiting the app.
		if (getIntent().getBooleanExtra(KEY_IS_FROM_MAINPAGE, false)) {
			if (CMData.getInstance().getCurrentMetroId() == 0)
				Toast.makeText(cmDownloadService, R.string.cm_no_city_selected, Toast.LENGTH_SHORT).show();
			else
				finish();
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.cm_no_city_selected).setMessage("直接退出程序？").setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							exit();
						}
					}).show();
		}
	}

	/**
	 * Switches the current city to the tapped package and opens it, resetting route, push tag and
	 * operations notice only when the city actually changes.
	 */
	private void goIntoCity(final CMDownloadData cmDownloadData) {
		CMData.Metro metro = CMData.getInstance().getMetro();
		// A non-null autoNoticeRoute means station announcements are running; switching to another
		// city needs confirmation and cancels them.
		if (cmService.autoNoticeRoute != null) {
			if (metro.metroAppId != cmDownloadData.id) {
				new AlertDialog.Builder(this).setTitle("警告").setMessage("当前城市已设置报站，结束它？").setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								cmService.cancelAutoNotice();

								// Push tag and notice id are updated before CMData's current id,
								// matching the order in the other branch below.
								CMApplication.setBPushTag(cmDownloadService, cmDownloadData.id);
								CMOperationsNotice.getInstance().setCurrentMetroId(cmDownloadData.id);
								CMOperationsNotice.getInstance().refresh(null);

								CMData.getInstance().setCurrentMetroId(cmDownloadData.id);
								((CMApplication) cmDownloadService.getApplication()).setRouteEmpty();
								gointoMetro();
							}
						}).show();
			} else {
				gointoMetro();
			}
		} else {
			// Same city as current: only the id is set again and the city opened, keeping its
			// route and notice state.
			if (metro == null || metro.metroAppId != cmDownloadData.id) {
				((CMApplication) cmDownloadService.getApplication()).setRouteEmpty();

				CMApplication.setBPushTag(cmDownloadService, cmDownloadData.id);
				CMOperationsNotice.getInstance().setCurrentMetroId(cmDownloadData.id);
				CMOperationsNotice.getInstance().refresh(null);
			}

			CMData.getInstance().setCurrentMetroId(cmDownloadData.id);
			gointoMetro();
		}

		TCTrackAgent.onFlurryEvent("CityDownloadStarted", "CityName", cmDownloadData.name);
	}

	/**
	 * Loads the now-current metro on a pool thread behind a progress dialog; a null metro means
	 * the package could not be read for that id.
	 */
	private void gointoMetro() {
		new AsyncTask<Void, Void, Boolean>() {
			protected void onPreExecute() {
				CMProgressDialog progressDialog = getCMProgressDialog();
				progressDialog.setMessage("加载城市中...");
				progressDialog.show();
			};

			@Override
			protected Boolean doInBackground(Void... params) {
				CMData.Metro metro = CMData.getInstance().getMetro();
				return metro == null;
			}

			protected void onPostExecute(Boolean result) {
				getCMProgressDialog().dismiss();

				if (result)
					Toast.makeText(cmDownloadService, "数据版本过低或数据损坏，请点击更新或重新下载", Toast.LENGTH_LONG).show();
				else if (getIntent().getBooleanExtra(KEY_IS_FROM_MAINPAGE, false)) {
					// Tells the main fragment to reload for the new city before returning to it.
					CMMainFragment.needReLoad = true;
					finish();
				} else {
					// Not from the main page, so no main screen is underneath; start one with no
					// transition and close this screen.
					startActivity(new Intent(getApplicationContext(), CMMainActivity.class));
					overridePendingTransition(0, 0);
					finish();
				}
			};
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}

	/**
	 * Called by CMDownloadService when an update check started from the action bar finishes,
	 * whatever its result.
	 */
	public void onTCStatus(boolean isSuccess, Object obj) {
		getTCActionBar().tc_action_bar_right_btn.setVisibility(View.VISIBLE);
		getTCActionBar().tc_action_bar_right_progressbar.setVisibility(View.GONE);
		refreshAdapters();
	}

	/**
	 * Rebuilds whichever tab lists exist from the service map, then redraws the one on screen; a
	 * tab never opened is built later by its constructor.
	 */
	private void refreshAdapters() {
		if (mainlandAdapter != null)
			mainlandAdapter.onCMDownloadServiceRefresh();
		if (overseaAdapter != null)
			overseaAdapter.onCMDownloadServiceRefresh();
		downloadAdapter.notifyDataSetChanged();
	}

	/**
	 * Lists the packages of one region, in orderIndex order, and handles the right-hand action
	 * button of each row.
	 */
	private class CMDownloadAdapter extends BaseAdapter {
		private final int cancelBg = Color.parseColor("#DDE8ED");
		private final int updateBg = Color.parseColor("#6DBA08");
		private final int downloadBg = Color.parseColor("#2492DD");
		private final int normalColor = Color.parseColor("#8C9FB3");
		private final int doneColor = getResources().getColor(R.color.cm_blue);

		/**
		 * True for the mainland list, false for the overseas list.
		 */
		private boolean isMainlandOrOversea;
		private List<CMDownloadData> cmDownloadDatas;
		private OnClickListener rightBtnOnClickListener;

		public CMDownloadAdapter(boolean isMainlandOrOversea) {
			this.isMainlandOrOversea = isMainlandOrOversea;
			this.cmDownloadDatas = new ArrayList<CMDownloadData>();

			this.rightBtnOnClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// getView puts the row's data item in the button's tag, so a recycled row
					// always acts on the item it currently shows.
					final CMDownloadData cmDownloadData = (CMDownloadData) v.getTag();
					if (cmDownloadData.isDownloading()) {
						new AlertDialog.Builder(CMDownloadActivity.this).setMessage(R.string.cm_r_u_sure2cancel_download).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (!cmDownloadData.isUnzipping())
									cmDownloadData.stop();
							}
						}).show();
					} else if (cmDownloadData.isWaiting() || cmDownloadData.isUnzipping()) {
					} else {
						// Checked before isDownloaded, so a downloaded package with newer data
						// offers an update rather than opening.
						if (cmDownloadData.hasUpdate()) {

							AlertDialog.Builder builder = new AlertDialog.Builder(CMDownloadActivity.this);
							if (TextUtils.isEmpty(cmDownloadData.publishNote)) {
								builder.setMessage(cmDownloadData.name + "有新的数据，是否更新？");
							} else {
								builder.setTitle(cmDownloadData.name + "数据更新");
	
								// Each block's first line is a heading, the following lines are numbered items
								StringBuilder stringBuilder = new StringBuilder();
								// Blocks are split on blank lines; for example "A\nx\ny\n\nB\nz"
								// yields heading A with items 1 x and 2 y, then heading B with
								// item 1 z, each heading carrying the fixed suffix.
								String[] split = cmDownloadData.publishNote.split("\n\n");
								for (String string : split) {
									String[] split2 = string.split("\n");
									for (int i = 0; i < split2.length; i++) {
										if (i == 0)
											stringBuilder.append(split2[i] + "更新内容：\n\n");
										else
											stringBuilder.append(i + "、" + split2[i] + "\n\n");
									}
	
									stringBuilder.append('\n');
								}
	
								builder.setMessage(stringBuilder);
							}

							builder.setNegativeButton(android.R.string.cancel, null);
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									cmDownloadData.start();
								}
							}).show();
						} else if (!cmDownloadData.isDownloaded()) {
							cmDownloadData.start();

							TCTrackAgent.onFlurryEvent("CityDownload", "CityName", cmDownloadData.name);
							TCTrackAgent.onGoogleAgentEvent((metro == null ? "" : metro.cityName) + "下载", cmDownloadData.name);
							TCTrackAgent.onGoogleAgentEvent("下载", cmDownloadData.name);
						} else if (cmDownloadData.isDownloaded()) {
							goIntoCity(cmDownloadData);
						}
					}
				}
			};

			// Fills the list at once; before the download service connects this leaves it empty.
			onCMDownloadServiceRefresh();
		}

		public void onCMDownloadServiceRefresh() {
			// Cleared first so a refresh replaces the list instead of appending duplicates.
			cmDownloadDatas.clear();
			if (cmDownloadService != null) {
				for (Map.Entry<Integer, TCDownloadData> entry : cmDownloadService.downloadDataHashMap.entrySet()) {
					CMDownloadData cmDownloadData = ((CMDownloadData) entry.getValue());
					// Each package goes to exactly one of the two lists, depending on isMainland.
					if (cmDownloadData.isMainland) {
						if (isMainlandOrOversea)
							cmDownloadDatas.add((CMDownloadData) entry.getValue());
					} else {
						if (!isMainlandOrOversea)
							cmDownloadDatas.add((CMDownloadData) entry.getValue());
					}
				}

				Collections.sort(cmDownloadDatas, new Comparator<CMDownloadData>() {
					@Override
					public int compare(CMDownloadData lhs, CMDownloadData rhs) {
						// Compares rather than subtracts, so large orderIndex values cannot
						// overflow; equal indexes keep no set order.
						return lhs.orderIndex > rhs.orderIndex ? 1 : lhs.orderIndex < rhs.orderIndex ? -1 : 0;
					}
				});
			}
		}

		@Override
		public int getCount() {
			return cmDownloadDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every view whose visibility or colour varies by state is reset
			// below before the state is applied.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(CMDownloadActivity.this).inflate(R.layout.layout_download_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			CMDownloadData cmDownloadData = cmDownloadDatas.get(position);

			viewHolder.cm_download_name.setText(cmDownloadData.name + " ");
			viewHolder.cm_download_name.setMaxEms(10);

			viewHolder.cm_download_size_date.setVisibility(View.GONE);
			viewHolder.cm_download_done_date_arrow.setVisibility(View.GONE);
			viewHolder.cm_download_downloading_area.setVisibility(View.GONE);

			viewHolder.cm_download_right_text.setBackgroundColor(Color.TRANSPARENT);
			viewHolder.cm_download_right_text.setTag(cmDownloadData);
			if (cmDownloadData.isDownloading() || cmDownloadData.isUnzipping()) {
				// Narrows the name to 2 ems while the progress area shares the row; the line above
				// resets it to 10 for every other state.
				viewHolder.cm_download_name.setMaxEms(2);

				if (cmDownloadData.isUnzipping()) {
					viewHolder.cm_download_right_text.setText(R.string.cm_unzipping);
					viewHolder.cm_download_right_text.setTextColor(normalColor);
				} else {
					viewHolder.cm_download_right_text.setText(R.string.cm_cancel);
					viewHolder.cm_download_right_text.setTextColor(normalColor);
					viewHolder.cm_download_right_text.setBackgroundColor(cancelBg);
				}

				// Stays 0 when the total size is unknown (0), avoiding a division by zero; for
				// example 512 of 2048 bytes gives 25 and shows "25%".
				float percent = 0;
				if (cmDownloadData.getTotalSize() != 0)
					percent = cmDownloadData.getDownloadedSize() * 100 / cmDownloadData.getTotalSize();

				viewHolder.cm_download_percent.setText((int) percent + "%");
				viewHolder.cm_download_percent_info.setText(TCUtil.getFileSize(cmDownloadData.getDownloadedSize()) + "/" + TCUtil.getFileSize(cmDownloadData.getTotalSize()));
				viewHolder.cm_download_progressbar.setProgress(percent);
				viewHolder.cm_download_downloading_area.setVisibility(View.VISIBLE);
			} else {
				if (cmDownloadData.isWaiting()) {
					viewHolder.cm_download_right_text.setText(R.string.cm_waiting);
					viewHolder.cm_download_right_text.setTextColor(normalColor);
				} else if (cmDownloadData.isDownloaded()) {
					// Downloaded rows show the date of the installed data from getCurrent;
					// not-downloaded rows below show the date of getUpgradeTo instead.
					viewHolder.cm_download_done_date.setText(cmDownloadService.getFormattedDate(cmDownloadData.getCurrent()));
					viewHolder.cm_download_done_date_arrow.setVisibility(View.VISIBLE);

					if (cmDownloadData.hasUpdate()) {
						viewHolder.cm_download_right_text.setText(R.string.cm_has_update);
						viewHolder.cm_download_right_text.setTextColor(Color.WHITE);
						viewHolder.cm_download_right_text.setBackgroundColor(updateBg);
					} else {
						viewHolder.cm_download_right_text.setText(R.string.cm_downloaded_open);
						viewHolder.cm_download_right_text.setTextColor(doneColor);
						viewHolder.cm_download_right_text.setBackgroundColor(Color.TRANSPARENT);
					}
				} else {
					viewHolder.cm_download_size.setText(TCUtil.getFileSize(cmDownloadData.getTotalSize()));
					viewHolder.cm_download_date.setText(cmDownloadService.getFormattedDate(cmDownloadData.getUpgradeTo()));
					viewHolder.cm_download_size_date.setVisibility(View.VISIBLE);

					viewHolder.cm_download_right_text.setText(R.string.cm_download);
					viewHolder.cm_download_right_text.setTextColor(Color.WHITE);
					viewHolder.cm_download_right_text.setBackgroundColor(downloadBg);
				}
			}

			return convertView;
		}

		private class ViewHolder {
			TextView cm_download_name;
			TextView cm_download_right_text;

			LinearLayout cm_download_size_date;
			TextView cm_download_size;
			TextView cm_download_date;

			View cm_download_done_date_arrow;
			TextView cm_download_done_date;

			LinearLayout cm_download_downloading_area;
			TextView cm_download_percent;
			TextView cm_download_percent_info;
			TCProgressBar cm_download_progressbar;

			public ViewHolder(View convertView) {
				cm_download_name = (TextView) convertView.findViewById(R.id.cm_download_name);
				cm_download_right_text = (TextView) convertView.findViewById(R.id.cm_download_right_text);
				// The listener is set once per inflated row; the tag set in getView supplies the
				// item on each click.
				cm_download_right_text.setOnClickListener(rightBtnOnClickListener);
				cm_download_size_date = (LinearLayout) convertView.findViewById(R.id.cm_download_size_date);
				cm_download_size = (TextView) convertView.findViewById(R.id.cm_download_size);
				cm_download_date = (TextView) convertView.findViewById(R.id.cm_download_date);
				cm_download_done_date_arrow = convertView.findViewById(R.id.cm_download_done_date_arrow);
				cm_download_done_date = (TextView) convertView.findViewById(R.id.cm_download_done_date);
				cm_download_downloading_area = (LinearLayout) convertView.findViewById(R.id.cm_download_downloading_area);
				cm_download_percent = (TextView) convertView.findViewById(R.id.cm_download_percent);
				cm_download_percent_info = (TextView) convertView.findViewById(R.id.cm_download_percent_info);
				cm_download_progressbar = (TCProgressBar) convertView.findViewById(R.id.cm_download_progressbar);
				// Stored on the row so getView can reuse these lookups when the row is recycled.
				convertView.setTag(this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.download_title_mainland:
			// Tapping the tab already shown does nothing, so the list is not reset or rebuilt.
			if (!download_title_mainland.isSelected()) {
				download_title_mainland.setSelected(true);
				download_title_oversea.setSelected(false);

				if (mainlandAdapter == null)
					mainlandAdapter = new CMDownloadAdapter(true);
				downloadAdapter = mainlandAdapter;
				// Setting the adapter again makes the list show the chosen tab; the handler and
				// click listeners follow it through downloadAdapter.
				tc_simple_listview.setAdapter(downloadAdapter);
			}

			break;
		case R.id.download_title_oversea:
			if (!download_title_oversea.isSelected()) {
				download_title_oversea.setSelected(true);
				download_title_mainland.setSelected(false);

				if (overseaAdapter == null)
					overseaAdapter = new CMDownloadAdapter(false);
				downloadAdapter = overseaAdapter;
				tc_simple_listview.setAdapter(downloadAdapter);
			}

			break;
		}
	}
}
