/*
 * Drives the app's screens under Robolectric against a StubServer that each test starts fresh and
 * stops afterwards, so every request goes to the local stub. Tests hand data between screens as
 * the app does, by setting the static fields of VeldaNix_new and Constants before setting up a
 * screen; nothing here resets them, so each test sets what its screen reads. waitFor pumps the
 * main looper while Volley's threads fetch, and fails after 20 seconds of wall time.
 */
package com.veldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldanix.classes.JsoupDemo;
import com.veldanix.classes.List_Result_Activity;
import com.veldanix.classes.List_Result_Activity_Web_Result_List;
import com.veldanix.classes.MYAPPLICATION;
import com.veldanix.classes.Single_Description;
import com.veldanix.classes.Single_Description_of_List;
import com.veldanix.classes.VeldaNix_new;
import com.veldanix.stubs.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /**
     * The condition is checked before each round, so one that is already true returns at once;
     * each round runs 50 ms of queued main-looper work, then sleeps 20 ms of real time so the
     * network threads can post their answers.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * Assumes the view with that id is a TextView; any other view fails the cast.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Takes a photo of one colour on the camera screen and returns the screen that it opens, or null. */
    private static Intent photo(int colour) throws InterruptedException {
        VeldaNix_new camera = Robolectric.setupActivity(VeldaNix_new.class);
        camera.findViewById(R.id.btn_camera).performClick();
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A 64 by 48 bitmap of a single colour: the stub's Vision answer depends only on the mean
        // colour, so each colour selects one subject of its data.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
        assertEquals(bitmap, VeldaNix_new.bitmap);
        // Cleared first so that a toast left by an earlier photo in the same test cannot end the
        // wait.
        ShadowToast.reset();
        // Waits for whichever comes first, a started screen or a toast; when only a toast came,
        // getNextStartedActivity gives null.
        waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return shadowOf(camera).getNextStartedActivity();
    }

    @Test
    public void landmarkPhotoOpensItsDescription() throws Exception {
        // Checks that the manifest's application class is the one Robolectric created.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MYAPPLICATION);
        // This colour's stub answer is a landmark, so the test waits out the whole chain of
        // Vision, Wikipedia and geocoding before the description screen is started.
        Intent next = photo(0xFFC81E1E);
        assertEquals(Single_Description.class.getName(), next.getComponent().getClassName());
        assertEquals("Red Fort", VeldaNix_new.SEARCH_WORD);
        assertEquals("Red%20Fort", Constants.SEARCH_WORD);
        assertTrue(VeldaNix_new.extract.startsWith("The Red Fort is a historic fort"));
        assertTrue(VeldaNix_new.formatted_address.contains("Chandni Chowk"));
        assertEquals("New Delhi", VeldaNix_new.city_name);
    }

    @Test
    public void photosRouteToTheListsOrAToast() throws Exception {
        Intent next = photo(0xFF966432);
        assertEquals(List_Result_Activity_Web_Result_List.class.getName(), next.getComponent().getClassName());
        // Names and scores come back in Vision's order, not sorted; sorting is left to the list
        // screen.
        assertEquals(Arrays.asList("Dog breed", "Golden Retriever", "Retriever"), VeldaNix_new.web_detection_name_list);
        assertEquals(Arrays.asList("0.62", "0.91", "0.78"), VeldaNix_new.web_detection_score_list);

        next = photo(0xFFF0C81E);
        assertEquals(List_Result_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("sunflower", Constants.SEARCH_WORD);

        // A colour near no subject gets an empty Vision result, so route takes the toast branch
        // and photo returns null.
        assertNull(photo(0xFF1E8C3C));
        assertEquals("Nothing was recognised in this photo.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signatureIsTheSha1OfTheFirstCertificate() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.signed";
        // Two certificates are installed, and the expected hex value is computed from the first
        // one only; an unknown package gives null.
        info.signatures = new Signature[]{new Signature("0102"), new Signature("0304")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        assertEquals("0ca623e2855f2c75c842ad302fe820e41b4d197d",
                PackageManagerUtils.getSignature(RuntimeEnvironment.getApplication().getPackageManager(), "com.example.signed"));
        assertNull(PackageManagerUtils.getSignature(RuntimeEnvironment.getApplication().getPackageManager(), "com.example.unknown"));
    }

    @Test
    public void webResultsAreSortedByScoreWithPlaceholders() throws Exception {
        // Seeds the lists directly instead of going through the camera; sorted by score descending
        // they become 0.91, 0.78, 0.62, matching the titles below.
        VeldaNix_new.web_detection_name_list = new ArrayList<>(Arrays.asList("Dog breed", "Golden Retriever", "Retriever"));
        VeldaNix_new.web_detection_score_list = new ArrayList<>(Arrays.asList("0.62", "0.91", "0.78"));
        Activity list = Robolectric.setupActivity(List_Result_Activity_Web_Result_List.class);
        ListView rows = list.findViewById(R.id.list_view_results);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        String[] titles = {"Golden Retriever", "Retriever", "Dog breed"};
        for (int i = 0; i < 3; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(titles[i], text(row, R.id.txt_view_title_main));
            android.graphics.drawable.Drawable image = ((ImageView) row.findViewById(R.id.img_view_photo)).getDrawable();
            // Rows after the first must show the download drawable, and the first row must not.
            assertEquals(i > 0, image != null && shadowOf(image).getCreatedFromResId() == R.drawable.download);
        }
        assertEquals("Accuracy Score: 0.91", text(rows.getAdapter().getView(0, null, rows), R.id.score));
        // Clicks the second row, which after sorting is "Retriever", and expects the click handler
        // to store that title in Constants.TITLE.
        rows.performItemClick(null, 1, 1);
        assertEquals("Retriever", Constants.TITLE);
    }

    @Test
    public void searchListKeepsOnlyResultsWithAThumbnail() throws Exception {
        // The stub's search finds "sunflower" results, and the expected count of 1 shows that
        // results without a thumbnail are dropped.
        Constants.SEARCH_WORD = "sunflower";
        Activity list = Robolectric.setupActivity(List_Result_Activity.class);
        ListView rows = list.findViewById(R.id.list_view_results);
        waitFor(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Sunflower", text(row, R.id.txt_view_title_main));
        assertEquals("The sunflower is a tall plant grown for its large yellow flower head.", text(row, R.id.txt_view_custom_extract));
    }

    @Test
    public void descriptionShowsTheFieldsAndThePageImage() throws Exception {
        // Fills the fields the landmark chain would have written, so the description screen can be
        // tested without a photo.
        VeldaNix_new.SEARCH_WORD = "Red Fort";
        VeldaNix_new.extract = "A fort.";
        VeldaNix_new.formatted_address = "Chandni Chowk";
        VeldaNix_new.city_name = "New Delhi";
        Constants.SEARCH_WORD = "Red%20Fort";
        View page = Robolectric.setupActivity(Single_Description.class).getWindow().getDecorView();
        assertEquals("Red Fort", text(page, R.id.txt_land_name));
        assertEquals("A fort.", text(page, R.id.txt_detail));
        assertEquals("Chandni Chowk", text(page, R.id.txt_view_address));
        assertEquals("New Delhi", text(page, R.id.txt_view_location));
        ImageView site = page.findViewById(R.id.img_view_site);
        // A raster page image must end up as a BitmapDrawable in the site image.
        waitFor(() -> site.getDrawable() instanceof BitmapDrawable);

        // For this search word the screen is expected to draw the page image as a PictureDrawable,
        // the kind the SVG wrapper's createPictureDrawable produces.
        Constants.SEARCH_WORD = "Retriever";
        Activity svg = Robolectric.setupActivity(Single_Description.class);
        ImageView svgSite = svg.findViewById(R.id.img_view_site);
        waitFor(() -> svgSite.getDrawable() instanceof PictureDrawable);
    }

    @Test
    public void articleLoadsInTheWebViewAndBackIconCloses() {
        Constants.TITLE = "Red_Fort";
        Activity article = Robolectric.setupActivity(Single_Description_of_List.class);
        // The article screen is expected to load WIKIPEDIA_URL plus "/wiki/" plus TITLE, here the
        // stub's address, since the server's start rewrote WIKIPEDIA_URL.
        assertEquals(Constants.WIKIPEDIA_URL + "/wiki/Red_Fort",
                shadowOf((android.webkit.WebView) article.findViewById(R.id.web_view_terms_and_conditions)).getLastLoadedUrl());
        article.findViewById(R.id.img_btn_back).performClick();
        assertTrue(article.isFinishing());
    }

    @Test
    public void jsoupDemoLogsTheTextBeforeTheFirstParagraph() throws Exception {
        Robolectric.setupActivity(JsoupDemo.class);
        // The stub's parse output puts the infobox table before the intro paragraph, so the logged
        // text must hold infobox values such as the address and none of the intro.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.tag.startsWith("result show_message")));
        String shown = ShadowLog.getLogs().stream().filter(l -> l.tag.startsWith("result show_message")).findFirst().get().msg;
        assertTrue(shown, shown.contains("Old Delhi, Delhi, India"));
        assertFalse(shown, shown.contains("historic fort"));
    }

    @Test
    public void failedRequestShowsTheErrorToast() throws Exception {
        // With the server closed every connection is refused, so each screen's request fails
        // through its error listener.
        server.stop();
        Robolectric.setupActivity(List_Result_Activity.class);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Some error occurred. Please try again later.", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        Robolectric.setupActivity(Single_Description.class);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The description screen must also close its progress dialog when its request fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
