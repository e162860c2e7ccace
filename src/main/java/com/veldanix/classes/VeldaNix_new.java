/*
 * Runs the camera screen: a capture is JPEG-encoded and posted to Cloud Vision for one landmark
 * and up to ten web entities, and the answer picks the next screen. A landmark starts a fixed
 * chain, the Wikipedia intro and then reverse geocoding of its coordinates, before the description
 * screen opens; web entities or a best-guess label open a list screen at once. The Intent carries
 * no data; results go through public static fields here and in Constants, written before
 * startActivity. The progress dialog closes when a screen opens, nothing is found, or a request
 * fails.
 */
package com.veldanix.classes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.veldanix.Constants;
import com.veldanix.PackageManagerUtils;
import com.veldanix.R;
import com.veldanix.VolleySingleton;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera screen: takes a photo, asks Cloud Vision what it shows, and opens the screen for the
 * answer. Its static fields feed the other screens.
 */
public class VeldaNix_new extends Activity {

    public static Bitmap bitmap;
    /**
     * Each of these is written only on its own branch of route or of the landmark chain, so values
     * from an earlier photo stay when a later photo takes another route.
     */
    public static ArrayList<String> web_detection_name_list = new ArrayList<>();
    public static ArrayList<String> web_detection_score_list = new ArrayList<>();
    public static String SEARCH_WORD = "", extract = "", formatted_address = "", city_name = "";

    /**
     * Matched in onActivityResult to tell this capture's result apart from any other.
     */
    static final int CAMERA_REQUEST = 1888;
    ImageView img_photo;
    TextView txt_app_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_veldanix_new);
        img_photo = (ImageView) findViewById(R.id.img_photo);
        txt_app_title = (TextView) findViewById(R.id.txt_app_title);
        Typeface face = Typeface.createFromAsset(getAssets(), "Raleway-Bold.ttf");
        txt_app_title.setTypeface(face);
        String text = "</font><font color='#FBDA00'>TELL </font><font color='#FFFFFF'>ME </font><font color='#FBDA00'>ABOUT</font>";
        txt_app_title.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
        findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without EXTRA_OUTPUT the camera app returns only a small bitmap in the "data"
                // extra, which is what onActivityResult reads.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture, another request code, or a result without extras is ignored, and
        // the previous bitmap stays.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            bitmap = (Bitmap) data.getExtras().get("data");
            img_photo.setImageBitmap(bitmap);
            api_vision();
        }
    }

    private void api_vision() {
        JSONObject body = new JSONObject();
        try {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Base64 NO_WRAP keeps the encoded JPEG on one line; the default flag would insert
            // line breaks into the JSON string.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            JSONArray features = new JSONArray()
                    .put(new JSONObject().put("type", "LANDMARK_DETECTION").put("maxResults", 1))
                    .put(new JSONObject().put("type", "WEB_DETECTION").put("maxResults", 10));
            JSONObject request = new JSONObject()
                    .put("image", new JSONObject().put("content", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)))
                    .put("features", features);
            body.put("requests", new JSONArray().put(request));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The dialog stays up across the whole request chain and is closed only by open, error or
        // the nothing-found branch.
        Constants.showCommonDialog(VeldaNix_new.this, "");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Constants.VISION_URL + "?key=" + Constants.API_KEY, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("----Response Vision---", "" + response);
                try {
                    // Only the first response is read, matching the single request in the body;
                    // any JSONException thrown inside route also lands in the catch below and
                    // shows the error toast.
                    route(response.getJSONArray("responses").getJSONObject(0));
                } catch (JSONException e) {
                    e.printStackTrace();
                    error();
                }
            }
        }, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Android-Package", getPackageName());
                headers.put("X-Android-Cert", PackageManagerUtils.getSignature(getPackageManager(), getPackageName()));
                return headers;
            }
        };
        send(request);
    }

    /** Opens the screen for a landmark, else for web entities, else for a best-guess label. */
    private void route(JSONObject result) throws JSONException {
        // The opt methods give null for a missing key, so a response lacking a section falls
        // through to the next branch instead of throwing.
        JSONArray landmarks = result.optJSONArray("landmarkAnnotations");
        JSONObject web = result.optJSONObject("webDetection");
        JSONArray entities = web == null ? null : web.optJSONArray("webEntities");
        JSONArray labels = web == null ? null : web.optJSONArray("bestGuessLabels");
        // Landmark wins over web entities, and entities over labels; e.g. a result holding only
        // bestGuessLabels [{"label":"sunflower"}] sets Constants.SEARCH_WORD to "sunflower" and
        // opens List_Result_Activity.
        if (landmarks != null && landmarks.length() > 0) {
            JSONObject landmark = landmarks.getJSONObject(0);
            SEARCH_WORD = landmark.getString("description");
            // Uri.encode turns "Red Fort" into "Red%20Fort" so it can go straight into the
            // Wikipedia URL, while VeldaNix_new.SEARCH_WORD keeps the form shown on screen.
            Constants.SEARCH_WORD = Uri.encode(SEARCH_WORD);
            // Only the first location is used; if locations is missing, getJSONArray throws and
            // onResponse shows the error toast.
            JSONObject latLng = landmark.getJSONArray("locations").getJSONObject(0).getJSONObject("latLng");
            api_wiki_extract(latLng.getDouble("latitude") + "," + latLng.getDouble("longitude"));
        } else if (entities != null && entities.length() > 0) {
            web_detection_name_list = new ArrayList<>();
            web_detection_score_list = new ArrayList<>();
            for (int i = 0; i < entities.length(); i++) {
                JSONObject entity = entities.getJSONObject(i);
                // Entities without a description are skipped in both lists, so names and scores
                // stay aligned by index; a missing score becomes "0", and a present one keeps its
                // number as text, e.g. "0.91".
                if (entity.has("description")) {
                    web_detection_name_list.add(entity.getString("description"));
                    web_detection_score_list.add(entity.optString("score", "0"));
                }
            }
            open(List_Result_Activity_Web_Result_List.class);
        } else if (labels != null && labels.length() > 0) {
            Constants.SEARCH_WORD = Uri.encode(labels.getJSONObject(0).getString("label"));
            open(List_Result_Activity.class);
        } else {
            // No request is pending on this branch, so the dialog has to be closed here.
            Constants.cancelCommonDialog();
            Toast.makeText(VeldaNix_new.this, "Nothing was recognised in this photo.", Toast.LENGTH_SHORT).show();
        }
    }

    private void api_wiki_extract(final String latlng) {
        // exintro and explaintext ask for the page's intro as plain text; the title is the already
        // encoded SEARCH_WORD.
        send(new StringRequest(Request.Method.GET, Constants.WIKIPEDIA_URL + "/w/api.php?action=query&format=json&prop=extracts&titles=" + Constants.SEARCH_WORD + "&exintro=&explaintext=", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The pages object is keyed by a page id the app does not know, so the first
                    // key is taken; a page without an extract gives "" from optString.
                    JSONObject pages = new JSONObject(response).getJSONObject("query").getJSONObject("pages");
                    extract = pages.getJSONObject(pages.keys().next()).optString("extract");
                } catch (JSONException e) {
                    // On a parse error extract keeps its earlier value, and the chain still goes
                    // on to geocoding.
                    e.printStackTrace();
                }
                // Geocoding is sent only after Wikipedia answers, so the two requests run one
                // after the other, never at once.
                api_geocode(latlng);
            }
        }, errorListener));
    }

    private void api_geocode(String latlng) {
        send(new JsonObjectRequest(Request.Method.GET, Constants.GEOCODE_URL + "?latlng=" + latlng + "&key=" + Constants.API_KEY, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Cleared before parsing, so an answer without results leaves both empty rather
                // than showing the previous photo's place.
                formatted_address = "";
                city_name = "";
                JSONArray results = response.optJSONArray("results");
                try {
                    if (results != null && results.length() > 0) {
                        JSONObject place = results.getJSONObject(0);
                        formatted_address = place.getString("formatted_address");
                        JSONArray components = place.getJSONArray("address_components");
                        for (int i = 0; i < components.length(); i++) {
                            // Matching the quoted "locality" in the serialised types array
                            // excludes e.g. "sublocality", whose text holds locality" but not
                            // "locality"; if several components match, the last one wins.
                            if (components.getJSONObject(i).getJSONArray("types").toString().contains("\"locality\"")) {
                                city_name = components.getJSONObject(i).getString("long_name");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The description screen opens even when geocoding found no place.
                open(Single_Description.class);
            }
        }, errorListener));
    }

    private void open(Class<?> screen) {
        Constants.cancelCommonDialog();
        startActivity(new Intent(VeldaNix_new.this, screen));
    }

    private void send(Request<?> request) {
        // A 50-second timeout with no retries, so a slow POST is never sent a second time.
        request.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(VeldaNix_new.this).getmRequestQueue().add(request);
    }

    private void error() {
        Constants.cancelCommonDialog();
        Toast.makeText(VeldaNix_new.this, "Some error occurred. Please try again later.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shared by every request; Volley sends timeouts, refused connections and non-2xx statuses
     * here.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e("---Error---", "" + error);
            error();
        }
    };
}
