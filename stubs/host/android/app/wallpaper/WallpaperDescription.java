// Stand-in for an Android 16 class that Robolectric 4.18.1's ShadowWallpaperManager names in its
// method signatures. The SDK 35 host lacks it, so without this empty class WallpaperManager can't
// load in the tests; nothing here constructs or calls it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
