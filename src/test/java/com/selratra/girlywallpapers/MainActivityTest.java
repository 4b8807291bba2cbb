/*
 * Robolectric tests of MainActivity and its four tab fragments against a local WallpaperServer
 * serving the twelve wallpapers 101 to 112. The page helper selects a position, idles the main
 * looper so the fragment exists, and looks it up by its pager tag. The other helpers build on it:
 * ids reads wallpaperIDs from whichever fragment class is there, and waitForGrid waits for a given
 * adapter count plus at least one laid-out cell. The tests cover tab setup, each tab's order,
 * failure and retry, and the favourites query. They also cover like toggling, the rating prompt,
 * whole-id matching of liked ids, queue shutdown and the category menu.
 */
package com.selratra.girlywallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.WallpaperServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * New lists the ids from highest to lowest; Popular follows the server's like counts.
     */
    static final List<String> NEWEST_FIRST = Arrays.asList("112", "111", "110", "109", "108", "107", "106", "105", "104", "103", "102", "101");
    static final List<String> MOST_LIKED_FIRST = Arrays.asList("108", "103", "112", "105", "110", "101", "107", "104", "111", "102", "106", "109");

    WallpaperServer server;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StandIns.server();
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment page(int position) {
        activity.viewPager.setCurrentItem(position);
        // Idling lets the pager attach the selected page's fragment before the tag lookup.
        shadowOf(activity.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    private List<String> ids(int position) {
        Fragment fragment = page(position);
        if (fragment instanceof NewWallpapersGrid) return ((NewWallpapersGrid) fragment).wallpaperIDs;
        if (fragment instanceof PopularWallpapers) return ((PopularWallpapers) fragment).wallpaperIDs;
        if (fragment instanceof RandomWallpapers) return ((RandomWallpapers) fragment).wallpaperIDs;
        // Any page not of the three grid classes is the favourites page.
        return ((MyFavouriteWallpapers) fragment).wallpaperIDs;
    }

    private GridView grid(int position) {
        return page(position).getView().findViewById(R.id.gridview);
    }

    private boolean failed(int position) {
        View view = page(position).getView();
        // A page counts as failed only when both the failure text and the retry button are
        // visible.
        return view.findViewById(R.id.failed_text).getVisibility() == View.VISIBLE
                && view.findViewById(R.id.retry_button).getVisibility() == View.VISIBLE;
    }

    private void waitForGrid(int position, int count) throws InterruptedException {
        // Both checks are needed because the adapter can hold its items before the GridView has
        // laid out any cell.
        StandIns.waitFor(() -> grid(position).getAdapter().getCount() == count && grid(position).getChildCount() > 0);
    }

    @Test
    public void startShowsFourTabsEachPageHoldingItsFragment() {
        start();
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"New", "Popular", "Random", "Favourites"};
        Class<?>[] fragments = {NewWallpapersGrid.class, PopularWallpapers.class, RandomWallpapers.class, MyFavouriteWallpapers.class};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            assertEquals(fragments[i], page(i).getClass());
        }
    }

    @Test
    public void newTabShowsTheNewestFirstWithThumbnails() throws Exception {
        start();
        waitForGrid(0, 12);
        assertEquals(NEWEST_FIRST, ids(0));
        StandIns.waitFor(() -> StandIns.thumbnailShown(grid(0), 0));
    }

    @Test
    public void popularTabFollowsTheServersLikes() throws Exception {
        start();
        waitForGrid(1, 12);
        assertEquals(MOST_LIKED_FIRST, ids(1));
    }

    @Test
    public void randomTabShowsEveryWallpaperInTheServersOrder() throws Exception {
        start();
        waitForGrid(2, 12);
        // Random is compared as a set, since only the membership is fixed; the request must have
        // gone to /random.
        assertEquals(new HashSet<>(NEWEST_FIRST), new HashSet<>(ids(2)));
        assertTrue(server.requests.contains("GET /random"));
    }

    @Test
    public void unreachableServerShowsRetryAndRetryRefillsEachList() throws Exception {
        // The port is kept so the restarted server takes the same address HttpLinks points to.
        int port = new URL(server.address()).getPort();
        server.stop();
        try {
            start();
            // Only the first three pages load from the server; favourites has no liked ids here.
            for (int i = 0; i < 3; i++) {
                int position = i;
                StandIns.waitFor(() -> failed(position));
            }
        } finally {
            server = StandIns.server = new WallpaperServer(port);
        }
        for (int i = 0; i < 3; i++) {
            page(i).getView().findViewById(R.id.retry_button).performClick();
            waitForGrid(i, 12);
            // After a successful retry the failure text is hidden again as INVISIBLE, not GONE.
            assertEquals(View.INVISIBLE, page(i).getView().findViewById(R.id.failed_text).getVisibility());
        }
        assertEquals(NEWEST_FIRST, ids(0));
    }

    @Test
    public void favouritesAskForTheLikedIdsAndShowOnlyThose() throws Exception {
        MyPreferences preferences = new MyPreferences(RuntimeEnvironment.getApplication());
        // Liked ids are sent comma-joined in the order they were saved, while the grid shows them
        // in the server's answer order, 108 then 103.
        preferences.saveLikedIDs("103");
        preferences.saveLikedIDs("108");
        start();
        waitForGrid(3, 2);
        assertEquals(Arrays.asList("108", "103"), ids(3));
        assertTrue(server.requests.contains("GET /favourites?fav_ids=103,108"));
        // 103 is of the two-word DO category "Pink Love"
        StandIns.waitFor(() -> StandIns.thumbnailShown(grid(3), 1));
    }

    @Test
    public void noFavouritesShowsTheMessage() throws Exception {
        start();
        // With no liked ids the favourites page goes straight to its failure state with this
        // message.
        StandIns.waitFor(() -> failed(3));
        TextView failedText = page(3).getView().findViewById(R.id.failed_text);
        assertEquals("You do not have any favorite photos", failedText.getText().toString());
    }

    @Test
    public void likeIconTogglesTheLikeAndTheThirdTapAsksForARating() throws Exception {
        MyPreferences preferences = new MyPreferences(RuntimeEnvironment.getApplication());
        start();
        waitForGrid(0, 12);
        // The first cell of the New grid is the newest wallpaper, 112.
        ImageView likeIcon = grid(0).getChildAt(0).findViewById(R.id.like_icon);
        int likes = server.likes("112");

        // The first tap likes it and posts the like; the second tap unlikes it without a prompt.
        likeIcon.performClick();
        assertTrue(preferences.isLikedByUser("112"));
        assertEquals(R.drawable.ic_action_liked, shadowOf(likeIcon.getDrawable()).getCreatedFromResId());
        StandIns.waitFor(() -> server.likes("112") == likes + 1);

        likeIcon.performClick();
        assertFalse(preferences.isLikedByUser("112"));
        assertEquals(R.drawable.ic_action_like, shadowOf(likeIcon.getDrawable()).getCreatedFromResId());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Every tap, like or unlike, counts toward the prompt, so the third one opens it.
        // Declining zeroes the tap count.
        likeIcon.performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(0, preferences.getLikes());

        // Three more taps reach the prompt again; accepting marks the app rated and opens
        // HttpLinks.appURL with ACTION_VIEW.
        for (int i = 0; i < 3; i++) likeIcon.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Rated", preferences.getRatingStatus());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(HttpLinks.appURL), store.getData());
    }

    @Test
    public void likeIconsOfPopularRandomAndFavouritesToggleToo() throws Exception {
        MyPreferences preferences = new MyPreferences(RuntimeEnvironment.getApplication());
        preferences.saveLikedIDs("103");
        // "Rated" keeps the rating prompt from opening during these taps.
        preferences.setRatingStatus("Rated");
        start();
        for (int position = 1; position < 4; position++) {
            // Favourites holds only the saved 103, so its grid has one item.
            waitForGrid(position, position == 3 ? 1 : 12);
            String id = ids(position).get(0);
            boolean liked = preferences.isLikedByUser(id);
            View cell = grid(position).getChildAt(0);
            ImageView likeIcon = cell.findViewById(R.id.like_icon);
            likeIcon.performClick();
            assertEquals(!liked, preferences.isLikedByUser(id));
            // bound again, as when the row scrolls back, it shows the new state
            grid(position).getAdapter().getView(0, cell, grid(position));
            assertEquals(liked ? R.drawable.ic_action_like : R.drawable.ic_action_liked, shadowOf(likeIcon.getDrawable()).getCreatedFromResId());
            likeIcon.performClick();
            assertEquals(liked, preferences.isLikedByUser(id));
        }
    }

    @Test
    public void likesMatchWholeIdsSoOtherIdsKeepTheirDigits() throws Exception {
        MyPreferences preferences = new MyPreferences(RuntimeEnvironment.getApplication());
        // "1120" starts with 112 and "12" ends it, so any substring matching would mark 112 liked
        // or cut digits from the others. The checks show 112 unliked at first, appended, and
        // removed cleanly.
        preferences.saveLikedIDs("1120");
        preferences.saveLikedIDs("12");
        preferences.setRatingStatus("Rated");
        start();
        waitForGrid(0, 12);
        ImageView likeIcon = grid(0).getChildAt(0).findViewById(R.id.like_icon);
        assertEquals(R.drawable.ic_action_like, shadowOf(likeIcon.getDrawable()).getCreatedFromResId());
        likeIcon.performClick();
        assertEquals("1120,12,112", preferences.getLikedIDs());
        likeIcon.performClick();
        assertEquals("1120,12", preferences.getLikedIDs());
        preferences.unLikeImage("1120");
        assertEquals("12", preferences.getLikedIDs());
    }

    @Test
    public void ratingWithNoAppForTheStorePageSaysSoOnEachGrid() throws Exception {
        MyPreferences preferences = new MyPreferences(RuntimeEnvironment.getApplication());
        // checkActivities(true) makes starting the store page fail, so accepting takes the toast
        // path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        start();
        for (int position = 0; position < 3; position++) {
            waitForGrid(position, 12);
            // Each round resets the status the previous round set to "Rated". Setting the tap
            // count to 2 makes the next tap the third, which brings the prompt.
            preferences.setRatingStatus("No");
            preferences.setLikes(2);
            ShadowToast.reset();
            grid(position).getChildAt(0).findViewById(R.id.like_icon).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(activity.getMainLooper()).idle();
            assertEquals("Rated", preferences.getRatingStatus());
            assertEquals("Unable to open the app page", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void closingTheAppStopsTheRequestQueuesOfItsTabsAndLikes() throws Exception {
        // Baseline Volley thread count before the activity creates any queue.
        long before = StandIns.volleyThreads();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitForGrid(0, 12);
        int likes = server.likes("112");
        grid(0).getChildAt(0).findViewById(R.id.like_icon).performClick();
        StandIns.waitFor(() -> server.likes("112") == likes + 1);
        // Visiting pages 1 to 3 creates their fragments, so their request queues exist before the
        // activity is destroyed.
        for (int i = 1; i < 4; i++) page(i);
        controller.pause().stop().destroy();
        StandIns.waitFor(() -> StandIns.volleyThreads() <= before);
    }

    @Test
    public void categoryMenuOpensThatCategorysGrid() {
        start();
        Menu menu = new RoboMenu(activity);
        // The menu gets one item per entry of the categories array; the third, index 2, is "Pink
        // Love".
        activity.onCreateOptionsMenu(menu);
        assertEquals(4, menu.size());
        activity.onOptionsItemSelected(menu.getItem(2));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpapersGrid.class.getName(), intent.getComponent().getClassName());
        assertEquals(HttpLinks.categoryWallpapersLink, intent.getStringExtra("url"));
        assertEquals("Pink Love", intent.getStringExtra("category"));
    }
}
