package com.selratra.girlywallpapers;

import java.util.Random;

/**
 * Process-wide counts of opened viewers, saves and likes. An interstitial is due once their sum
 * reaches a threshold drawn at random from 5..10, the same range MyPreferences draws from.
 */
public class AdsManager {

    static int numOfActivities = 0;
    static int savedCount = 0;
    static int likedCount = 0;

    private static int min = 5;
    private static int max = 10;
    private static Random randNum = new Random();
    static int randomNumber = min + randNum.nextInt((max - min) + 1);

    public static void generateRandomNumber() {
        randomNumber = min + randNum.nextInt((max - min) + 1);
    }

    public static boolean isAdDue() {
        return numOfActivities + savedCount + likedCount >= randomNumber;
    }

    public static void incrementNumOfActivities() {
        numOfActivities++;
    }

    public static void incrementSavedCount() {
        savedCount++;
    }

    public static void incrementLikedCount() {
        likedCount++;
    }

    public static void resetSavedCount() {
        savedCount = 0;
    }

    public static void resetLikedCount() {
        likedCount = 0;
    }

    /**
     * Called after an interstitial was shown on leaving a screen: every count starts again.
     */
    public static void resetAdStatus() {
        numOfActivities = 0;
        savedCount = 0;
        likedCount = 0;
    }
}
