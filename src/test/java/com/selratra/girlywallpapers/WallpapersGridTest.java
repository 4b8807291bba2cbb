package com.selratra.girlywallpapers;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpapersGridTest {

    @Before
    public void setUp() throws Exception {
        StandIns.server();
    }

    private WallpapersGrid open(String url, String category) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallpapersGrid.class)
                .putExtra("url", url).putExtra("category", category);
        return Robolectric.buildActivity(WallpapersGrid.class, intent).setup().get();
    }

    @Test
    public void unreachableServerShowsFailedTextAndRetry() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        WallpapersGrid grid = open("http://127.0.0.1:" + port + "/category", "Cute");
        StandIns.waitFor(() -> grid.failedText.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, grid.retryButton.getVisibility());
        assertEquals(View.INVISIBLE, grid.downloadProgress.getVisibility());
    }
}
