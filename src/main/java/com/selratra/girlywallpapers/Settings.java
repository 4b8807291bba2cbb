package com.selratra.girlywallpapers;

/**
 * Static and non-final, so any class can change these counts at runtime.
 */
public class Settings {

    public static int ratingDueAfterLikes = 6; // How many times before rating dialog is displayed
    public static int ratingDueAfterFullWallView = 6; // How many times before full wallpaper view rating dialog is displayed
}
