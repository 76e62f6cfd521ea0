package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tc.cm.R;

public class AboutUsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_us_layout);

        TextView versionView = findViewById(R.id.about_app_version_textview);

        // The version text is a constant rather than one read from the package, so it has to be
        // edited by hand for each release.
        versionView.setText("地铁通4.2.31");

        View copyrightView = findViewById(R.id.about_app_copyright_view);

        copyrightView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The page's title and address go to WebViewActivity as the WEBVIEW_TITLE and
                // WEBVIEW_URL extras.
                Intent intent = new Intent(AboutUsActivity.this.getApplicationContext(), WebViewActivity.class);
                intent.putExtra("WEBVIEW_TITLE", "版权信息");
                intent.putExtra("WEBVIEW_URL", "http://www.metro-app.example/copyright.html");
                AboutUsActivity.this.startActivity(intent);
            }
        });

        View privacyView = findViewById(R.id.about_app_privacy_view);

        privacyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutUsActivity.this.getApplicationContext(), WebViewActivity.class);
                intent.putExtra("WEBVIEW_TITLE", "隐私信息");
                intent.putExtra("WEBVIEW_URL", "http://www.metro-app.example/privacy_policy.html");
                AboutUsActivity.this.startActivity(intent);
            }
        });

        View returnButton = findViewById(R.id.about_title_return_button);

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going through onBackPressed makes the return button behave like the system back
                // key, which by default finishes this screen.
                AboutUsActivity.this.onBackPressed();
            }
        });

    }

}
