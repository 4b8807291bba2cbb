/*
 * Shows the user's liked wallpapers in a grid, with an adaptive banner ad below it. onCreateView
 * builds the request URL from the liked IDs in MyPreferences. It then either reuses the JSON held
 * in TempLinks.myFavoriteWallJson or fetches it with Volley through getLinks. Either way, the JSON
 * goes through clearArrayLists, jsonToArrayList and cleanseArrayLists, in that order, into six
 * parallel lists where index i in each list describes the same wallpaper. The adapter is built
 * over those same list objects, and a grid tap reads one index from each list to start
 * ImageViewerPort; an empty result or a failure shows the failure text and a retry button.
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

public class MyFavouriteWallpapers extends Fragment {

    public MyFavouriteWallpapers() {}

    private Random randomGen = new Random();
    private String adLink, adImgLink;
    /**
     * Parallel lists filled together by jsonToArrayList; positions must line up across all six,
     * because the grid click reads the same index from each one.
     */
    ArrayList<String> wallpaperLinks, wallpaperIDs, thumbLinks;
    ArrayList<String> wallpaperHost, wallpaperCategory, wallDimensions;
    /**
     * Screen width in pixels, handed to the adapter; the grid is only filled when this is above
     * zero.
     */
    int width;
    private int randomBannerAd, minBannerRange = 1, maxBannerRange = 3;
    RequestQueue rq;
    GridView favGrid;
    ProgressBar downloadProgress;
    TextView failedText;
    FrameLayout mainAdContainer;
    MyPreferences myPrefs;
    /**
     * Reassigned in onCreateView and on retry to carry the liked IDs as the fav_ids query, and set
     * back to the bare link after a successful load.
     */
    private String url = HttpLinks.favouriteWallpapersLink;
    AlertDialog.Builder dialog;
    Button retryButton;
    MyFavouriteWallpapersAdapter favAdapter;
    String category = "";
    boolean loadLinksAgain = false;
    FrameLayout adContainer;
    AdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // get screen resolution
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        width = displaymetrics.widthPixels;

        myPrefs = new MyPreferences(getActivity().getBaseContext());
        // Liked IDs are read once here, so likes changed after this point only reach the server
        // when the retry button rebuilds the URL.
        url = HttpLinks.favouriteWallpapersLink + "?fav_ids=" + myPrefs.getLikedIDs();

        //initialize ArrayLists
        wallpaperLinks = new ArrayList<>();
        thumbLinks = new ArrayList<>();
        wallDimensions = new ArrayList<>();
        wallpaperIDs = new ArrayList<>();
        wallpaperCategory = new ArrayList<>();
        wallpaperHost = new ArrayList<>();

        rq = Volley.newRequestQueue(getActivity().getBaseContext());//Creating the RequestQueue

        View rootView = inflater.inflate(R.layout.fragment_layout, container, false);

        // setup GridView adapter
        favAdapter = new MyFavouriteWallpapersAdapter(getActivity().getBaseContext(), width, wallpaperCategory, wallpaperHost, thumbLinks,
                wallDimensions, wallpaperIDs);

        // setup grid view
        favGrid = rootView.findViewById(R.id.gridview);
        // The adapter keeps references to the lists, not copies, so clearing and refilling them
        // changes what it shows; it has zero cells until JSON has been parsed.
        favGrid.setAdapter(favAdapter);

        downloadProgress = rootView.findViewById(R.id.download_progress);
        downloadProgress.setVisibility(View.VISIBLE);

        retryButton = rootView.findViewById(R.id.retry_button);
        retryButton.setVisibility(View.INVISIBLE);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                failedText.setVisibility(View.INVISIBLE);
                retryButton.setVisibility(View.INVISIBLE);
                downloadProgress.setVisibility(View.VISIBLE);
                // Liked IDs are re-read because they may have changed since the last request;
                // getLinks itself sends url exactly as it stands.
                url = HttpLinks.favouriteWallpapersLink + "?fav_ids=" + myPrefs.getLikedIDs();
                getLinks();
            }
        });

        failedText = rootView.findViewById(R.id.failed_text);
        failedText.setVisibility(View.INVISIBLE);

        //ads
        mainAdContainer = rootView.findViewById(R.id.main_ad_container);

        adContainer = rootView.findViewById(R.id.ad_container);
        // A new AdView is made for each view and is destroyed in onDestroyView.
        adView = new AdView(getActivity().getBaseContext());
        adView.setAdUnitId(getString(R.string.banner_ad_id));
        adContainer.addView(adView);

        loadBanner();

        //make the main ad container not visible until an ad has been loaded
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mainAdContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                //do nothing
            }

            @Override
            public void onAdOpened() {
                //do nothing
            }

            @Override
            public void onAdLeftApplication() {
                //do nothing
            }

            @Override
            public void onAdClosed() {
                //do nothing
            }

            @Override
            public void onAdClicked(){
                //do nothing
            }
        });

        // The file name comes from the last path segment of the full wallpaper link, not from the
        // thumb value the cell displays.
        favGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                //extract file name
                String imageName = getFileName(wallpaperLinks.get(position));

                //switch to Image Viewer activity
                Intent intent = new Intent(getActivity().getBaseContext(), ImageViewerPort.class);
                intent.putExtra("id", wallpaperIDs.get(position));
                intent.putExtra("category", wallpaperCategory.get(position));
                intent.putExtra("image_name", imageName);
                intent.putExtra("url", wallpaperLinks.get(position));
                intent.putExtra("dimensions", wallDimensions.get(position));
                intent.putExtra("host", wallpaperHost.get(position));

                startActivity(intent);
            }
        });

        // TempLinks.myFavoriteWallJson holds the last response body; when it is non-empty, the
        // grid is rebuilt from it with no network call.
        if (TempLinks.myFavoriteWallJson.equals("")) {
            getLinks();
        } else {
            clearArrayLists();
            jsonToArrayList(TempLinks.myFavoriteWallJson);
            cleanseArrayLists();
            downloadProgress.setVisibility(View.INVISIBLE);
            // Success needs at least one thumb, one dimension and one link, a positive width and
            // an attached activity, since getActivity() supplies the adapter's context.
            if (thumbLinks.size() > 0 && wallDimensions.size() > 0 && wallpaperLinks.size() > 0 && width>0 && getActivity()!=null) {
                favAdapter = new MyFavouriteWallpapersAdapter(getActivity().getBaseContext(), width, wallpaperCategory, wallpaperHost,
                        thumbLinks, wallDimensions, wallpaperIDs);
                favGrid.setAdapter(favAdapter);
                // notifyDataSetInvalidated makes the grid discard its current cells and rebuild
                // them from the new adapter.
                favAdapter.notifyDataSetInvalidated();
            } else {
                failedText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                downloadProgress.setVisibility(View.INVISIBLE);
            }
        }

        return rootView;
    }

    /**
     * Empties all six lists together, so a new parse starts at index zero in each list and
     * positions stay aligned.
     */
    public void clearArrayLists() {
        wallpaperLinks.clear();
        thumbLinks.clear();
        wallDimensions.clear();
        wallpaperIDs.clear();
        wallpaperCategory.clear();
        wallpaperHost.clear();
    }

    /**
     * Appends one entry to each list for every object in the array, reading the keys id, cat,
     * host, link, thumb and dim; "[]" adds nothing. On a parse error it shows the retry controls,
     * and entries added before the error remain in the lists.
     */
    public void jsonToArrayList(String json) {
        try {
            JSONArray jArray = new JSONArray(json);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject json_data = jArray.getJSONObject(i); //get the data object
                wallpaperIDs.add(json_data.getString("id")); // get id from data object
                wallpaperCategory.add(json_data.getString("cat")); //get category from data object

                wallpaperHost.add(json_data.getString("host"));

                wallpaperLinks.add(json_data.getString("link")); //get wallpaper link
                thumbLinks.add(json_data.getString("thumb")); //get thumb link
                wallDimensions.add(json_data.getString("dim")); //get wallpaper dimensions
            }
        } catch (JSONException e) {
            failedText.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            downloadProgress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Removes every newline from every value in all six lists, e.g. "1234\n" becomes "1234", since
     * these values are later joined into thumbnail URLs and passed as intent extras.
     */
    public void cleanseArrayLists() {
        for (int i = 0; i < wallpaperIDs.size(); i++) {
            String temp = wallpaperIDs.get(i).replace("\n", "");
            wallpaperIDs.set(i, temp);
        }
        for (int i = 0; i < wallpaperCategory.size(); i++) {
            String temp = wallpaperCategory.get(i).replace("\n", "");
            wallpaperCategory.set(i, temp);
        }
        for (int i=0; i<wallpaperHost.size(); i++) {
            String temp = wallpaperHost.get(i).replace("\n", "");
            wallpaperHost.set(i, temp);
        }
        for (int i = 0; i < thumbLinks.size(); i++) {
            String temp = thumbLinks.get(i).replace("\n", "");
            thumbLinks.set(i, temp);
        }
        for (int i = 0; i < wallpaperLinks.size(); i++) {
            String temp = wallpaperLinks.get(i).replace("\n", "");
            wallpaperLinks.set(i, temp);
        }
        for (int i = 0; i < wallDimensions.size(); i++) {
            String temp = wallDimensions.get(i).replace("\n", "");
            wallDimensions.set(i, temp);
        }
    }

    /**
     * Sends one GET for url on the fragment's queue; the body is stored in TempLinks before
     * parsing, so a later onCreateView can skip the request.
     */
    private void getLinks() {

        //String that will get th response from the given url
        StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response==null) {
                            failedText.setVisibility(View.VISIBLE);
                            retryButton.setVisibility(View.VISIBLE);
                            downloadProgress.setVisibility(View.INVISIBLE);
                        }
                        TempLinks.myFavoriteWallJson = response;
                        clearArrayLists();
                        jsonToArrayList(response);
                        cleanseArrayLists();

                        downloadProgress.setVisibility(View.INVISIBLE);
                        // An empty array leaves thumbLinks empty and falls to the else branch,
                        // which tells the user there are no favourites.
                        if (thumbLinks.size() > 0 && wallDimensions.size() > 0 && wallpaperLinks.size() > 0 && width>0 && getActivity()!=null) {
                            favAdapter = new MyFavouriteWallpapersAdapter(getActivity().getBaseContext(), width, wallpaperCategory, wallpaperHost,
                                    thumbLinks, wallDimensions, wallpaperIDs);
                            favGrid.setAdapter(favAdapter);
                            favAdapter.notifyDataSetInvalidated();
                            // url loses its query after success; the retry button rebuilds it
                            // before the next fetch.
                            url = HttpLinks.favouriteWallpapersLink;
                        } else {
                            failedText.setVisibility(View.VISIBLE);
                            failedText.setText("You do not have any favorite photos");
                            retryButton.setVisibility(View.VISIBLE);
                            downloadProgress.setVisibility(View.INVISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors only show the retry controls; the stored JSON
                        // and the lists keep their previous contents.
                        failedText.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                        downloadProgress.setVisibility(View.INVISIBLE);
                    }
                }
        );
        // Keeps Volley from caching this response, so each fetch goes to the network.
        stringRequest.setShouldCache(false);
        rq.add(stringRequest);
    }

    /**
     * Returns the text after the last '/', e.g. "host/walls/sea_01.jpg" gives "sea_01.jpg". A link
     * with no '/' comes back whole, and because split drops trailing empty strings, "a/b/" gives
     * "b".
     */
    public String getFileName(String imageLink) {
        String[] split = imageLink.split("/");
        return split[split.length -1];
    }

    /**
     * Loads banner ad
     */
    private void loadBanner() {
        // Create an ad request. Check logcat output for the hashed device ID to
        // get test ads on a physical device.

        AdRequest adRequest =
                new AdRequest.Builder()
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .build();
        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Determine the size of the banner ad
     * @return size of the banner ad
     */
    private AdSize getAdSize() {

        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to density-independent pixels, truncating, for the adaptive banner; e.g.
        // 1080 px at density 2.75 gives 392.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                getActivity().getBaseContext(), adWidth);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {
            getActivity();
        }
    }

    /**
     * The view's request queue and banner go with it; the next onCreateView makes new ones.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping the queue halts dispatch of any requests still waiting in it.
        rq.stop();
        adView.destroy();
    }
}
