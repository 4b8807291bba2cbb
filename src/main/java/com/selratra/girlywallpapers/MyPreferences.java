/*
 * Persists the app's per-user state in one private SharedPreferences file: a comma-separated list
 * of liked wallpaper IDs, cached link strings, a last-visit string, rating and HD prompt statuses,
 * a session number and several counters. Every write goes through a fresh editor and a synchronous
 * commit(). Most getters read a key only if it exists and otherwise fall back to a field default,
 * and some write that default back first. Counters drive decisions: isAdDue compares a persisted
 * view count with a random threshold, and the three refresh checks cycle stored counts through
 * fixed limits. The like-pressed flag lives only in memory on the instance.
 */
package com.selratra.girlywallpapers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class MyPreferences {
    SharedPreferences sharedPreferences;
    private Context context;
    private int viewedActivities;
    /**
     * Ad threshold for isAdDue. It is not persisted and stays 0 until generateRandomNumber runs,
     * so on a fresh instance the first isAdDue call returns true.
     */
    private int randomNumber;
    /**
     * Inclusive bounds for the threshold; nothing changes them, so the range is fixed at 5 to 10.
     */
    private int min = 5;
    private int max = 10;
    /**
     * File name passed to getSharedPreferences; every instance opened with this name reads and
     * writes the same stored values.
     */
    private String myPrefsName = "Ten_K_Girly";
    String likedIDs;
	private int notRatedCount = 0;
    String ratingStatus = "";
    String lastVisitTime = "";
    String savedLinks, categoryLinks, editorsChoiceLinks;
    private boolean isLikePressed = false;
    private int sessionNumber;


    private int numOfFullWallViews = 0;
    private int likes = 0;

    private int categoriesCountOffline = 0;
    private int newCountOffline = 0;
    private int editorsCountOffline = 0;

    /**
     * Per-list limits for the refresh checks. A stored count must reach this value before the
     * check returns true, so with 10 the category check is true on every 11th call.
     */
    private int categoriesOfflineAllowed = 10;
    private int newOfflineAllowed = 2;
    private int editorsOfflineAllowed = 6;
    private Random randNum = new Random();

    public MyPreferences(Context context) {
        this.context = context;
        sharedPreferences = this.context.getSharedPreferences(myPrefsName, context.MODE_PRIVATE);
        likedIDs = "";
        savedLinks = "";
    }

    public void generateRandomNumber() {
        // nextInt(6) gives 0 to 5, so adding min yields 5 to 10 inclusive.
        randomNumber = min + randNum.nextInt((max - min) + 1);
    }

    /**
     * When the key is missing, writes 1 through saveViewedActivities, which also sets the field,
     * and returns 1.
     */
    public int getViewedActivities() {
        if(sharedPreferences.contains("Viewed_Activities")) {
            viewedActivities = sharedPreferences.getInt("Viewed_Activities", 1);
        }
        else {
            saveViewedActivities(1);
        }
        return viewedActivities;
    }

    public void saveViewedActivities(int viewedActivities) {
        this.viewedActivities = viewedActivities;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Viewed_Activities", viewedActivities);
        editor.commit();
    }

    /**
     * Read, add one, write: with nothing stored this goes 1 then 2.
     */
    public void incrementViewedActivities() {
        viewedActivities = getViewedActivities();
        viewedActivities = viewedActivities + 1;
        saveViewedActivities(viewedActivities);
    }

    /**
     * True once the stored count reaches the threshold; it then stores 0 and draws a new
     * threshold. Example: threshold 7 and stored count 7 returns true and stores 0. The count
     * survives restarts but the threshold does not.
     */
    public boolean isAdDue() {
        if(getViewedActivities() >= randomNumber) {
            saveViewedActivities(0);
            generateRandomNumber();
            return true;
        }
        return false;
    }

    /**
     * Returns the empty string set in the constructor when nothing is stored yet.
     */
    public String getLikedIDs() {
        if(sharedPreferences.contains("Liked_IDs")) {
            likedIDs = sharedPreferences.getString("Liked_IDs", "");
        }
        return likedIDs;
    }

    /**
     * IDs are kept as one comma-separated string with no leading comma, e.g. "" then "7" then
     * "7,12". The duplicate check goes through isLikedByUser, which matches whole IDs only.
     */
    public void saveLikedIDs(String id) {
        // Refreshes the cached string before the duplicate test so the append builds on the stored
        // value rather than on a stale field.
        if(sharedPreferences.contains("Liked_IDs")) {
            likedIDs = sharedPreferences.getString("Liked_IDs", "");
        }
        if(isLikedByUser(id) == false) {
            if(!likedIDs.equals("")) {
                likedIDs = likedIDs + "," + id;
            }
            else {
                likedIDs = id;
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("Liked_IDs", likedIDs);
            editor.commit();
        }
    }

    /**
     * Removes the id as a whole entry, so "17" keeps its digits, then collapses runs of commas to
     * one and drops a comma at either end: removing "7" from "7,12" leaves "12". The key is always
     * written, even when nothing was removed.
     */
    public void unLikeImage(String id) {
        if(sharedPreferences.contains("Liked_IDs")) {
            likedIDs = sharedPreferences.getString("Liked_IDs", "");
        }
        if(likedIDs != null) {
            // Wrapping in commas lets first and last entries match the same ",id," pattern as
            // middle ones.
            if(("," + likedIDs + ",").contains("," + id + ",")) {
                likedIDs = ("," + likedIDs + ",").replace("," + id + ",", ",");
                likedIDs = likedIDs.replaceAll(",{2,}", ",").replaceAll("^,|,$", "");
            }
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Liked_IDs", likedIDs);
        editor.commit();
    }

    /**
     * Matches whole IDs between commas, so "12" is not liked when only "112" is. Returns false
     * whenever the key has never been written, whatever the id.
     */
    public boolean isLikedByUser(String id) {
        if(sharedPreferences.contains("Liked_IDs")) {
            likedIDs = sharedPreferences.getString("Liked_IDs", "");
            if(("," + likedIDs + ",").contains("," + id + ",")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the same whole-ID removal as unLikeImage, including the unconditional write; the grid's
     * like icon uses this one.
     */
    public void removeFromLikedIDs(String id) {
        if(sharedPreferences.contains("Liked_IDs")) {
            likedIDs = sharedPreferences.getString("Liked_IDs", "");
        }
        if(likedIDs != null) {
            if(("," + likedIDs + ",").contains("," + id + ",")) {
                likedIDs = ("," + likedIDs + ",").replace("," + id + ",", ",");
                likedIDs = likedIDs.replaceAll(",{2,}", ",").replaceAll("^,|,$", "");
            }
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Liked_IDs", likedIDs);
        editor.commit();
    }

    public void setTimeStamp(String time) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Last_Visit_Time", time);
        editor.commit();
    }

    /**
     * Returns an empty string until setTimeStamp has run once.
     */
    public String getTimeStamp() {
        if(sharedPreferences.contains("Last_Visit_Time")) {
            lastVisitTime = sharedPreferences.getString("Last_Visit_Time", "") ;
        }
        return lastVisitTime;
    }

    public void saveNewLinks(String links) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("New_Wall_Links", links);
        editor.commit();
    }

    /**
     * Falls back to the savedLinks field, which the constructor sets to empty.
     */
    public String getNewLinks() {
        if(sharedPreferences.contains("New_Wall_Links")) {
            savedLinks = sharedPreferences.getString("New_Wall_Links", "");
        }
        return savedLinks;
    }

    public void saveCategoryLinks(String links) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Category_Links", links);
        editor.commit();
    }

    /**
     * Unlike getNewLinks, the missing-key case resets the field to empty explicitly.
     */
    public String getCategoryLinks() {
        if(sharedPreferences.contains("Category_Links")) {
            categoryLinks = sharedPreferences.getString("Category_Links", "");
        }
        else {
            categoryLinks = "";
        }
        return categoryLinks;
    }

    public void saveEditorsLinks(String links) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Editors_Links", links);
        editor.commit();
    }

    public String getEditorsLinks() {
        if(sharedPreferences.contains("Editors_Links")) {
            editorsChoiceLinks = sharedPreferences.getString("Editors_Links", "");
        }
        else {
            editorsChoiceLinks = "";
        }
        return editorsChoiceLinks;
    }

    /**
     * A missing key writes "No" first, so after the first call the key exists.
     */
    public String getRatingStatus() {
        if(sharedPreferences.contains("Rating_Status")) {
            ratingStatus = sharedPreferences.getString("Rating_Status", "No");
        }
        else {
            setRatingStatus("No");
        }
        return ratingStatus;
    }

    public void setRatingStatus(String status) {
        ratingStatus = status;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Rating_Status", ratingStatus);
        editor.commit();
    }

    /**
     * Starts from 0 when missing, so the first call stores 1.
     */
    public void incrementNotRatedCount() {
        if(sharedPreferences.contains("Not_Rated_Count")) {
            notRatedCount = sharedPreferences.getInt("Not_Rated_Count", 0);
        }
        else {
            notRatedCount = 0;
        }
        notRatedCount++;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Not_Rated_Count", notRatedCount);
        editor.commit();
    }

    public int getNotRatedCount() {
        if(sharedPreferences.contains("Not_Rated_Count")) {
            notRatedCount = sharedPreferences.getInt("Not_Rated_Count", 0);
        }
        else {
            notRatedCount = 0;
        }
        return notRatedCount;
    }

    /**
     * Uses the same ratingStatus field as getRatingStatus; the returned value comes from the
     * HD_Status key, defaulting to "NotShown", which is written when missing.
     */
    public String getHdAppStatus() {
        if(sharedPreferences.contains("HD_Status")) {
            ratingStatus = sharedPreferences.getString("HD_Status", "NotShown");
        }
        else {
            setHdAppStatus("NotShown");
        }
        return ratingStatus;
    }

    public void setHdAppStatus(String status) {
        ratingStatus = status;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("HD_Status", ratingStatus);
        editor.commit();
    }

    /**
     * A missing key writes and returns 1.
     */
    public int getSessionNumber() {
        if(sharedPreferences.contains("Session_Number")) {
            sessionNumber = sharedPreferences.getInt("Session_Number", 1);
        }
        else {
            setSessionNumber(1);
        }
        return sessionNumber;
    }

    public void setSessionNumber(int num) {
        sessionNumber = num;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Session_Number", sessionNumber);
        editor.commit();
    }

    /**
     * Held only in memory: not persisted, and each instance starts false.
     */
    public void setLikePressed() {
        isLikePressed = true;
    }

    public void resetLikePressed() {
        isLikePressed = false;
    }

    public boolean getLikePressed() {
        return isLikePressed;
    }

    public void setCategoryOfflineViews(int views) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Category_Offline_Views", views);
        editor.commit();
    }

    public void setNewOfflineViews(int views) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("New_Offline_Views", views);
        editor.commit();
    }

    public void setEditorsOfflineViews(int views) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Editors_Offline_Views", views);
        editor.commit();
    }

    /**
     * Read-then-advance cycle: successive false returns store 1, 2, up to 10, and the call that
     * reads 10 returns true and stores 0. From a fresh install the first true comes on the 11th
     * call, then every 11th after. Every call writes the key.
     */
    public boolean isCategoryRefreshDue() {
        if(sharedPreferences.contains("Category_Offline_Views")) {
            categoriesCountOffline = sharedPreferences.getInt("Category_Offline_Views", 0);
        }
        else {
            categoriesCountOffline = 0;
            setCategoryOfflineViews(categoriesCountOffline);
        }
        if(categoriesCountOffline == categoriesOfflineAllowed) {
            categoriesCountOffline = 0;
            setCategoryOfflineViews(categoriesCountOffline);
            return  true;
        }
        else {
            categoriesCountOffline += 1;
            setCategoryOfflineViews(categoriesCountOffline);
            return false;
        }

    }

    /**
     * Same cycle with a limit of 2: false, false, true, repeating every third call.
     */
    public boolean isNewRefreshDue() {
        if(sharedPreferences.contains("New_Offline_Views")) {
            newCountOffline = sharedPreferences.getInt("New_Offline_Views", 0);
        }
        else {
            newCountOffline = 0;
            setNewOfflineViews(newCountOffline);
        }
        if(newCountOffline == newOfflineAllowed) {
            newCountOffline = 0;
            setNewOfflineViews(newCountOffline);
            return  true;
        }
        else {
            newCountOffline += 1;
            setNewOfflineViews(newCountOffline);
            return false;
        }

    }

    /**
     * Same cycle with a limit of 6: true on every seventh call.
     */
    public boolean isEditorsRefreshDue() {
        if(sharedPreferences.contains("Editors_Offline_Views")) {
            editorsCountOffline = sharedPreferences.getInt("Editors_Offline_Views", 0);
        }
        else {
            editorsCountOffline = 0;
            setEditorsOfflineViews(editorsCountOffline);
        }
        if(editorsCountOffline == editorsOfflineAllowed) {
            editorsCountOffline = 0;
            setEditorsOfflineViews(editorsCountOffline);
            return  true;
        }
        else {
            editorsCountOffline += 1;
            setEditorsOfflineViews(editorsCountOffline);
            return false;
        }

    }

    public void setNumOfFullWallViews(int views) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Big_Wall_Views", views);
        editor.commit();
    }

    /**
     * Zero when never written.
     */
    public int getNumOfFullWallViews() {
        if(sharedPreferences.contains("Big_Wall_Views")) {
            numOfFullWallViews = sharedPreferences.getInt("Big_Wall_Views", 0);
        }
        else {
            numOfFullWallViews = 0;
        }
        return numOfFullWallViews;
    }

    /**
     * Read, add one, write, with no upper bound.
     */
    public void incrementNumOfFullWallViews() {
        int numOfViews = getNumOfFullWallViews();
        numOfViews++;
        setNumOfFullWallViews(numOfViews);
    }

    public void setLikes(int likes) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Likes", likes);
        editor.commit();
    }

    public int getLikes() {
        if(sharedPreferences.contains("Likes")) {
            likes = sharedPreferences.getInt("Likes", 0);
        }
        else {
            likes = 0;
        }
        return likes;
    }

    /**
     * The grid adapter reads this count to decide when to show its rating dialog.
     */
    public void incrementLikes() {
        int numOfLikes = getLikes();
        numOfLikes++;
        setLikes(numOfLikes);
    }
}
