/*
 * Shows a grid of new wallpapers, taking a JSON array of wallpaper records either from the JSON
 * text cached in TempLinks.newWallJson or from a Volley GET of HttpLinks.newWallpapersLink. Each
 * record is split across six parallel lists, stripped of newlines and handed to a NewGridAdapter.
 * Tapping a cell opens ImageViewerPort with that record's fields. onCreateView must build the
 * lists, views and queue before getLinks runs, because the response callback writes to all of
 * them. A banner ad is loaded into its own container, and that container is revealed only once an
 * ad arrives.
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

public class NewWallpapersGrid extends Fragment {

    NewGridAdapter newGridAdapter;
    GridView newGrid;
    ProgressBar downloadProgress;
    RequestQueue rq;
    /**
     * The six lists are parallel: index i of each holds one field of the same JSON object. The
     * adapter is given five of the same list objects (all but wallpaperLinks), so loads clear and
     * refill them in place instead of replacing them.
     */
    ArrayList<String> wallpaperLinks;
    ArrayList<String> wallDimensions;
    ArrayList<String> wallpaperIDs;
    ArrayList<String> wallpaperCategory;
    ArrayList<String> wallpaperHost;
    ArrayList<String> thumbLinks;
    Button retryButton;
    TextView failedText;
    AlertDialog.Builder dialog;

    private String adLink;
    private String adImgLink;
    private int randomBannerAd;
    private Random randomGen = new Random();
    private int minBannerRange=1;
    private int maxBannerRange=3;
    private int width;

    AdView adView;
    FrameLayout mainAdContainer;
    FrameLayout adContainer;

    String category="";

    /**
     * The endpoint is read once, when the fragment is constructed, and each getLinks call and
     * retry reuses it.
     */
    private String url = HttpLinks.newWallpapersLink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The screen width in pixels is passed to every adapter, and a width of zero or less is
        // later treated as a failed load.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        width = metrics.widthPixels;

        wallpaperLinks = new ArrayList<>();
        thumbLinks = new ArrayList<>();
        wallDimensions = new ArrayList<>();
        wallpaperIDs = new ArrayList<>();
        wallpaperCategory = new ArrayList<>();
        wallpaperHost = new ArrayList<>();
        // A new request queue is made for each view, and onDestroyView stops it.
        rq = Volley.newRequestQueue(getActivity());

        View mainLayout = inflater.inflate(R.layout.fragment_layout, container, false);

        // The grid gets an adapter over the still-empty lists, so it has a valid adapter before
        // any data arrives.
        newGridAdapter = new NewGridAdapter(getActivity(), width, wallpaperCategory,wallpaperHost, thumbLinks, wallDimensions, wallpaperIDs);
        newGrid = mainLayout.findViewById(R.id.gridview);
        newGrid.setAdapter(newGridAdapter);

        downloadProgress = mainLayout.findViewById(R.id.download_progress);
        downloadProgress.setVisibility(View.VISIBLE);

        retryButton = mainLayout.findViewById(R.id.retry_button);
        retryButton.setVisibility(View.INVISIBLE);

        // Retry hides the error views, shows the spinner again and repeats the network request.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failedText.setVisibility(View.INVISIBLE);
                retryButton.setVisibility(View.INVISIBLE);
                downloadProgress.setVisibility(View.VISIBLE);
                getLinks();
            }
        });

        failedText = mainLayout.findViewById(R.id.failed_text);
        failedText.setVisibility(View.INVISIBLE);

        mainAdContainer = mainLayout.findViewById(R.id.main_ad_container);
        adContainer = mainLayout.findViewById(R.id.ad_container);
        // The ad view is created in code and added to adContainer. mainAdContainer stays as the
        // layout left it until onAdLoaded makes it visible.
        adView = new AdView(getActivity());
        adView.setAdUnitId(getString(R.string.banner_ad_id));

        adContainer.addView(adView);
        loadBanner();

        adView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mainAdContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }
        });

        newGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The position indexes all six lists, so they must be the same length. The file
                // name is the last path segment of the full link, not of the thumbnail.
                String fileName = getFileName(wallpaperLinks.get(position));

                Intent i = new Intent(getActivity(), ImageViewerPort.class);
                i.putExtra("id", wallpaperIDs.get(position));
                i.putExtra("category", wallpaperCategory.get(position));
                i.putExtra("image_name", fileName);
                i.putExtra("url",wallpaperLinks.get(position));
                i.putExtra("dimensions",wallDimensions.get(position));
                i.putExtra("host",wallpaperHost.get(position));
                startActivity(i);
            }
        });

        // An empty cached string means no earlier response this process, so the network is used.
        // Otherwise the stored JSON is parsed again and no request is made.
        if (TempLinks.newWallJson.equals("")) {
            getLinks();
        } else {
            clearArrayLists();
            jsonToArrayList(TempLinks.newWallJson);
            cleanseArrayLists();

            downloadProgress.setVisibility(View.INVISIBLE);

            // Any empty list, a non-positive width or a detached activity counts as failure and
            // shows the retry UI instead of the grid.
            if (thumbLinks.size() <= 0 || wallDimensions.size() <= 0 ||wallpaperLinks.size() <= 0 || width <= 0 || getActivity() == null) {
                showFailedUI();
            } else {
                // The adapter is rebuilt over the refilled lists so the grid redraws from the new
                // data.
                newGridAdapter = new NewGridAdapter(getActivity(), width, wallpaperCategory, wallpaperHost,thumbLinks, wallDimensions, wallpaperIDs);
                newGrid.setAdapter(newGridAdapter);
                newGridAdapter.notifyDataSetInvalidated();
            }
        }
        return mainLayout;
    }

    /**
     * The lists are cleared before each parse so that a second load replaces the records instead
     * of appending duplicates after them.
     */
    public void clearArrayLists(){
        wallpaperLinks.clear();
        thumbLinks.clear();
        wallDimensions.clear();
        wallpaperIDs.clear();
        wallpaperCategory.clear();
        wallpaperHost.clear();
    }

    /**
     * Each array element must have the string keys id, cat, host, link, thumb and dim. A bad array
     * or a missing key throws JSONException, which shows the failed UI, and records parsed before
     * the failing one stay in the lists.
     */
    public void jsonToArrayList(String result){
        try {
            JSONArray jArray = new JSONArray(result);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject json_data = jArray.getJSONObject(i);

                wallpaperIDs.add(json_data.getString("id"));
                wallpaperCategory.add(json_data.getString("cat"));
                wallpaperHost.add(json_data.getString("host"));
                wallpaperLinks.add(json_data.getString("link"));
                thumbLinks.add(json_data.getString("thumb"));
                wallDimensions.add(json_data.getString("dim"));
            }
        } catch (JSONException e) {
            showFailedUI();
        }
    }

    /**
     * Every newline is removed from every entry, so "abc\n" becomes "abc". Other whitespace, such
     * as spaces or carriage returns, is kept.
     */
    public void cleanseArrayLists() {
        for (int i = 0; i < wallpaperIDs.size(); i++) {
            String x = wallpaperIDs.get(i);
            x = x.replace("\n", "");
            wallpaperIDs.set(i, x);
        }

        for (int i = 0; i < wallpaperCategory.size(); i++) {
            String x = wallpaperCategory.get(i);
            x = x.replace("\n", "");
            wallpaperCategory.set(i, x);
        }
        for (int i = 0; i < wallpaperHost.size(); i++) {
            String x = wallpaperHost.get(i);
            x = x.replace("\n", "");
            wallpaperHost.set(i, x);
        }
        for (int i = 0; i < thumbLinks.size(); i++) {
            String x = thumbLinks.get(i);
            x = x.replace("\n", "");
            thumbLinks.set(i, x);
        }
        for (int i = 0; i < wallpaperLinks.size(); i++) {
            String x = wallpaperLinks.get(i);
            x = x.replace("\n", "");
            wallpaperLinks.set(i, x);
        }
        for (int i = 0; i < wallDimensions.size(); i++) {
            String x = wallDimensions.get(i);
            x = x.replace("\n", "");
            wallDimensions.set(i, x);
        }
    }

    /**
     * The request runs asynchronously. The success path caches the raw text, parses it and either
     * rebuilds the adapter or shows the failed UI, and any Volley error shows the failed UI.
     */
    private void getLinks() {

        StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {

                if (result == null) {
                    showFailedUI();
                }
                // The raw response is kept in TempLinks so that a later onCreateView can rebuild
                // the grid without a request.
                TempLinks.newWallJson = result;
                clearArrayLists();
                jsonToArrayList(result);
                cleanseArrayLists();

                downloadProgress.setVisibility(View.INVISIBLE);

                if (thumbLinks.size() <= 0 || wallDimensions.size() <= 0 ||wallpaperLinks.size() <= 0 || width <= 0 || getActivity() == null) {
                    showFailedUI();
                } else {
                    newGridAdapter = new NewGridAdapter(getActivity(), width, wallpaperCategory, wallpaperHost,thumbLinks, wallDimensions, wallpaperIDs);
                    newGrid.setAdapter(newGridAdapter);
                    newGridAdapter.notifyDataSetInvalidated();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showFailedUI();
            }
        });
        // Volley's HTTP cache is turned off, so each call and each retry fetches fresh JSON, and
        // reuse goes through TempLinks instead.
        req.setShouldCache(false);
        rq.add(req);
    }


    public String getFileName(String link) {
        String[] parts = link.split("/");
        return parts[parts.length - 1];
    }

    private void loadBanner() {
        // Create an ad request. Check your logcat output for the hashed device ID to
        // get test ads on a physical device, e.g.,
        // "Use AdRequest.Builder.addTestDevice("ABCDE0123") to get test ads on this device."
        AdRequest adRequest =
                new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();

        // The size must be set on the AdView before loadAd is called.
        AdSize adSize = getAdSize();
        // Set the adSize (width and height) before you load the ad.
        adView.setAdSize(adSize);

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * The ads library computes the anchored adaptive banner height for this dp width in the
     * current orientation.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Convert the width from pixels to dp by dividing it by the density.
        // For example, 1080 px at density 2.625 gives 411 dp after truncation.
        int adWidth = (int) (widthPixels / density);

        // Determine the ad size based on that width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }

    /**
     * The error text and retry button are shown and the spinner is hidden. It is reached from the
     * JSON parse failure, the emptiness check and Volley errors.
     */
    private void showFailedUI() {
        failedText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        downloadProgress.setVisibility(View.INVISIBLE);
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
