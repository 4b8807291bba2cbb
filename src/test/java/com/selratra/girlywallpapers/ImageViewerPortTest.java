/*
 * Robolectric tests of ImageViewerPort against a local WallpaperServer and a MediaStore provider,
 * both prepared by StandIns before every test. Most tests open the viewer with an intent carrying
 * one wallpaper's id, category, url, dimensions and host. They then wait for alreadyDownloaded and
 * click moreButton before touching the action buttons. Between them the tests check the image url
 * per host, scaling to the screen, the no-network dialog, and saving to and reloading from the
 * gallery. They also cover sharing, like toggling, setting wallpapers, request-queue shutdown, the
 * rating prompt and AdsManager's counting.
 */
package com.selratra.girlywallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

import standin.WallpaperServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerPortTest {

    // id, category, url, dimensions, host: as the server lists them and the grids pass them on
    static final String[] PINK_LOVE_DO = {"103", "Pink Love", "3", "1080x1920", "DO"};
    /**
     * An IG wallpaper's url is a bare image key; the viewer turns it into "ig/<key>.jpg".
     */
    static final String[] FLOWERS_IG = {"102", "Flowers", "Xk3p9Qa", "800x600", "IG"};
    /**
     * The FL url holds a slash and becomes "fl/<url>_o_d.jpg". Its dimensions come in the looser
     * "1080 x 1920px" form, which the size test still expects to read as 1080 by 1920.
     */
    static final String[] PRINCESS_FL = {"104", "Princess", "65535/4821", "1080 x 1920px", "FL"};

    Context app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned by the tests that stop the server, so later lines in the same test use the
     * restarted one.
     */
    WallpaperServer server;
    MyPreferences preferences;

    @Before
    public void setUp() throws Exception {
        // Tests that stop the server put a new one on the same port back into StandIns.server, so
        // every test finds a running server here.
        server = StandIns.server();
        StandIns.mediaStore();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SET_WALLPAPER);
        preferences = new MyPreferences(app);
        // AdsManager's counts are static fields, so they are zeroed and a fresh threshold drawn;
        // otherwise one test's clicks would count in the next.
        AdsManager.resetAdStatus();
        AdsManager.generateRandomNumber();
    }

    private ActivityController<ImageViewerPort> start(String[] wallpaper) {
        Intent intent = new Intent(app, ImageViewerPort.class)
                .putExtra("id", wallpaper[0]).putExtra("category", wallpaper[1]).putExtra("url", wallpaper[2])
                .putExtra("dimensions", wallpaper[3]).putExtra("host", wallpaper[4]);
        // setup() takes the activity through create, start and resume, so the viewer begins
        // loading straight away.
        return Robolectric.buildActivity(ImageViewerPort.class, intent).setup();
    }

    private ImageViewerPort open(String[] wallpaper) {
        return start(wallpaper).get();
    }

    private ImageViewerPort openLoaded(String[] wallpaper) throws InterruptedException {
        ImageViewerPort viewer = open(wallpaper);
        // alreadyDownloaded turns true once the image is in place; the buttons are only exercised
        // after that.
        StandIns.waitFor(() -> viewer.alreadyDownloaded);
        viewer.moreButton.performClick();
        return viewer;
    }

    private Bitmap shown(ImageViewerPort viewer) {
        // The viewer is expected to show a plain BitmapDrawable, whose bitmap gives the scaled
        // size.
        return ((BitmapDrawable) viewer.image.getDrawable()).getBitmap();
    }

    private void idle() {
        // Runs tasks posted to the main looper, such as network callbacks and dialog clicks.
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void viewerDownloadsEachHostsImageSizedToTheScreen() throws Exception {
        String[][] wallpapers = {PINK_LOVE_DO, FLOWERS_IG, PRINCESS_FL};
        // Each host has its own path shape. DO becomes do/<category with
        // underscores>/Thumbs/<category>_Wallpaper_<url>.jpg. IG becomes ig/<url>.jpg and FL
        // becomes fl/<url>_o_d.jpg.
        String[] paths = {"do/Pink_Love/Thumbs/Pink_Love_Wallpaper_3.jpg", "ig/Xk3p9Qa.jpg", "fl/65535/4821_o_d.jpg"};
        int[][] sizes = {{1080, 1920}, {800, 600}, {1080, 1920}};
        for (int i = 0; i < 3; i++) {
            String id = wallpapers[i][0];
            int downloads = server.downloads(id);
            ImageViewerPort viewer = openLoaded(wallpapers[i]);
            assertEquals(HttpLinks.serverLink + paths[i], viewer.url);

            DisplayMetrics screen = new DisplayMetrics();
            viewer.getWindowManager().getDefaultDisplay().getMetrics(screen);
            // Height is capped at the screen, and width keeps the aspect ratio only when the image
            // is taller than the screen. On an 800 px tall screen, 1080x1920 gives 800 by
            // (1080/1920)*800 = 450. An 800x600 image stays 800 by 600.
            int height = Math.min(screen.heightPixels, sizes[i][1]);
            int width = screen.heightPixels < sizes[i][1] ? (int) ((double) sizes[i][0] / sizes[i][1] * height) : sizes[i][0];
            assertEquals(width, shown(viewer).getWidth());
            assertEquals(height, shown(viewer).getHeight());
            // The download counter is posted in the background, so the test waits for it to rise
            // by exactly one per view.
            StandIns.waitFor(() -> server.downloads(id) == downloads + 1);
        }
    }

    @Test
    public void noConnectionShowsNoInternetAndDownloadsNothing() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, MyServices.isInternetConnected returns 0 and the viewer shows
        // its dialog instead of loading.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open(FLOWERS_IG);
        assertEquals("No Internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The pause and idle give any stray download post time to reach the server before the test
        // checks that none did.
        Thread.sleep(500);
        idle();
        assertFalse(server.requests.contains("POST /download"));
    }

    @Test
    public void saveStoresAJpegInTheGalleryAndTheNextViewLoadsIt() throws Exception {
        ImageViewerPort viewer = openLoaded(PINK_LOVE_DO);
        viewer.saveButton.performClick();
        assertEquals("Saved in the Gallery", ShadowToast.getTextOfLatestToast());

        Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH},
                null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getCount());
        // The display name is the last part of the DO path, and the relative path puts the file in
        // a folder under Pictures.
        assertEquals("Pink_Love_Wallpaper_3.jpg", cursor.getString(1));
        assertEquals("Pictures/10000 Girly Wallpapers", cursor.getString(2));
        Uri saved = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
        try (InputStream in = app.getContentResolver().openInputStream(saved)) {
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the stored bytes are a JPEG and not
            // a PNG or raw pixels.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }

        int downloads = server.downloads("103");
        int requests = server.requests.size();
        // Opening the same wallpaper again finds the gallery copy. It is marked loaded right after
        // setup, shows the same width, and sends no new request or download count.
        ImageViewerPort again = open(PINK_LOVE_DO);
        assertTrue(again.alreadyDownloaded);
        assertEquals(shown(viewer).getWidth(), shown(again).getWidth());
        idle();
        assertEquals(requests, server.requests.size());
        assertEquals(downloads, server.downloads("103"));
    }

    @Test
    public void shareOffersTheImageThroughTheFileProvider() throws Exception {
        ImageViewerPort viewer = openLoaded(FLOWERS_IG);
        viewer.shareButton.performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared uri must use the app's file provider authority and be readable through the
        // content resolver.
        assertEquals("com.selratra.girlywallpapers.provider", stream.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertEquals(0xFF, in.read());
        }
    }

    @Test
    public void likeButtonTogglesTheFavouriteAndPostsTheLike() throws Exception {
        ImageViewerPort viewer = openLoaded(PRINCESS_FL);
        // Read after loading, so only the click's like post can raise the count.
        int likes = server.likes("104");

        viewer.likeButton.performClick();
        assertEquals("Remove From Favorites", viewer.likeTV.getText().toString());
        assertEquals(R.drawable.ic_action_liked, shadowOf(viewer.likeButton.getDrawable()).getCreatedFromResId());
        assertTrue(preferences.isLikedByUser("104"));
        // The like is posted in the background, so the test waits for the server's count to rise.
        StandIns.waitFor(() -> server.likes("104") > likes);

        viewer.likeButton.performClick();
        assertEquals("Add To Favorites", viewer.likeTV.getText().toString());
        assertEquals(R.drawable.ic_action_like, shadowOf(viewer.likeButton.getDrawable()).getCreatedFromResId());
        assertFalse(preferences.isLikedByUser("104"));
    }

    @Test
    public void setWallpaperGivesTheBitmapToEachChosenScreenThenAsksForARating() throws Exception {
        ImageViewerPort viewer = openLoaded(PINK_LOVE_DO);
        // which item is picked, then whether home and lock get the bitmap
        boolean[][] choices = {{true, false}, {false, true}, {true, true}};
        AlertDialog prompt = null;
        for (int which = 0; which < 3; which++) {
            // Clearing the wallpapers and toasts each round lets the checks see only this round's
            // result.
            ShadowWallpaperManager.reset();
            ShadowToast.reset();
            viewer.setWallpaperButton.performClick();
            // The screen picker is an appcompat AlertDialog, which ShadowAlertDialog does not
            // track, so the wait looks at the latest dialog of any kind.
            StandIns.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            androidx.appcompat.app.AlertDialog screens = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            screens.getListView().performItemClick(null, which, which);
            StandIns.waitFor(() -> "Wallpaper set successfully".equals(ShadowToast.getTextOfLatestToast()));

            WallpaperManager wallpapers = WallpaperManager.getInstance(app);
            Bitmap home = shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM);
            Bitmap lock = shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_LOCK);
            assertEquals(choices[which][0], home != null);
            assertEquals(choices[which][1], lock != null);
            // Whichever screen got a bitmap, its width must equal the viewer's loaded wallpaper.
            assertEquals(viewer.wallpaper.getWidth(), (home != null ? home : lock).getWidth());

            // The first successful set brings the rating prompt. Marking the app "Rated"
            // afterwards means later rounds show no new prompt, so the latest alert stays that
            // same instance.
            if (which == 0) {
                prompt = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals("Rate This App", shadowOf(prompt).getTitle().toString());
                preferences.setRatingStatus("Rated");
            } else {
                assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
            }
        }
    }

    @Test
    public void setWallpaperOffersNoScreenWhileTheSavedFileDoesNotDecode() throws Exception {
        // This gallery row has the IG file name the viewer looks for but holds three bytes that
        // are no image. The viewer therefore finds a saved file that fails to decode.
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, "Lm82Rt0.jpg");
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/10000 Girly Wallpapers");
        Uri saved = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        try (OutputStream out = app.getContentResolver().openOutputStream(saved)) {
            out.write(new byte[]{1, 2, 3});
        }
        // the server is down, so no download brings the bitmap either (and no other test loads
        // this wallpaper, so Glide has no copy of it)
        int port = new URL(server.address()).getPort();
        server.stop();
        try {
            ImageViewerPort viewer = open(new String[]{"105", "Cute", "Lm82Rt0", "720x1280", "IG"});
            viewer.setWallpaperButton.performClick();
            idle();
            // With neither the saved file nor a download giving a bitmap, the viewer leaves
            // wallpaper null and opens no screen picker.
            assertNull(viewer.wallpaper);
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            // The new server goes in both the field and StandIns.server, on the same port the
            // app's links use, so later tests reach it.
            server = StandIns.server = new WallpaperServer(port);
        }
    }

    @Test
    public void closingTheViewerStopsItsRequestQueue() throws Exception {
        // Baseline Volley thread count, so the test can check the viewer's own queue threads end.
        long before = StandIns.volleyThreads();
        ActivityController<ImageViewerPort> controller = start(PRINCESS_FL);
        StandIns.waitFor(() -> controller.get().alreadyDownloaded);
        int likes = server.likes("104");
        controller.get().likeButton.performClick();
        // One like click is expected to raise the server's count by two. Waiting for both lets the
        // requests finish before the activity is torn down.
        StandIns.waitFor(() -> server.likes("104") == likes + 2);
        controller.pause().stop().destroy();
        // Once the viewer is destroyed its queue has to stop, bringing the thread count back to
        // the baseline.
        StandIns.waitFor(() -> StandIns.volleyThreads() <= before);
    }

    @Test
    public void backPressAsksForARatingAfterEnoughFullViewsElseFinishes() throws Exception {
        // One below the threshold; loading the image adds one full view, which reaches it exactly.
        preferences.setNumOfFullWallViews(Settings.ratingDueAfterFullWallView - 1);
        ImageViewerPort viewer = openLoaded(FLOWERS_IG);
        assertEquals(Settings.ratingDueAfterFullWallView, preferences.getNumOfFullWallViews());

        // At the threshold a back press shows the rating prompt and zeroes the counter instead of
        // finishing.
        viewer.onBackPressed();
        assertEquals("Rate This App", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(0, preferences.getNumOfFullWallViews());
        assertFalse(viewer.isFinishing());

        // "Sure" with no app for the store page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The status becomes "Rated" even though the store page could not be opened, and a toast
        // says so.
        assertEquals("Rated", preferences.getRatingStatus());
        assertEquals("Unable to open the app page", ShadowToast.getTextOfLatestToast());

        // With the counter back at zero, back just finishes the activity.
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void adsManagerCountsTheViewersActionsAgainstItsThreshold() throws Exception {
        Set<Integer> thresholds = new HashSet<>();
        // 200 draws make missing any of the six values very unlikely: (5/6)^200 is about 1.4e-16
        // per value.
        for (int i = 0; i < 200; i++) {
            AdsManager.generateRandomNumber();
            thresholds.add(AdsManager.randomNumber);
        }
        assertEquals(new HashSet<>(Arrays.asList(5, 6, 7, 8, 9, 10)), thresholds);

        ImageViewerPort viewer = openLoaded(FLOWERS_IG);
        viewer.saveButton.performClick();
        viewer.likeButton.performClick();
        // One viewer opening, one save and one like give each count 1, a sum of 3.
        assertEquals(1, AdsManager.numOfActivities);
        assertEquals(1, AdsManager.savedCount);
        assertEquals(1, AdsManager.likedCount);

        // A sum of 3 is not due at threshold 4, is due at 3, and drops to 2 once the saved count
        // is cleared.
        AdsManager.randomNumber = 4;
        assertFalse(AdsManager.isAdDue());
        AdsManager.randomNumber = 3;
        assertTrue(AdsManager.isAdDue());
        AdsManager.resetSavedCount();
        assertFalse(AdsManager.isAdDue());
        AdsManager.resetLikedCount();
        assertEquals(0, AdsManager.likedCount);
        AdsManager.resetAdStatus();
        assertEquals(0, AdsManager.numOfActivities);
    }
}
