/*
 * Shows a grid of wallpaper thumbnails from a JSON list at HttpLinks.popularWallpapersLink, with
 * an adaptive banner ad in the same view. onCreateView builds six parallel lists and then fills
 * them in one of two ways. If TempLinks.popularWallJson already holds a response it parses that,
 * and otherwise getLinks fetches one with Volley and stores the raw text in that static field so
 * later views skip the network. Both paths run clearArrayLists, jsonToArrayList and
 * cleanseArrayLists in that order, then either install a new PopularGridAdapter or show the
 * failure text and retry button. Tapping a cell sends that position's values from every list to
 * ImageViewerPort.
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

public class PopularWallpapers extends Fragment {

    GridView popularGrid;
    ProgressBar downloadProgress;
    TextView failedText;
    Button retryButton;
    /**
     * Screen width in pixels, read once per view in onCreateView; it is passed to the adapter, and
     * it must be above zero before the grid is filled.
     */
    private int width;
    RequestQueue rq;
    PopularGridAdapter popularGridAdapter;

    /**
     * Parallel lists: index i in each one belongs to the same JSON entry, because jsonToArrayList
     * appends to all six per entry and the click handler reads one position from each;
     * wallpaperLinks is not given to the adapter and is read only on click.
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
     * Endpoint that getLinks requests; the response must be a JSON array of objects in the shape
     * jsonToArrayList reads.
     */
    private String url = HttpLinks.popularWallpapersLink;

    String category = "";

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Display width in pixels is read here, before the adapter is built, because the adapter
        // constructor takes it.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;

        // Fresh lists per created view, so a view made again after onDestroyView starts with no
        // entries.
        wallpaperLinks = new ArrayList<>();
        thumbLinks = new ArrayList<>();
        wallDimensions = new ArrayList<>();
        wallpaperIDs = new ArrayList<>();
        wallpaperCategory = new ArrayList<>();
        wallpaperHost = new ArrayList<>();

        // One request queue per view; onDestroyView stops it, so getLinks can only run between
        // these two points.
        rq = Volley.newRequestQueue(getActivity());
        View view = inflater.inflate(R.layout.fragment_layout, container, false);

        // The grid gets an adapter over the still-empty lists at once; a loaded result later
        // replaces it with a new adapter.
        popularGridAdapter = new PopularGridAdapter(
                getActivity(),
                width,
                wallpaperCategory,
                wallpaperHost,
                thumbLinks,
                wallDimensions,
                wallpaperIDs
        );

        popularGrid = view.findViewById(R.id.gridview);
        popularGrid.setAdapter(popularGridAdapter);

        downloadProgress = view.findViewById(R.id.download_progress);
        downloadProgress.setVisibility(View.VISIBLE);

        retryButton = view.findViewById(R.id.retry_button);
        retryButton.setVisibility(View.INVISIBLE);
        // Retry swaps the failure text and button for the spinner and fetches again; getLinks
        // calls clearArrayLists, so repeated retries do not pile up entries.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failedText.setVisibility(View.INVISIBLE);
                retryButton.setVisibility(View.INVISIBLE);
                downloadProgress.setVisibility(View.VISIBLE);
                getLinks();
            }
        });

        // Found after the retry listener is set, which works because that listener only runs on a
        // click, after onCreateView has returned.
        failedText = view.findViewById(R.id.failed_text);
        failedText.setVisibility(View.INVISIBLE);

        // code displaying ads

        mainAdContainer = view.findViewById(R.id.main_ad_container);

        adContainer = view.findViewById(R.id.ad_container);
        // The banner view is built in code and added to its container before loadBanner sizes it
        // and requests an ad.
        adView = new AdView(getActivity());
        adView.setAdUnitId(getString(R.string.banner_ad_id));
        adContainer.addView(adView);
        loadBanner();

        // Only onAdLoaded acts: it shows the outer ad container, so a failed ad leaves that
        // container as the layout set it.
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

        popularGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The file name is the last "/" segment of the full link at this position; the
                // other extras come from the same index of each parallel list.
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

        // An empty cache string means no response has been stored yet, so the network is used; any
        // other value is parsed as if it had just arrived.
        if (TempLinks.popularWallJson.equals("")) {
            getLinks();
        } else {
            clearArrayLists();
            jsonToArrayList(TempLinks.popularWallJson);
            cleanseArrayLists();
            downloadProgress.setVisibility(View.INVISIBLE);
            // The grid is filled only if thumbnails, dimensions and full links are all non-empty,
            // the width is known and the fragment is still attached; otherwise the failure text
            // and retry button show.
            if(thumbLinks.size() > 0 && wallDimensions.size() > 0
                    && wallpaperLinks.size() > 0 && width > 0 && getActivity() != null) {
                popularGridAdapter = new PopularGridAdapter(
                        getActivity(),
                        width,
                        wallpaperCategory,
                        wallpaperHost,
                        thumbLinks,
                        wallDimensions,
                        wallpaperIDs
                );
                popularGrid.setAdapter(popularGridAdapter);
                // Tells the grid its old data is gone, so it rebuilds all cells from the new
                // adapter.
                popularGridAdapter.notifyDataSetInvalidated();
            } else {
                failedText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                downloadProgress.setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }

    /**
     * Empties all six lists together so that a second parse replaces the entries instead of
     * appending to them; for example, a retry after 20 loaded entries would otherwise leave 40.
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
     * Reads a top-level JSON array in which each object needs string values under "id", "cat",
     * "host", "link", "thumb" and "dim". A missing key or bad JSON throws, and the catch shows the
     * failure text and retry button. Entries appended before the throw stay in the lists.
     */
    public void jsonToArrayList(String json) {
        try {
            JSONArray imageLinks = new JSONArray(json);
            for(int i = 0; i < imageLinks.length(); i++) {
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
     * Strips every "\n" from each value in all six lists, so "1080x1920\n" becomes "1080x1920";
     * carriage returns and spaces are left alone.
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
     * Sends a GET to url. On success it stores the raw body in TempLinks.popularWallJson and then
     * runs the same clear, parse, cleanse and show steps as the cached path in onCreateView.
     * Volley runs both listeners on the main thread, so they may change views directly.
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
                        // Stored before parsing, so later views of this fragment parse this body
                        // without requesting it again.
                        TempLinks.popularWallJson = response;
                        clearArrayLists();
                        jsonToArrayList(response);
                        cleanseArrayLists();
                        downloadProgress.setVisibility(View.INVISIBLE);
                        if(thumbLinks.size() > 0 && wallDimensions.size() > 0
                                && wallpaperLinks.size() > 0 && width > 0 && getActivity() != null) {
                            popularGridAdapter = new PopularGridAdapter(
                                    getActivity(),
                                    width,
                                    wallpaperCategory,
                                    wallpaperHost,
                                    thumbLinks,
                                    wallDimensions,
                                    wallpaperIDs
                            );
                            popularGrid.setAdapter(popularGridAdapter);
                            popularGridAdapter.notifyDataSetInvalidated();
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
                        // A network or HTTP error leaves the lists unchanged and shows the failure
                        // text and retry button.
                        failedText.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                        downloadProgress.setVisibility(View.INVISIBLE);
                    }
                }
        );
        // Volley's own HTTP cache is bypassed, so every call goes to the network; TempLinks is the
        // only place a response is reused.
        request.setShouldCache(false);
        rq.add(request);
    }

    /*
    Getting File Name from the URL
     */
    public String getFileName(String str) {
        // Splits on "/" and takes the last piece, so "walls/cute/pic01.jpg" gives "pic01.jpg";
        // String.split drops trailing empty strings, so "walls/cute/" gives "cute".
        String[] splitStr = str.split("/");
        return splitStr[splitStr.length - 1];
    }

    // Google Ad Mod functions
    // Banner Ad

    private void loadBanner() {
        // The request marks one device as a test device and carries no other options.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        // The size is set before loadAd because an AdView needs its size and unit id before it can
        // load.
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to density-independent pixels for the adaptive size; for example, 1080
        // px at density 2.75 gives 392.7, which the cast truncates to 392.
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
