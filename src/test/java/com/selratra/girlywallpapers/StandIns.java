package com.selratra.girlywallpapers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import standin.MediaStoreProvider;
import standin.WallpaperServer;

/**
 * What the tests share: the stand-in server (started once, before HttpLinks is read), reset with
 * the app's process-wide state (TempLinks) before each test, and a wait on the paused main looper.
 * Glide keeps its caches across tests, so a thumbnail shown proves a URL the server answers.
 */
class StandIns {

    static WallpaperServer server;

    static WallpaperServer server() throws IOException {
        if (server == null) {
            server = new WallpaperServer(0);
            System.setProperty("wallpapers.server", server.address());
        }
        server.reset();
        TempLinks.newWallJson = "";
        TempLinks.popularWallJson = "";
        TempLinks.randomWallJson = "";
        TempLinks.myFavoriteWallJson = "";
        return server;
    }

    static MediaStoreProvider mediaStore() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** True once Glide has put a loaded thumbnail, not the placeholder, into that grid cell. */
    static boolean thumbnailShown(GridView grid, int position) {
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        if (cell == null) return false;
        Drawable drawable = ((ImageView) cell.findViewById(R.id.item_image)).getDrawable();
        return drawable instanceof BitmapDrawable
                && shadowOf(drawable).getCreatedFromResId() != R.drawable.progress_animation;
    }

    /** Volley's live dispatcher threads: four network ones and a cache one a queue not stopped. */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().startsWith("com.android.volley.")).count();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
