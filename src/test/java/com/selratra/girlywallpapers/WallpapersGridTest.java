package com.selratra.girlywallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.WallpaperServer;

@RunWith(RobolectricTestRunner.class)
public class WallpapersGridTest {

    WallpaperServer server;

    @Before
    public void setUp() throws Exception {
        // StandIns.server() starts the shared server only once, then reloads its data and clears
        // its request log and the TempLinks strings, so each test sees only its own requests.
        server = StandIns.server();
    }

    private ActivityController<WallpapersGrid> start(String url, String category) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallpapersGrid.class)
                .putExtra("url", url).putExtra("category", category);
        // setup() carries the activity through create, start and resume until it is visible; the
        // controller is returned so a test can tear the activity down itself.
        return Robolectric.buildActivity(WallpapersGrid.class, intent).setup();
    }

    private WallpapersGrid open(String url, String category) {
        return start(url, category).get();
    }

    @Test
    public void unreachableServerShowsFailedTextAndRetry() throws Exception {
        int port;
        // Binding port 0 takes a free port, and closing the socket releases it, so the URL built
        // from it most likely has no listener and the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        WallpapersGrid grid = open("http://127.0.0.1:" + port + "/category", "Cute");
        // The grid's error callback only runs while waitFor idles the main looper, so the views
        // are checked after this wait and not straight after open.
        StandIns.waitFor(() -> grid.failedText.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, grid.retryButton.getVisibility());
        assertEquals(View.INVISIBLE, grid.downloadProgress.getVisibility());
    }

    @Test
    public void categoryGridShowsThatCategoryAndATapOpensTheViewer() throws Exception {
        WallpapersGrid grid = open(HttpLinks.categoryWallpapersLink, "Pink Love");
        assertEquals("Pink Love Wallpapers", grid.getSupportActionBar().getTitle().toString());
        // The count alone only proves the JSON arrived; a shown thumbnail also proves Glide
        // fetched an image URL the server answers. The three IDs come newest first, because the
        // server sorts by descending file order before filtering by category.
        StandIns.waitFor(() -> grid.gridView.getAdapter().getCount() == 3 && StandIns.thumbnailShown(grid.gridView, 0));
        assertEquals(Arrays.asList("112", "107", "103"), grid.wallpaperIDs);
        // The space in "Pink Love" reaches the server's raw query as %20.
        assertTrue(server.requests.contains("GET /category?category=Pink%20Love"));
        StandIns.waitFor(() -> StandIns.thumbnailShown(grid.gridView, 1) && StandIns.thumbnailShown(grid.gridView, 2));

        // getChildAt(2) is cell 2 only while the first visible position is 0, which holds for a
        // grid that was just filled.
        grid.gridView.performItemClick(grid.gridView.getChildAt(2), 2, 2);
        Intent viewer = shadowOf(grid).getNextStartedActivity();
        assertEquals(ImageViewerPort.class.getName(), viewer.getComponent().getClassName());
        assertEquals("103", viewer.getStringExtra("id"));
        assertEquals("Pink Love", viewer.getStringExtra("category"));
        // The viewer's extras carry fields of wallpaper 103's data row: link "3", dimensions and
        // host code "DO".
        assertEquals("3", viewer.getStringExtra("url"));
        assertEquals("1080x1920", viewer.getStringExtra("dimensions"));
        assertEquals("DO", viewer.getStringExtra("host"));
    }

    @Test
    public void closingTheGridStopsItsRequestQueue() throws Exception {
        // Threads left over from earlier tests are counted here, so the later check only needs the
        // count to fall back to this figure.
        long before = StandIns.volleyThreads();
        ActivityController<WallpapersGrid> controller = start(HttpLinks.categoryWallpapersLink, "Cute");
        StandIns.waitFor(() -> controller.get().gridView.getAdapter().getCount() == 3);
        controller.pause().stop().destroy();
        // The count drops back only when the dispatcher threads of this grid's queue have ended.
        StandIns.waitFor(() -> StandIns.volleyThreads() <= before);
    }

    @Test
    public void noConnectionShowsTheNoInternetDialog() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the activity sees no connection, so it shows the dialog
        // during setup and never sends a request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open(HttpLinks.categoryWallpapersLink, "Cute");
        assertEquals("No Internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
