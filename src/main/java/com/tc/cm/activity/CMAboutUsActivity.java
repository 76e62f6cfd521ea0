/*
 * Shows the about screen. The app name and version name go into one text view, and two links open
 * CMWebViewActivity with a title and a page URL passed as intent extras.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.R;

public class CMAboutUsActivity extends CMActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置页面布局
        this.setContentView(R.layout.activity_aboutus);
        getTCActionBar().enableImmersiveMode(false);

        TextView cm_aboutus_app_info = (TextView) this.findViewById(R.id.cm_aboutus_app_info);
        // The name and version are joined with no separator between them.
        cm_aboutus_app_info.setText(CMApplication.appName + CMApplication.appVersionName);

        findViewById(R.id.cm_aboutus_copyright_html).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CMWebViewActivity.class);
                intent.putExtra("KEY_TC_TITLE", "版权信息");
                intent.putExtra("WEBVIEW_URL", "http://www.company.example/copyright.html");
                startActivity(intent);
            }
        });
        findViewById(R.id.cm_aboutus_private_html).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CMWebViewActivity.class);
                intent.putExtra("KEY_TC_TITLE", "隐私信息");
                intent.putExtra("WEBVIEW_URL", "http://www.company.example/privatepolicy.html");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onInitActionBar() {
        // Only a back button and a fixed title are set on this screen's action bar.
        getTCActionBar().setLeftJustBack();
        getTCActionBar().setTitle("关于我们");
    }
}
