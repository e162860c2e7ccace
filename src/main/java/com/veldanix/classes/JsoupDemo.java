/*
 * Shows the lead section of one fixed Wikipedia page converted to plain text. onCreate asks the
 * MediaWiki parse API for section 0 of "Red Fort" as rendered HTML. The response listener keeps
 * only the markup before the first paragraph tag, strips it with Html.fromHtml and writes the
 * result to the log; nothing is put on screen. joinTableCells is a separate Jsoup helper that
 * reads an HTML file from disk and joins the own text of the cells in the table with id
 * box-table-a.
 */
package com.veldanix.classes;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.veldanix.Constants;
import com.veldanix.R;
import com.veldanix.VolleySingleton;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;

public class JsoupDemo extends Activity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jsoup_demo);

        // The word is inserted into the URL unchanged, so it must already be percent-encoded; %20
        // is a space.
        api_get_vcard("Red%20Fort");
    }



    private void api_get_vcard(final String search_word) {
        // section=0 limits the parse to the part before the first heading, and prop=text returns
        // that part as rendered HTML.
        StringRequest request = new StringRequest(Request.Method.GET, Constants.WIKIPEDIA_URL + "/w/api.php?format=json&action=parse&page="+search_word+"&prop=text&section=0", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("---- Response ----", "" + response);
                try {
                    // The HTML sits at parse.text["*"]. If either object is missing, getJSONObject
                    // throws JSONException, which the catch below only prints.
                    JSONObject jsonObject = new JSONObject(response).getJSONObject("parse").getJSONObject("text");
                    String data = jsonObject.getString("*");
                    Log.e("---- text ----", "" + data);

                    // Everything before the first "<p>" is kept: "<div>box</div><p>Intro" gives
                    // "<div>box</div>". With no "<p>" the whole string stays, and with "<p>" at
                    // the very start the result is empty.
                    String data_remove = data.split("<p>")[0];
                    Log.e("data= ", " *** " + data_remove);
                    // The stripped text is only logged.
                    String show_message=" >>>>>>>   \n"+stripHtml(data_remove);
                    Log.e("result show_message>>> ", "**  " + show_message);



                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("---Error---", "" + error);
                Toast.makeText(JsoupDemo.this, "Some error occurred. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }) {
        };

        // A 50000 ms timeout with 0 retries makes the request a single attempt; a timeout goes
        // straight to the error listener and its toast.
        request.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(JsoupDemo.this).getmRequestQueue().add(request);
    }


    private String stripHtml(String html) {
        // On API 24 (N) and above the two-argument fromHtml with legacy mode is used, and older
        // devices get the one-argument form. String.valueOf turns the returned Spanned into plain
        // text without styling.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? String.valueOf(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)) : String.valueOf(Html.fromHtml(html));
    }






    /**
     * htmlFile is a file path, not HTML text. The result is "" when the file cannot be parsed, the
     * table is absent or no cell has own text.
     */
    private String joinTableCells(String htmlFile) {
        String tdContents = "";
        try{
            File input = new File(htmlFile);
            // The file is decoded as ASCII with an empty base URI, so relative links stay
            // unresolved.
            Document doc = Jsoup.parse(input, "ASCII", "");
            doc.outputSettings().escapeMode(Entities.EscapeMode.base);
            doc.outputSettings().charset("ASCII");

            // The hatnote selection is only logged, together with the whole document.
            Elements hatnotes = doc.select("hatnote");
            Log.e(">>>input>>",""+hatnotes);
            Log.e(">>doc>>>",""+doc);

            Element table = doc.getElementById("box-table-a");
            if (table != null) {
                Elements tdEles = table.getElementsByTag("td");
                if (tdEles != null && tdEles.size() > 0) {
                    for (Element e : tdEles) {
                        // ownText excludes text inside child elements, so a cell whose text is all
                        // inside a link or span contributes nothing.
                        String ownText = e.ownText();
                        if (ownText != null && ownText.length() > 0) {
                            tdContents += ownText + "||";
                        }
                    }
                    // Each kept cell adds "||", so "A||B||" is cut back to "A||B".
                    if (tdContents.length() > 0) {
                        //cutting the last "||"
                        tdContents = tdContents.substring(0, tdContents.length()-2);
                    }
                }
            }
        } catch(Exception e){
            // Any exception, including a missing file, is printed, and the string built so far is
            // returned.
            e.printStackTrace();
        }
        return tdContents;
    }
}
