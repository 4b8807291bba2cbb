package com.selratra.girlywallpapers;

/**
 * Process-wide, non-final links, like TempLinks. Every link but appURL is built from one server
 * address, read from the system property "wallpapers.server" (by default this machine's port 8080).
 */
public class HttpLinks {

    public static String serverLink = System.getProperty("wallpapers.server", "http://localhost:8080/");

    public static String newWallpapersLink = serverLink + "new";
    public static String popularWallpapersLink = serverLink + "popular";
    public static String randomWallLink = serverLink + "random";
    public static String favouriteWallpapersLink = serverLink + "favourites";
    public static String categoryWallpapersLink = serverLink + "category";

    public static String updateLikesURL = serverLink + "like";
    public static String updateDownloadsURL = serverLink + "download";

    // Image hosts, one per host code: DO, IG and FL.
    public static String digiOceanBaseLink = serverLink + "do/";
    public static String imgurBaseLink = serverLink + "ig/";
    public static String flickrBaseLink = serverLink + "fl/";

    public static String appURL = "https://play.google.com/store/apps/details?id=com.selratra.girlywallpapers";
}
