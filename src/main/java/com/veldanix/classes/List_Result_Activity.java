/*
 * Shows the picture taken on VeldaNix_new above a list of up to ten Wikipedia search hits for
 * Constants.SEARCH_WORD. Each hit has its title, a one-sentence plain-text intro and a thumbnail.
 * onCreate wires the views and queues one Volley request. Its listener builds List_Result_Model
 * rows, only for pages that have a thumbnail, and installs the adapter. Tapping a row puts its
 * title in Constants.TITLE and opens Single_Description_of_List. The camera icon, the back icon
 * and the back key all start VeldaNix_new and finish this screen. Data moves between screens only
 * through static fields on Constants and VeldaNix_new, which must be set before this activity
 * starts.
 */
package com.veldanix.classes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.veldanix.Constants;
import com.veldanix.R;
import com.veldanix.VolleySingleton;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class List_Result_Activity extends Activity {
    ListView list_view_results;
    Adapter_Result_List_Activity adapter_result_list_activity;
    ArrayList<String> names;
    ArrayList<List_Result_Model> list_model_results;
    List_Result_Model list_result_model;
    ImageView img_btn_back, img_main, image_view_camrera;
    TextView txt_app_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_results_activity);
        img_btn_back = (ImageView) findViewById(R.id.img_btn_back);
        list_view_results = (ListView) findViewById(R.id.list_view_results);
        names = new ArrayList<>();
        img_main = (ImageView) findViewById(R.id.img_main);
        // VeldaNix_new.bitmap is a static field filled by the earlier screen; if it is null the
        // ImageView stays empty.
        img_main.setImageBitmap(VeldaNix_new.bitmap);
        // Replaces the list made above with the shared list held by VeldaNix_new.
        names = VeldaNix_new.web_detection_name_list;
        // The request is queued before list_model_results is created further down. Volley delivers
        // the response on the main thread, so the listener cannot run until onCreate has returned
        // and the list exists.
        api();
        list_view_results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {

                // pos indexes list_model_results directly because the adapter shows that list in
                // the same order.
                Constants.TITLE = list_model_results.get(pos).getTitle();
                Intent intent = new Intent(List_Result_Activity.this, Single_Description_of_List.class);
                startActivity(intent);

            }
        });
        image_view_camrera=(ImageView)findViewById(R.id.image_view_camrera);
        image_view_camrera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent camera_intent = new Intent(List_Result_Activity.this, VeldaNix_new.class);
                startActivity(camera_intent);
                // Finishing here keeps this screen off the back stack once the camera screen is
                // reopened.
                finish();
            }
        });
        list_model_results = new ArrayList<>();
        img_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(List_Result_Activity.this, VeldaNix_new.class);
                startActivity(i);
                finish();
            }
        });
        txt_app_title = (TextView) findViewById(R.id.txt_app_title);
        Typeface face = Typeface.createFromAsset(getAssets(), "Raleway-Bold.ttf");
        txt_app_title.setTypeface(face);
        // fromHtml turns the font tags into colour spans, so the title reads TELL ME ABOUT in
        // yellow, white and yellow.
        String text = "</font><font color='#FBDA00'>TELL </font><font color='#FFFFFF'>ME </font><font color='#FBDA00'>ABOUT</font>";
        txt_app_title.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then VeldaNix_new is started and this activity
        // finished, as the icons do.
        super.onBackPressed();
        Intent camera_intent = new Intent(List_Result_Activity.this, VeldaNix_new.class);
        startActivity(camera_intent);
        finish();
    }

    private void api() {
        // generator=search runs a full-text search in namespace 0 with gsrlimit=10, so at most ten
        // pages come back. Each page gets a thumbnail and the first sentence of its intro as plain
        // text. SEARCH_WORD is appended unencoded, so it must already be URL-safe.
        StringRequest request = new StringRequest(Request.Method.GET, Constants.WIKIPEDIA_URL + "/w/api.php?format=json&action=query&generator=search&gsrnamespace=0&gsrsearch=" + Constants.SEARCH_WORD + "&gsrlimit=10&prop=pageimages|extracts&pilimit=max&exintro&explaintext&exsentences=1&exlimit=max", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("----Response- List---", "" + response);

                try {
                    JSONObject obj = new JSONObject(response);
                    JSONObject obj_query = obj.getJSONObject("query");
                    JSONObject obj_pages = obj_query.getJSONObject("pages");
                    // The pages object is keyed by page id, and each key is read as one page
                    // object.
                    Iterator<String> iter = obj_pages.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();

                        try {
                            JSONObject value = (JSONObject) obj_pages.get(key);
                            // The shared Constants fields are overwritten per page, so after the
                            // loop they hold the last page read, not the tapped one.
                            Constants.TITLE = value.getString("title");
                            Constants.extract = value.getString("extract");
                            // Only pages with a thumbnail become rows, and their score is ""
                            // because search results carry none; a page without a thumbnail is
                            // skipped.
                            if (value.has("thumbnail")) {
                                JSONObject obj_image = value.getJSONObject("thumbnail");
                                Constants.custom_image = obj_image.getString("source");
                                list_result_model = new List_Result_Model(Constants.TITLE, Constants.extract, Constants.custom_image, "");
                                list_model_results.add(list_result_model);

                            }
                        } catch (JSONException e1) {
                            // This inner catch covers one page, so a page missing title or extract
                            // is skipped while the loop continues with the rest.
                            e1.printStackTrace();
                        }
                        // This check runs inside the loop, so a fresh adapter is set after every
                        // page once at least one row exists. Ten pages with thumbnails give ten
                        // setAdapter calls.
                        if (list_model_results.size() > 0) {

                            adapter_result_list_activity = new Adapter_Result_List_Activity(List_Result_Activity.this, list_model_results);
                            list_view_results.setAdapter(adapter_result_list_activity);
                            Helper.getListViewSize(list_view_results);
                        }
                    }
                } catch (JSONException e1) {
                    // If the response has no query or pages object, getJSONObject throws here and
                    // the list stays empty without any toast.
                    e1.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("---Error---", "" + error);
                Toast.makeText(List_Result_Activity.this, "Some error occurred. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }) {
        };

        // 50000 ms timeout and 0 retries: one attempt, then the error toast.
        request.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(List_Result_Activity.this).getmRequestQueue().add(request);
    }

}
