/*
 * Collects an incident report (a line, a station on that line, a category code, free text, an
 * optional contact and an optional photo) and submits it through cmApplication.infoReport. The
 * line spinner drives the station spinner: choosing a line reloads StationAdapter with that line's
 * nodes, and choosing a station resolves it through metro.stations. The photo is tracked as a file
 * name under CMApplication.appCacheRoot. picName is the accepted photo and tempPicName is a camera
 * target still awaiting its result; onActivityResult reconciles the two. Sending posts the text
 * report first, uploads the photo only after that succeeds, then closes the screen.
 */
package com.tc.cm.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.R;

import java.util.ArrayList;

public class CMOperationsNoticeReportActivity extends CMActivity {
    /**
     * Metro data read once from the CMData singleton in onCreate; both adapters and the station
     * lookup read from it.
     */
    private CMData.Metro metro;
    /**
     * Station resolved from the station spinner position; its stationId is sent with the report.
     */
    private CMData.Metro.Station selectedStation;
    /**
     * Line chosen in the line spinner; it fills the station list and its lineId is sent with the
     * report.
     */
    private CMData.Metro.Line selectedLine;
    private Spinner broadcast_report_spinner_station;
    private EditText broadcast_report_contact;
    private EditText broadcast_report_content;
    private TextView broadcast_report_pic;
    /**
     * Category code sent with the report, taken from the radio group.
     */
    private int reportType;
    private StationAdapter stationAdapter;

    /**
     * File name, relative to CMApplication.appCacheRoot, of the attached photo; null means no
     * photo, which decides both the button label and whether a photo upload follows sending.
     */
    private String picName;
    /**
     * Name reserved for a camera capture in progress; it becomes picName only when the camera
     * returns RESULT_OK and is cleared otherwise.
     */
    private String tempPicName;
    /**
     * Request codes handed to the pickers and matched in onActivityResult to tell a gallery pick
     * from a camera shot.
     */
    private final static int CALL_PIC = 17;
    private final static int CALL_CAMERA = 7;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operations_notice_report);
        metro = CMData.getInstance().getMetro();

        broadcast_report_spinner_station = (Spinner) findViewById(R.id.broadcast_report_spinner_station);
        // Starts empty and is filled only when the line spinner reports a selection, so the
        // station list depends on the line listener below.
        stationAdapter = new StationAdapter();
        broadcast_report_spinner_station.setAdapter(stationAdapter);
        broadcast_report_spinner_station.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The position indexes the current line's node list; the node's stationId then
                // looks up the actual station in metro.stations.
                selectedStation = metro.stations.get(stationAdapter.nodes.get(position).stationId);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });
        Spinner broadcast_report_spinner_line = (Spinner) findViewById(R.id.broadcast_report_spinner_line);
        broadcast_report_spinner_line.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                selectedLine = (CMData.Metro.Line) parent.getItemAtPosition(position);
                // setLine replaces the node list and sets the adapter on the station spinner
                // again, so the station list is rebuilt for the new line.
                stationAdapter.setLine(selectedLine);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });
        // Lines are captured once from metro.getLineArray(); each row shows lineName, and getItem
        // returns the Line object that the listener above casts.
        broadcast_report_spinner_line.setAdapter(new BaseAdapter() {
            private ArrayList<CMData.Metro.Line> lines = metro.getLineArray();

            @Override
            public int getCount() {
                return lines.size();
            }

            @Override
            public Object getItem(final int position) {
                return lines.get(position);
            }

            @Override
            public long getItemId(final int position) {
                return 0;
            }

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.layout_cm_spinner_item, parent, false);
                }
                ((TextView) view.findViewById(android.R.id.text1)).setText(lines.get(position).lineName);
                return view;
            }
        });

        RadioGroup broadcast_report_radio_group = (RadioGroup) findViewById(R.id.broadcast_report_radio_group);
        // Default used until the user changes the radio group; each listed radio id maps to one
        // code, and an unlisted id keeps the previous value.
        reportType = 6001;
        broadcast_report_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                switch (checkedId) {
                    case R.id.broadcast_report_radio0:
                        reportType = 6001;
                        break;
                    case R.id.broadcast_report_radio1:
                        reportType = 6002;
                        break;
                    case R.id.broadcast_report_radio2:
                        reportType = 6003;
                        break;
                    case R.id.broadcast_report_radio3:
                        reportType = 6004;
                        break;
                    case R.id.broadcast_report_radio4:
                        reportType = 6005;
                        break;
                }
            }
        });

        broadcast_report_content = (EditText) findViewById(R.id.broadcast_report_content);
        broadcast_report_contact = (EditText) findViewById(R.id.broadcast_report_contact);

        broadcast_report_pic = (TextView) findViewById(R.id.broadcast_report_pic);
        broadcast_report_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // With a photo attached, a dialog offers replace (index 0), delete (index 1) or
                // cancel (index 2). Cancel matches no case and does nothing. Without a photo, the
                // picker opens directly.
                if (picName != null) {
                    new AlertDialog.Builder(CMOperationsNoticeReportActivity.this).setItems(new String[]{"重新上传", "删除照片", "取消"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case 0:
                                    callPickPic();
                                    break;
                                case 1:
                                    // Delete removes the cached file and clears both names, so
                                    // refreshPic shows the upload prompt again.
                                    TCUtil.deleteFile(CMApplication.appCacheRoot + picName);
                                    picName = null;
                                    tempPicName = null;
                                    refreshPic();
                            }
                        }
                    }).show();
                } else {
                    callPickPic();
                }
            }
        });
        TCTrackAgent.onGoogleAgentScreen("报告屏幕");
    }

    /**
     * Offers camera (0), gallery (1) or cancel (2). The camera gets a full path under appCacheRoot
     * built from a freshly reserved name. The gallery result is copied into the cache later, in
     * onActivityResult.
     */
    private void callPickPic() {
        new AlertDialog.Builder(this).setItems(new String[]{"拍照", "相册", "取消"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case 0:
                        // A millisecond timestamp keeps the new capture's name apart from the
                        // current photo, which is only deleted once the new shot arrives.
                        tempPicName = System.currentTimeMillis() + ".png";
                        getPicFromCamera(CMApplication.appCacheRoot + tempPicName, CALL_CAMERA);
                        break;
                    case 1:
                        getPicFromLib(CALL_PIC);
                        break;
                }
            }
        }).show();
    }

    /**
     * The label depends only on whether picName is set, so call it after every change to picName.
     */
    private void refreshPic() {
        if (picName == null) {
            broadcast_report_pic.setText(R.string.cm_upload_screenshot);
        } else {
            broadcast_report_pic.setText(R.string.cm_manage_upload_screenshot);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera wrote to tempPicName's path. On success the old photo file is removed, the
        // temporary name is promoted, and the image is shrunk in place with compressPic2NetSize.
        // On cancel or failure only the reservation is dropped and the current photo stays.
        if (requestCode == CALL_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                TCUtil.deleteFile(CMApplication.appCacheRoot + picName);
                picName = tempPicName;
                tempPicName = null;
                TCUtil.compressPic2NetSize(CMApplication.appCacheRoot + picName);
                refreshPic();
            } else {
                tempPicName = null;
            }
        } else if (requestCode == CALL_PIC) {
            // The chosen image is copied into a new timestamped file via getPicFromIntent, after
            // the previous photo file is deleted, and is then compressed in place. A non-OK result
            // leaves everything unchanged.
            if (resultCode == Activity.RESULT_OK) {
                TCUtil.deleteFile(CMApplication.appCacheRoot + picName);
                picName = System.currentTimeMillis() + ".png";
                getPicFromIntent(data, CMApplication.appCacheRoot + picName);
                TCUtil.compressPic2NetSize(CMApplication.appCacheRoot + picName);
                refreshPic();
            }
        }
    }

    @Override
    protected void onInitActionBar() {
        // The left action leaves through onBackPressed; the right action validates the input and
        // sends.
        getTCActionBar().setTitle("我要报告");
        getTCActionBar().setLeftAction(R.drawable.tc_action_bar_cancel, R.color.tc_action_bar_btn_bg_red, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });
        getTCActionBar().setRightAction(R.drawable.tc_action_bar_send, R.color.tc_action_bar_btn_bg_blue, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String report_content = broadcast_report_content.getEditableText().toString().trim();
                // Only the trimmed content is required. Whitespace-only text counts as empty and
                // just shows an alert. The contact field may be blank.
                if (TextUtils.isEmpty(report_content)) {
                    new AlertDialog.Builder(CMOperationsNoticeReportActivity.this).setTitle("内容为空").setMessage("你是不是忘记填写内容了？").setPositiveButton(android.R.string.yes, null).show();
                } else {
                    // Network availability is checked before the progress dialog appears; with no
                    // network only a toast is shown.
                    if (TCUtil.isNetAvailable(cmApplication)) {
                        getCMProgressDialog().show();
                        // The prefix is added after the emptiness check, so it is never sent on
                        // its own.
                        report_content = "事件报告：" + report_content;
                        // Sends picName with a flag saying whether a photo will follow, the
                        // contact text as typed (untrimmed), the prefixed content, the chosen line
                        // and station ids, the category code and a trailing 0. The callback
                        // dismisses the progress dialog in both outcomes.
                        cmApplication.infoReport(picName, picName != null, broadcast_report_contact.getEditableText().toString(), report_content, selectedLine.lineId, selectedStation.stationId, reportType, 0, new TCStatusListener() {
                            @Override
                            public void onTCStatus(final boolean status, final Object object) {
                                getCMProgressDialog().dismiss();
                                if (status) {
                                    Toast.makeText(cmApplication, "反馈已发送，感谢您的建议，我们会尽快核对纠正", Toast.LENGTH_SHORT).show();
                                    // The photo goes out in a second call only after the text
                                    // report succeeds. Its callback deletes the file at the path
                                    // returned in object and toasts the upload result. finish()
                                    // runs without waiting for that upload.
                                    if (picName != null) {
                                        cmApplication.infoReport(picName, CMApplication.appCacheRoot + picName, new TCStatusListener() {
                                            @Override
                                            public void onTCStatus(final boolean status, final Object object) {
                                                TCUtil.deleteFile((String) object);
                                                Toast.makeText(cmApplication, "图片发送" + (status ? "成功" : "失败"), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                    finish();
                                } else {
                                    // On failure the screen stays open with the text and photo
                                    // kept, so the user can send again.
                                    Toast.makeText(cmApplication, "网络不给力，发送失败。请稍后再试", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(cmApplication, "没有检测到网络，请检查连接是否可用", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Holds the selected line's nodes in order. Each row shows the station name looked up from
     * metro.stations by the node's stationId. The selection listener reads nodes directly by
     * position rather than through getItem.
     */
    private class StationAdapter extends BaseAdapter {
        private ArrayList<CMData.Metro.Node> nodes = new ArrayList<>();

        /**
         * Copies line.lineNodes into this adapter's own list, clearing the old line's nodes first.
         */
        public void setLine(CMData.Metro.Line line) {
            nodes.clear();
            nodes.addAll(line.lineNodes);
            broadcast_report_spinner_station.setAdapter(stationAdapter);
        }

        @Override
        public int getCount() {
            return nodes.size();
        }

        @Override
        public Object getItem(final int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.layout_cm_spinner_item, parent, false);
            }
            ((TextView) view.findViewById(android.R.id.text1)).setText(metro.stations.get(nodes.get(position).stationId).stationName);
            return view;
        }
    }
}
