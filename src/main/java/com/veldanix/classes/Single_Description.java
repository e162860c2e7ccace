/*
 * Shows details for a searched place. onCreate fills four text views from static fields of
 * VeldaNix_new, then calls api_wiki with Constants.SEARCH_WORD while a shared progress dialog is
 * up. The Volley listener reads the first entry under query.pages and stores its full URL and
 * extract in Constants. It then derives an original-image URL from the page thumbnail. Raster
 * images go to Picasso; SVG images are downloaded and parsed on an AsyncTask, and the result
 * reaches img_view_site through updateImageView on the main thread.
 */
package com.veldanix.classes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.veldanix.Constants;
import com.veldanix.R;
import com.veldanix.SVG;
import com.veldanix.SVGParser;
import com.veldanix.VolleySingleton;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the searched place: text from VeldaNix_new's static fields, plus a page image fetched
 * from the Wikipedia API.
 */
public class Single_Description extends Activity {

    TextView txt_land_name,txt_detail,txt_view_address,txt_view_location,txt_title;
    ImageView img_view_camera,img_view_back;
    /**
     * image_url is assigned only by the response handler, and only when the cleaned thumbnail link
     * contains a slash; until then it is null.
     */
    String extract = "",image_url;
    ImageView img_view_site;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_description);

        txt_land_name = (TextView) findViewById(R.id.txt_land_name);
        txt_detail = (TextView) findViewById(R.id.txt_detail);
        txt_view_address = (TextView) findViewById(R.id.txt_view_address);
        txt_view_location = (TextView) findViewById(R.id.txt_view_location);

        img_view_camera = (ImageView) findViewById(R.id.img_view_camera);
        img_view_site = (ImageView) findViewById(R.id.img_view_site);
        img_view_back = (ImageView) findViewById(R.id.img_view_back);

        txt_title = (TextView) findViewById(R.id.txt_title);

        Typeface tf = Typeface.createFromAsset(getAssets(),"Raleway-Bold.ttf");
        txt_title.setTypeface(tf);
        // Html.fromHtml turns the font tags into colour spans, so the title reads TELL ME ABOUT in
        // alternating #FBDA00 and #FFFFFF.
        String text = "</font><font color='#FBDA00'>TELL </font><font color='#FFFFFF'>ME </font><font color='#FBDA00'>ABOUT</font>";

        txt_title.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

        txt_land_name.setText(VeldaNix_new.SEARCH_WORD);
        // Concatenating with "" gives setText a String whatever the field's type; a null field is
        // shown as the word null.
        txt_detail.setText("" + VeldaNix_new.extract);
        txt_view_address.setText(VeldaNix_new.formatted_address);
        txt_view_location.setText("" + VeldaNix_new.city_name);

        img_view_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts a fresh VeldaNix_new and finishes this activity, so this screen does not
                // stay on the back stack; the camera icon below does the same.
                Intent intent = new Intent(Single_Description.this, VeldaNix_new.class);
                startActivity(intent);
                finish();

            }
        });

        img_view_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Single_Description.this, VeldaNix_new.class);
                startActivity(intent);
                finish();
            }
        });

        // The lookup uses Constants.SEARCH_WORD, not the VeldaNix_new.SEARCH_WORD shown in
        // txt_land_name.
        api_wiki(Constants.SEARCH_WORD);
    }

    /**
     * Empty on purpose: Back does nothing here. Only the back and camera icons leave, and both
     * reopen VeldaNix_new and finish this screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Builds a Wikipedia query URL for search_word and sends it as a GET on the shared Volley
     * queue. The listeners then fill Constants, extract, image_url and img_view_site, or show a
     * toast on failure.
     */
    private void api_wiki(String search_word) {

        // Shown before the request is queued; both the success and the error listener cancel it as
        // their first step.
        Constants.showCommonDialog(Single_Description.this, "");
        // prop=info with inprop=url supplies fullurl, extracts with exintro and explaintext
        // supplies a plain-text intro, and pageimages supplies the thumbnail object read below.
        String url = Constants.WIKIPEDIA_URL + "/w/api.php?action=query&format=json&prop=info|extracts|pageimages|pageterms|images&titles=" + search_word+"&&exintro=&explaintext=&inprop=url";

        StringRequest request = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.e("----Response----", "" + response);
                Constants.cancelCommonDialog();

                try {

                    JSONObject jObj = new JSONObject(response);
                    JSONObject query_object = jObj.getJSONObject("query");
                    JSONObject pages_object = query_object.getJSONObject("pages");

                    // pages is keyed by page id, and only the first key is read; if pages is
                    // empty, nothing is stored and the image is left as it is.
                    Iterator<String> iter = pages_object.keys();

                    if (iter.hasNext()) {

                        String key = iter.next();
                        JSONObject key_obj = pages_object.getJSONObject(key);

                        Constants.full_URL = key_obj.getString("fullurl");
                        Constants.extract = key_obj.getString("extract");
                        extract=key_obj.getString("extract");

                        // A page without a thumbnail makes this throw JSONException. The catch
                        // only prints it, so full_URL and extract keep the values just stored and
                        // no image is loaded.
                        JSONObject thumbnail_object = key_obj.getJSONObject("thumbnail");

                        String image_link = thumbnail_object.getString("source");

                        // Turn the thumbnail link into the link of the original image
                        image_link = image_link.replaceAll("thumb/","");

                        if (image_link != null && image_link.length() > 0) {
                            // Example: x/thumb/a/b/Foo.jpg/200px-Foo.jpg becomes
                            // x/a/b/Foo.jpg/200px-Foo.jpg after the replace, and cutting at the
                            // last slash leaves x/a/b/Foo.jpg.
                            int endIndex = image_link.lastIndexOf("/");
                            if (endIndex != -1) {
                               image_url = image_link.substring(0, endIndex);
                            }
                        }

                        // The extension is the text after the last dot, so Foo.svg gives svg; with
                        // no dot, lastIndexOf returns -1 and the whole URL is compared.
                        String extension = image_url.substring(image_url.lastIndexOf(".") + 1);
                        if (extension.equalsIgnoreCase("svg")) {

                            // Android's bitmap decoders do not read SVG, so this case is parsed
                            // into a PictureDrawable off the main thread instead of going through
                            // Picasso.
                            load_svg_image(image_url);

                            Constants.cancelCommonDialog();

                        } else {
                            // Picasso downloads and decodes in the background, scales to 200 by
                            // 200 pixels, and sets the bitmap on img_view_site when done.
                            Picasso.with(getApplicationContext()).load(image_url).resize(200, 200).into(img_view_site);
                        }
                    }
                } catch (JSONException e) {
                    // Parse failures are only printed; the dialog was already cancelled, so the
                    // screen stays up with the text from onCreate and no new image.
                    e.printStackTrace();
                }
            }
        },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.e("---Error---", "" + error);
                        Constants.cancelCommonDialog();
                        Toast.makeText(Single_Description.this, "Some error occurred. Please try again later.", Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
        };

        // 50-second timeout with zero retries: a slow or failing request reaches the error
        // listener after a single attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(Single_Description.this).getmRequestQueue().add(request);
    }

    /**
     * Runs the download and parse on an AsyncTask and returns the drawable to updateImageView on
     * the main thread.
     */
    private void load_svg_image(final String image_url) {

        AsyncTask<Void, Void, Drawable> tasks = new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... voids) {
                SVG svg;
                Drawable drawable = null;
                HttpURLConnection urlConnection = null;

                try {
                    URL url = new URL(image_url);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    InputStream inputStream = urlConnection.getInputStream();
                    // Any exception from opening the connection, reading or parsing is logged by
                    // the catch, and drawable stays null.
                    svg = SVGParser.getSVGFromInputStream(inputStream);
                    drawable = svg.createPictureDrawable();
                } catch (Exception e) {
                    Log.e(">>>>>>>>>>>>",e.getMessage(), e);
                } finally {
                    // urlConnection is still null if URL construction or openConnection failed,
                    // hence the check before disconnecting.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

                return drawable;
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                super.onPostExecute(drawable);

                // onPostExecute runs on the main thread, so the view can be changed here.
                Single_Description.this.updateImageView(drawable);
            }

        };

        tasks.execute();
    }

    private void updateImageView(Drawable drawable) {
        // A null drawable, from a failed download or parse, leaves whatever image was already
        // showing.
        if (drawable != null) {
            // Canvas.drawPicture is not supported on hardware-accelerated canvases on older
            // Android versions, so the view is switched to a software layer before it gets a
            // PictureDrawable.
            img_view_site.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            img_view_site.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img_view_site.setImageDrawable(drawable);
        }
    }

}
