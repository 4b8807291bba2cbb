/*
 * Holds static JSON strings, each starting empty, that any class can read or replace by name.
 */
package com.selratra.girlywallpapers;

public class TempLinks {


    public static String newWallJson = "";
    public static String popularWallJson = "";
    public static String dailyHitWallJson = "";
    public static String editorsWallJson = "";
    public static String myFavoriteWallJson = "";
    public static String categoriesWallJson = "";
    public static String randomWallJson = "";
}
