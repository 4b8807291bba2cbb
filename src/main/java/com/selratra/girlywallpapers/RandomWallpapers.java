/*
 * Shows a grid of wallpaper thumbnails from the JSON list at HttpLinks.randomWallLink, with an
 * adaptive banner ad below it. On each created view, onCreateView makes six parallel lists and
 * fills them in one of two ways. It parses TempLinks.randomWallJson if that static field already
 * holds a response; otherwise getLinks requests one through Volley and saves the raw text there
 * for later views. Either way the text passes through clearArrayLists, jsonToArrayList and
 * cleanseArrayLists, and then a new RandomWallpapersAdapter is installed or the failure text and
 * retry button appear. A tap opens ImageViewerPort with the tapped position's values.
 */
package com.selratra.girlywallpapers;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RandomWallpapers extends Fragment {

    GridView randomGrid;
    ProgressBar downloadProgress;
    TextView failedText;
    Button retryButton;
    /**
     * Pixel width of the screen, captured per view; the adapter receives it, and the grid is
     * filled only when it is positive.
     */
    int width;
    RequestQueue rq;
    RandomWallpapersAdapter randomAdapter;

    /**
     * Six lists kept index-aligned: entry i of the JSON array lands at index i of each, and a tap
     * reads one index across all of them; wallpaperLinks is used only for the tap, not by the
     * adapter.
     */
    ArrayList<String>
            wallpaperLinks,
            thumbLinks,
            wallDimensions,
            wallpaperIDs,
            wallpaperCategory,
            wallpaperHost;

    AdView adView;
    AlertDialog.Builder dialog;
    FrameLayout
            adContainer,
            mainAdContainer;

    // random ads
    private Random randomGen = new Random();
    private int randomBannerAd, minBannerRange = 1, maxBannerRange = 3;
    private String adLink, adImgLink;

    /**
     * Address fetched by getLinks; its body must be a JSON array of objects with the keys
     * jsonToArrayList reads.
     */
    private String url = HttpLinks.randomWallLink;

    String category = "";

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;

        // New lists each time the view is created, so a rebuilt view never shows entries from a
        // destroyed one.
        wallpaperLinks = new ArrayList<>();
        thumbLinks = new ArrayList<>();
        wallDimensions = new ArrayList<>();
        wallpaperIDs = new ArrayList<>();
        wallpaperCategory = new ArrayList<>();
        wallpaperHost = new ArrayList<>();

        // A queue per view, which onDestroyView stops; fetches therefore belong to a single view's
        // lifetime.
        rq = Volley.newRequestQueue(getActivity());
        View view = inflater.inflate(R.layout.fragment_layout, container, false);

        // An adapter over the empty lists is attached right away, so the grid has one before data
        // arrives; a successful load swaps in a new one.
        randomAdapter = new RandomWallpapersAdapter(
                getActivity(),
                width,
                wallpaperCategory,
                wallpaperHost,
                thumbLinks,
                wallDimensions,
                wallpaperIDs
        );

        randomGrid = view.findViewById(R.id.gridview);
        randomGrid.setAdapter(randomAdapter);

        downloadProgress = view.findViewById(R.id.download_progress);
        downloadProgress.setVisibility(View.VISIBLE);

        retryButton = view.findViewById(R.id.retry_button);
        retryButton.setVisibility(View.INVISIBLE);
        // Retry hides the failure text and button, shows the spinner and fetches again; the fetch
        // clears the lists first, so entries are not doubled.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failedText.setVisibility(View.INVISIBLE);
                retryButton.setVisibility(View.INVISIBLE);
                downloadProgress.setVisibility(View.VISIBLE);
                getLinks();
            }
        });

        // Assigned after the retry listener is registered; that is fine because the listener can
        // only fire after onCreateView returns.
        failedText = view.findViewById(R.id.failed_text);
        failedText.setVisibility(View.INVISIBLE);

        // code displaying ads

        mainAdContainer = view.findViewById(R.id.main_ad_container);

        adContainer = view.findViewById(R.id.ad_container);
        // The banner is created in code and attached to its container before loadBanner sizes and
        // loads it.
        adView = new AdView(getActivity());
        adView.setAdUnitId(getString(R.string.banner_ad_id));

        adContainer.addView(adView);
        loadBanner();

        // Only a loaded ad changes anything, by showing the outer container; on failure the
        // container keeps its layout visibility.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                mainAdContainer.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
            }
            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }
            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }
            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }
            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        });

        randomGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every extra comes from the same position in the parallel lists; the image name
                // is the final "/" segment of the full link.
                String fileName = getFileName(wallpaperLinks.get(position));

                // open image from there
                Intent intent = new Intent(getActivity(), ImageViewerPort.class);
                intent.putExtra("id", wallpaperIDs.get(position));
                intent.putExtra("category", wallpaperCategory.get(position));
                intent.putExtra("image_name", fileName);
                intent.putExtra("url", wallpaperLinks.get(position));
                intent.putExtra("dimensions", wallDimensions.get(position));
                intent.putExtra("host", wallpaperHost.get(position));
                startActivity(intent);
            }
        });

        // An empty cached string means nothing has been fetched yet; otherwise the stored body is
        // parsed without a request.
        if (TempLinks.randomWallJson.equals("")) {
            getLinks();
        } else {
            clearArrayLists();
            jsonToArrayList(TempLinks.randomWallJson);
            cleanseArrayLists();
            downloadProgress.setVisibility(View.INVISIBLE);
            // Needs non-empty thumbnail, dimension and link lists, a known width and an attached
            // fragment; if any check fails, the failure text and retry button are shown instead.
            if(thumbLinks.size() > 0 && wallDimensions.size() > 0
                    && wallpaperLinks.size() > 0 && width > 0 && getActivity() != null) {
                randomAdapter = new RandomWallpapersAdapter(
                        getActivity(),
                        width,
                        wallpaperCategory,
                        wallpaperHost,
                        thumbLinks,
                        wallDimensions,
                        wallpaperIDs
                );
                randomGrid.setAdapter(randomAdapter);
                // Forces the grid to drop its old cells and redraw from the adapter just set.
                randomAdapter.notifyDataSetInvalidated();
            } else {
                failedText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                downloadProgress.setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }

    /**
     * Clears all six lists in one step so they stay the same length; skipping it would make a
     * retry after 15 loaded entries hold 30.
     */
    public void clearArrayLists() {
        this.wallpaperLinks.clear();
        this.thumbLinks.clear();
        this.wallDimensions.clear();
        this.wallpaperIDs.clear();
        this.wallpaperCategory.clear();
        this.wallpaperHost.clear();
    }

    /**
     * Each array element must be an object with string values at "id", "cat", "host", "link",
     * "thumb" and "dim". Invalid JSON or a missing key throws JSONException, which shows the
     * failure text and retry button. Values appended before the exception remain in the lists.
     */
    public void jsonToArrayList(String json) {
        try {
            JSONArray imageLinks = new JSONArray(json);
            for (int i = 0; i < imageLinks.length(); i++) {
                JSONObject individualLink = imageLinks.getJSONObject(i);
                wallpaperIDs.add(individualLink.getString("id"));
                wallpaperCategory.add(individualLink.getString("cat"));
                wallpaperHost.add(individualLink.getString("host"));
                wallpaperLinks.add(individualLink.getString("link"));
                thumbLinks.add(individualLink.getString("thumb"));
                wallDimensions.add(individualLink.getString("dim"));
            }
        } catch (JSONException e) {
            failedText.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            downloadProgress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Removes all "\n" characters from every value in the six lists, so "pic01.jpg\n" becomes
     * "pic01.jpg"; no other whitespace is touched.
     */
    public void cleanseArrayLists() {
        for(int i = 0; i < wallpaperIDs.size(); i++) {
            String newString = wallpaperIDs.get(i).replace("\n", "");
            wallpaperIDs.set(i, newString);
        }
        for(int i = 0; i < wallpaperCategory.size(); i++) {
            String newString = wallpaperCategory.get(i).replace("\n", "");
            wallpaperCategory.set(i, newString);
        }
        for(int i = 0; i < wallpaperHost.size(); i++) {
            String newString = wallpaperHost.get(i).replace("\n", "");
            wallpaperHost.set(i, newString);
        }
        for(int i = 0; i < thumbLinks.size(); i++) {
            String newString = thumbLinks.get(i).replace("\n", "");
            thumbLinks.set(i, newString);
        }
        for(int i = 0; i < wallpaperLinks.size(); i++) {
            String newString = wallpaperLinks.get(i).replace("\n", "");
            wallpaperLinks.set(i, newString);
        }
        for(int i = 0; i < wallDimensions.size(); i++) {
            String newString = wallDimensions.get(i).replace("\n", "");
            wallDimensions.set(i, newString);
        }
    }

    /**
     * GET request to url. Volley delivers both callbacks on the main thread. Success caches the
     * body in TempLinks.randomWallJson and repeats the clear, parse, cleanse and display steps
     * used for a cached body in onCreateView.
     */
    private void getLinks() {
        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(response == null) {
                            failedText.setVisibility(View.VISIBLE);
                            retryButton.setVisibility(View.VISIBLE);
                            downloadProgress.setVisibility(View.INVISIBLE);
                        }
                        // Saved before parsing, so any later view of this fragment can skip the
                        // network for this body.
                        TempLinks.randomWallJson = response;
                        clearArrayLists();
                        jsonToArrayList(response);
                        cleanseArrayLists();
                        downloadProgress.setVisibility(View.INVISIBLE);
                        if(thumbLinks.size() > 0 && wallDimensions.size() > 0
                                && wallpaperLinks.size() > 0 && width > 0 && getActivity() != null) {
                            randomAdapter = new RandomWallpapersAdapter(
                                    getActivity(),
                                    width,
                                    wallpaperCategory,
                                    wallpaperHost,
                                    thumbLinks,
                                    wallDimensions,
                                    wallpaperIDs
                            );
                            randomGrid.setAdapter(randomAdapter);
                            randomAdapter.notifyDataSetInvalidated();
                        } else {
                            failedText.setVisibility(View.VISIBLE);
                            retryButton.setVisibility(View.VISIBLE);
                            downloadProgress.setVisibility(View.INVISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a transport or HTTP error the lists keep what they held, and the
                        // failure text and retry button appear.
                        failedText.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                        downloadProgress.setVisibility(View.INVISIBLE);
                    }
                }
        );
        // Volley's response cache is disabled, so each call makes a real request; TempLinks is the
        // only reuse.
        request.setShouldCache(false);
        rq.add(request);
    }

    /*
    Getting File Name from the URL
     */
    public String getFileName(String str) {
        // Returns the piece after the last "/", so "walls/cute/pic01.jpg" yields "pic01.jpg";
        // since split drops trailing empty strings, "walls/cute/" yields "cute".
        String[] splitStr = str.split("/");
        return splitStr[splitStr.length - 1];
    }

    // Google Ad Mod functions
    // Banner Ad

    private void loadBanner() {
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        // The AdView must have its size (and unit id) before loadAd runs, so the size is computed
        // first.
        AdSize adSize = getAdSize();

        // Set the adaptive ad size to the ad view.
        adView.setAdSize(adSize);

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Pixel width divided by density gives the width in dp that the adaptive size call
        // expects; for example, 720 px at density 2.0 gives 360.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                getActivity(), adWidth);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            getActivity();
        }
    }

    /**
     * The view's request queue and banner go with it; the next onCreateView makes new ones.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rq.stop();
        adView.destroy();
    }
}
