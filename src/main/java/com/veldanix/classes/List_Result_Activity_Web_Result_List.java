/*
 * Looks up on Wikipedia every label that VeldaNix_new's web detection found and lists them with
 * their scores, highest score first. onCreate queues one title query per name, passing the encoded
 * name for the URL and the raw name and score for display. Each response adds one
 * List_Result_Model with the intro extract and a full-size image URL derived from the thumbnail,
 * or the "No Image" marker. It then re-sorts the whole list with scoreComparator and installs a
 * new Adapter_Result_List_Activity_Second, so rows appear in score order whatever order the
 * responses arrive in. Tapping a row stores its title in Constants.TITLE and opens
 * Single_Description_of_List. The icons return to VeldaNix_new.
 */
package com.veldanix.classes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class List_Result_Activity_Web_Result_List extends Activity {
    ListView list_view_results;
    Adapter_Result_List_Activity_Second adapter_result_list_activity;
    ArrayList<String> names;
    ArrayList<String> score;

    ArrayList<List_Result_Model> list_model_results;
    List_Result_Model list_result_model;
    ImageView img_btn_back, img_main, image_view_camrera;
    TextView txt_app_title;
    /**
     * extract and image_url are shared by all responses and overwritten on each parse.
     */
    String extract = "";
    String image_url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_results_activity);
        img_btn_back = (ImageView) findViewById(R.id.img_btn_back);
        img_main = (ImageView) findViewById(R.id.img_main);
        list_view_results = (ListView) findViewById(R.id.list_view_results);
        names = new ArrayList<>();
        score = new ArrayList<>();
        names = VeldaNix_new.web_detection_name_list;
        // names and score are read as parallel lists; score.get(i) throws
        // IndexOutOfBoundsException if score is shorter than names.
        score = VeldaNix_new.web_detection_score_list;
        for(int i = 0; i < names.size(); i++){
            String name = names.get(i);
            // Spaces become %20 and reserved characters such as & # + are encoded too.
            // SEARCH_WORD ends up holding the last name.
            Constants.SEARCH_WORD = Uri.encode(name);
            // One request is queued per name, so five labels mean five requests whose responses
            // can arrive in any order.
            api_wiki_short_description(Constants.SEARCH_WORD,name,score.get(i));
        }
        img_main.setImageBitmap(VeldaNix_new.bitmap);

        list_view_results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {

                Constants.TITLE = list_model_results.get(pos).getTitle();
                Intent intent = new Intent(List_Result_Activity_Web_Result_List.this, Single_Description_of_List.class);
                startActivity(intent);

            }
        });
        image_view_camrera=(ImageView)findViewById(R.id.image_view_camrera);
        image_view_camrera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent camera_intent = new Intent(List_Result_Activity_Web_Result_List.this, VeldaNix_new.class);
                startActivity(camera_intent);
                finish();
            }
        });
        // Created after the requests are queued; responses come on the main thread only after
        // onCreate returns, so the list exists when they add to it.
        list_model_results = new ArrayList<>();
        img_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(List_Result_Activity_Web_Result_List.this, VeldaNix_new.class);
                startActivity(i);
                finish();
            }
        });
        txt_app_title = (TextView) findViewById(R.id.txt_app_title);
        Typeface face = Typeface.createFromAsset(getAssets(), "Raleway-Bold.ttf");
        txt_app_title.setTypeface(face);
        String text = "</font><font color='#FBDA00'>TELL </font><font color='#FFFFFF'>ME </font><font color='#FBDA00'>ABOUT</font>";
        txt_app_title.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
    }

    /**
     * The body is empty and super is not called, so the back key does nothing on this screen; only
     * the two icons leave it.
     */
    @Override
    public void onBackPressed() {
    }

    private void api_wiki_short_description(final String search_word, final String name , final String score) {

        // titles= looks up an exact page title rather than searching. exintro and explaintext
        // return the intro as plain text, and pageimages supplies the thumbnail.
        StringRequest request = new StringRequest(Request.Method.GET, Constants.WIKIPEDIA_URL + "/w/api.php?action=query&format=json&prop=info|extracts|pageimages|pageterms|images&titles="+search_word+"&&exintro=&explaintext=&inprop=url", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject obj_query = new JSONObject(response).getJSONObject("query");
                    JSONObject obj_pages = obj_query.getJSONObject("pages");
                    String url_source;

                    Iterator<String> keys = obj_pages.keys();
                    // Only the first page key is read; a single title gives one page entry.
                    if(keys.hasNext()){
                        String key = keys.next();
                        JSONObject obj_key = obj_pages.getJSONObject(key);
                        // If the page has no extract field, getString throws and the catch below
                        // drops the whole response, so that name adds no row.
                        extract = obj_key.getString("extract");
                        // The test looks for "thumbnail" in the page object's serialized JSON text
                        // rather than calling has().
                        if(obj_key.toString().contains("thumbnail")){
                            // Removing "thumb/" and cutting at the last "/" turns
                            // ".../commons/thumb/a/ab/X.jpg/50px-X.jpg" into
                            // ".../commons/a/ab/X.jpg", the full-size file.
                            url_source = obj_key.getJSONObject("thumbnail").getString("source").replaceAll("thumb/", "");

                            if(url_source !=null && url_source.length()>0){
                                int endIndex = url_source.lastIndexOf("/");
                                if(endIndex != -1)
                                {
                                    image_url = url_source.substring(0, endIndex);
                                }
                            }
                        }else{
                            // The second adapter recognises this marker and shows its local
                            // drawable instead of loading a URL.
                            image_url = "No Image";
                        }

                        list_result_model = new List_Result_Model(name, extract, image_url, score);
                        list_model_results.add(list_result_model);
                        // Re-sorting after every add keeps the list in descending score order as
                        // each response lands.
                        Collections.sort(list_model_results, scoreComparator);
                    }

                    // A new adapter over the same list is set for every response, so the ListView
                    // always reflects the sorted list.
                    adapter_result_list_activity = new Adapter_Result_List_Activity_Second(List_Result_Activity_Web_Result_List.this, list_model_results);
                    list_view_results.setAdapter(adapter_result_list_activity);
                    adapter_result_list_activity.notifyDataSetChanged();
                    Helper.getListViewSize(list_view_results);
                    // The camera icon is made visible once any response has been processed.
                    image_view_camrera.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("---Error---", "" + error);
                // Each failed name shows its own toast, so several failures show several toasts.
                Toast.makeText(List_Result_Activity_Web_Result_List.this, "Some error occurred. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }) {
        };

        // 50000 ms timeout and 0 retries: each name gets one attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(List_Result_Activity_Web_Result_List.this).getmRequestQueue().add(request);
    }

    // accuracy score sorting
    public static Comparator<List_Result_Model> scoreComparator = new Comparator<List_Result_Model>() {

        @Override
        public int compare(List_Result_Model e1, List_Result_Model e2) {

            Double score1=0.0, score2 = 0.0;
            try{
                // Both values start at 0.0; if parsing fails, the value not yet parsed stays 0.0.
                // For "0.9" and "0.4", score2.compareTo(score1) is negative, so the 0.9 entry
                // sorts first.
                score1 = Double.parseDouble(e1.getScore());
                score2 = Double.parseDouble(e2.getScore());
            }catch (Exception e){
                e.printStackTrace();
            }

            /*For descending order*/
            return score2.compareTo(score1);
        }};


}
