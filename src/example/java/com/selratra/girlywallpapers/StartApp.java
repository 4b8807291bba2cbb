/*
 * Runs the whole app once under Robolectric with native graphics. It starts a WallpaperServer on
 * the port named by HttpLinks.serverLink, grants every permission the package requests, and
 * registers MediaStoreProvider under the "media" authority. All three steps happen before
 * MainActivity is built, because the tabs start loading as soon as the activity is set up. It then
 * visits the tabs from last to first and prints each tab's title with either the adapter count and
 * first three ids or the failure message. Last, it draws the window into target/screenshot.png and
 * stops the server.
 */
package com.selratra.girlywallpapers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.MediaStoreProvider;
import standin.WallpaperServer;

/**
 * The README's start, run by name (mvn -B test -Dtest=StartApp) and not part of the test run. It
 * does the Android host's part and no more: starts the stand-in server where HttpLinks points,
 * grants the manifest's permissions, registers the MediaStore stand-in, launches MainActivity,
 * prints what each tab shows and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port is taken from the same URL the app's links are built from, so a
        // -Dwallpapers.server override moves the server along with the app.
        WallpaperServer server = new WallpaperServer(new URL(HttpLinks.serverLink).getPort());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Going from 3 down to 0 leaves the New tab selected last, so the screenshot below shows
        // that page.
        for (int i = 3; i >= 0; i--) {
            activity.viewPager.setCurrentItem(i);
            shadowOf(activity.getMainLooper()).idle();
            // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
            // this finds a page's fragment without asking the adapter.
            Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
            GridView grid = page.getView().findViewById(R.id.gridview);
            TextView failedText = page.getView().findViewById(R.id.failed_text);
            // A page either fills its grid or shows its failure text, so whichever happens first
            // ends the wait.
            StandIns.waitFor(() -> grid.getChildCount() > 0 || failedText.getVisibility() == View.VISIBLE);
            StringBuilder shown = new StringBuilder(activity.tabTitles[i] + ": ");
            if (grid.getChildCount() > 0) {
                StandIns.waitFor(() -> StandIns.thumbnailShown(grid, 0));
                shown.append(grid.getAdapter().getCount()).append(" wallpapers, first");
                for (int position = 0; position < 3; position++) {
                    shown.append(' ').append(page instanceof NewWallpapersGrid ? ((NewWallpapersGrid) page).wallpaperIDs.get(position)
                            : page instanceof PopularWallpapers ? ((PopularWallpapers) page).wallpaperIDs.get(position)
                            : ((RandomWallpapers) page).wallpaperIDs.get(position));
                }
            } else {
                shown.append(failedText.getText());
            }
            System.out.println(shown);
        }

        GridView newest = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0")
                .getView().findViewById(R.id.gridview);
        // Waits for the last laid-out cell of the New grid, so the drawn screen has every visible
        // thumbnail in place.
        StandIns.waitFor(() -> StandIns.thumbnailShown(newest, newest.getChildCount() - 1));
        View screen = activity.getWindow().getDecorView();
        // The bitmap has the decor view's own size, so the PNG matches the window pixel for pixel.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        server.stop();
    }
}
