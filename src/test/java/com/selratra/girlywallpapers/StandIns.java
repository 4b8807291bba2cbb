package com.selratra.girlywallpapers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import standin.MediaStoreProvider;
import standin.WallpaperServer;

/**
 * What the tests share: the stand-in server (started once, before HttpLinks is read), reset with
 * the app's process-wide state before each test, and a wait on the paused main looper.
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

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
