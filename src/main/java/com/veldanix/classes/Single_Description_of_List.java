/*
 * Shows the Wikipedia article named by Constants.TITLE in a WebView with JavaScript enabled, under
 * the same coloured TELL ME ABOUT title. myWebClient loads each clicked link in the same WebView,
 * so onKeyDown can step Back through that history. The back icon finishes the activity; the camera
 * icon opens VeldaNix_new on top of it.
 */
package com.veldanix.classes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldanix.Constants;
import com.veldanix.R;

public class Single_Description_of_List extends Activity {

    WebView web;
    TextView txt_app_title;
    ImageView img_btn_back,image_view_camrera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_click_desc);

        txt_app_title = (TextView) findViewById(R.id.txt_app_title);

        Typeface tf = Typeface.createFromAsset(getAssets(),"Raleway-Bold.ttf");
        txt_app_title.setTypeface(tf);
        String text = "</font><font color='#FBDA00'>TELL </font><font color='#FFFFFF'>ME </font><font color='#FBDA00'>ABOUT</font>";

        txt_app_title.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

        img_btn_back = (ImageView) findViewById(R.id.img_btn_back);
        img_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        image_view_camrera = (ImageView) findViewById(R.id.image_view_camrera);
        image_view_camrera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the back icon, this does not call finish, so this activity stays on the
                // stack beneath the new VeldaNix_new.
                Intent camera_intent = new Intent(Single_Description_of_List.this, VeldaNix_new.class);
                startActivity(camera_intent);
            }
        });

        web = (WebView) findViewById(R.id.web_view_terms_and_conditions);
        web.setWebViewClient(new myWebClient());
        web.getSettings().setJavaScriptEnabled(true);
        // Constants.TITLE must already hold the article title when this activity starts; it is
        // appended directly after /wiki/.
        web.loadUrl(Constants.WIKIPEDIA_URL + "/wiki/" + Constants.TITLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed while the WebView has history. At the first page it falls through to
        // super, which ends in the empty onBackPressed, so the key then does nothing.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {
            web.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Empty, so the Back key never closes this screen; only the back icon does.
     */
    @Override
    public void onBackPressed() {

    }


    public class myWebClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Loading every clicked URL here and returning true keeps navigation inside this
            // WebView instead of handing the link to another app.
            view.loadUrl(url);

            return true;

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }

    }
}
