/*
 * Shows the wallpapers of one category in a grid. onCreate reads the base URL and category from
 * the launching Intent, builds the query URL, and sets up banner and interstitial ads. It then
 * starts getLinks, which fetches a JSON array through Volley and fills five lists that stay
 * aligned by index. Those same list objects back WallpapersGridAdapter, and a tap on a cell sends
 * the entry at that index to ImageViewerPort. A failed load shows a failure text and a retry
 * button, and a lost connection also opens a dialog that can call getLinks again.
 */
package com.selratra.girlywallpapers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpapersGrid extends AppCompatActivity {

	int currentPage = 0;

	//Wallpaper var

    ArrayList<String> wallpaperIDs;
	/**
	 * wallpaperLinks holds the full image links, and thumbLinks goes to the adapter as its image
	 * links. All five lists are filled together, so the same index refers to the same wallpaper in
	 * each.
	 */
	ArrayList<String> wallpaperLinks;
	ArrayList<String> thumbLinks;
    ArrayList<String> wallDimensions;
    ArrayList<String> wallpaperHost;

	WallpapersGridAdapter gridAdapter;
	GridView gridView;
	RequestQueue rq;

	int height;
	int width;
	int offset = 0;

	private String url = "";

	String category="";

	ProgressBar downloadProgress;

	TextView failedText;
	Button retryButton;

	//AdMob
	private InterstitialAd interstitial;

    AdView adView;
    FrameLayout adContainer;

	MyServices myServices;

	AlertDialog.Builder dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_wallpapers);

		myServices = new MyServices();

		// A result of 0 counts as offline. The isFinishing check keeps the dialog from being shown
		// for an activity that is already closing.
		if(myServices.isInternetConnected(getBaseContext()) == 0){
			if (! isFinishing()){
				showNoConnectivityDialog();
			}
		}

		//Setup toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		//AdMob
		adContainer = findViewById(R.id.ad_container);
        // The banner is created in code and gets its size in loadBanner before any ad request is
        // made.
        adView = new AdView( getBaseContext());
        adView.setAdUnitId(getString(R.string.banner_ad_id));
        adContainer.addView(adView);
        loadBanner();

		interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId(getString(R.string.interstitial_ad_id));

		AdRequest adRequest = new AdRequest.Builder()
        .build();
		interstitial.loadAd(adRequest);

		
		//Set up category url
		Intent intent = getIntent();
		url = intent.getStringExtra("url");

        // Example: a URL containing "new walls" becomes "new%20walls". The category is then
        // appended through Uri.encode, so "Cute Cats" becomes "?category=Cute%20Cats". The Intent
        // must carry a url extra, since replaceAll runs on it directly.
        url = url.replaceAll(" ", "%20");

		category = intent.getStringExtra("category");

		getSupportActionBar().setTitle(category+" Wallpapers");

		offset = currentPage*100;

        url = url+"?category="+Uri.encode(category);
		
		//Initialize_variables
        wallpaperLinks = new ArrayList<String>();
        thumbLinks = new ArrayList<String>();
        wallDimensions = new ArrayList<String>();
        wallpaperIDs = new ArrayList<String>();
        wallpaperHost = new ArrayList<String>();
		
		rq = Volley.newRequestQueue(getBaseContext());
        // Clearing the cache here and turning caching off on each request makes every load,
        // retries included, go to the network.
        rq.getCache().clear();
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		height = displayMetrics.heightPixels;
		width = displayMetrics.widthPixels;

		downloadProgress = findViewById(R.id.download_progress);
		downloadProgress.setVisibility(View.VISIBLE);

		retryButton = findViewById(R.id.retry_button);
		retryButton.setVisibility(View.INVISIBLE);

		// failedText is looked up below this point, but the listener only runs on a tap, after
		// onCreate has set it.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				failedText.setVisibility(View.INVISIBLE);
				retryButton.setVisibility(View.INVISIBLE);
				downloadProgress.setVisibility(View.VISIBLE);
				getLinks();
			}
		});

		failedText = findViewById(R.id.failed_text);
		failedText.setVisibility(View.INVISIBLE);

		//Create adapter
        gridAdapter = new WallpapersGridAdapter(getBaseContext(),
				width,
                category,
                wallpaperHost,
				thumbLinks,
				wallDimensions,
				wallpaperIDs);

        gridView = findViewById(R.id.gridview);

        // The adapter starts on the empty lists and shares them with getLinks, which fills them
        // and binds a fresh adapter. thumbLinks is passed in the adapter's imagesLinks slot.
        gridView.setAdapter(gridAdapter);

        getLinks();


		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

				// Taps are ignored until a load has filled the lists and the full and thumbnail
				// lists have equal length, so that position is valid in every list used below.
				if(wallpaperLinks.size() > 0 &&
						wallpaperLinks.size() == thumbLinks.size()){

					String textName = getFileName(wallpaperLinks.get(position));

					Intent imgIntent = new Intent(getBaseContext(), ImageViewerPort.class);

					imgIntent.putExtra("id", wallpaperIDs.get(position));
					imgIntent.putExtra("category", category);
					imgIntent.putExtra("url", wallpaperLinks.get(position));
					imgIntent.putExtra("image_name", textName);
					imgIntent.putExtra("dimensions", wallDimensions.get(position));
					imgIntent.putExtra("host", wallpaperHost.get(position));
					imgIntent.putExtra("position", position);

					startActivity(imgIntent);
				}

			}
		});

	}


	/**
	 * Each response replaces the whole contents of the lists rather than adding to them.
	 */
	private void getLinks(){
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String imgLinksRes) {
                        try {
                            if (imgLinksRes == null){
                                failedText.setVisibility(View.VISIBLE);
                                retryButton.setVisibility(View.VISIBLE);

                                downloadProgress.setVisibility(View.INVISIBLE);
                            }

                            //Clear array lists
                            wallpaperLinks.clear();
                            // The current adapter holds these same list objects, so its getCount
                            // reports 0 from here until parsing adds entries.
                            thumbLinks.clear();
                            wallDimensions.clear();
                            wallpaperIDs.clear();
                            wallpaperHost.clear();

                            JSONArray array = new JSONArray(imgLinksRes);

                            for (int i=0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);

                                // Each object needs string fields id, host, link, thumb and dim.
                                // If any is missing, getString throws JSONException and the catch
                                // below shows the failure controls, leaving in the lists whatever
                                // entries were added so far.
                                wallpaperIDs.add(obj.getString("id"));
                                wallpaperHost.add(obj.getString("host"));
                                wallpaperLinks.add(obj.getString("link"));
                                thumbLinks.add(obj.getString("thumb"));
                                wallDimensions.add(obj.getString("dim"));
                            }

                            // Clean unwanted chars
                            for (int i = 0; i < wallpaperIDs.size(); i++){
                                // Removes every newline from each field, so values later put into
                                // URLs and Intent extras carry no line breaks.
                                String cleanWallpaperIds = wallpaperIDs.get(i);
                                cleanWallpaperIds = cleanWallpaperIds.replace("\n","");
                                wallpaperIDs.set(i, cleanWallpaperIds);
                            }

                            for (int i = 0; i < wallpaperHost.size(); i++){
                                String cleanWallpaperHost = wallpaperHost.get(i);
                                cleanWallpaperHost = cleanWallpaperHost.replace("\n","");
                                wallpaperHost.set(i, cleanWallpaperHost);
                            }

                            for (int i = 0; i < thumbLinks.size(); i++){
                                String cleanThumbLinks = thumbLinks.get(i);
                                cleanThumbLinks = cleanThumbLinks.replace("\n","");
                                thumbLinks.set(i, cleanThumbLinks);
                            }

                            for (int i = 0; i < wallpaperLinks.size(); i++){
                                String cleanWallpaperLinks = wallpaperLinks.get(i);
                                cleanWallpaperLinks = cleanWallpaperLinks.replace("\n","");
                                wallpaperLinks.set(i, cleanWallpaperLinks);
                            }

                            for (int i = 0; i < wallDimensions.size(); i++){
                                String cleanWallDimensions = wallDimensions.get(i);
                                cleanWallDimensions = cleanWallDimensions.replace("\n","");
                                wallDimensions.set(i, cleanWallDimensions);
                            }

                            //Update ctrls
                            downloadProgress.setVisibility(View.INVISIBLE);

                            // An empty array such as [] leaves the lists empty and lands in the
                            // failure branch, which offers a retry. width comes from the display
                            // metrics read in onCreate.
                            if (thumbLinks.size() > 0 &&
                                    thumbLinks != null &&
                                    wallDimensions.size() > 0 &&
                                    wallDimensions != null &&
                                    wallpaperLinks.size() > 0 &&
                                    wallpaperLinks != null &&
									width > 0){

                                // A new adapter on the same lists is bound so that the grid
                                // rebuilds from the refreshed data.
                                gridAdapter = new WallpapersGridAdapter(getBaseContext(),
										width,
                                        category,
                                        wallpaperHost,
                                        thumbLinks,
                                        wallDimensions,
                                        wallpaperIDs);

                                gridView.setAdapter(gridAdapter);
                                gridAdapter.notifyDataSetInvalidated();
                            }else {
                                failedText.setVisibility(View.VISIBLE);
                                retryButton.setVisibility(View.VISIBLE);

                                downloadProgress.setVisibility(View.INVISIBLE);
                            }
                        } catch (JSONException e) {
                            failedText.setVisibility(View.VISIBLE);
                            retryButton.setVisibility(View.VISIBLE);

                            downloadProgress.setVisibility(View.INVISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley's NoConnectionError class name appears in the error's toString,
                        // and that is how a missing connection is told apart from other failures.
                        // Every error, of any kind, shows the failure controls.
                        if (error.toString().contains("NoConnectionError")){
                            if (! isFinishing()){
                                showNoConnectivityDialog();
                            }
                        }

                        failedText.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);

                        downloadProgress.setVisibility(View.INVISIBLE);
                    }
                }
        );

        // With caching off, a retry after an error always repeats the network request.
        request.setShouldCache(false);

        rq.add(request);
    }

	public void showNoConnectivityDialog(){
		dialog = new AlertDialog.Builder(this);

		dialog.setTitle("No Internet");
		dialog.setMessage("Bad Connection. Please check your Internet connection.");
		dialog.setNegativeButton("Retry",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Calls getLinks again with the same URL.
				getLinks();
			}
		});

		dialog.setPositiveButton("Settings",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Opens the system screen for choosing a Wi-Fi network.
				startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
			}
		});

		dialog.create().show();
	}

	/**
	 * Returns the text after the last slash: "a/b/c.jpg" gives "c.jpg". split drops trailing empty
	 * parts, so "a/b/" gives "b", and a link without any slash comes back whole.
	 */
	public String getFileName(String wallLink){
		String[] splitted = wallLink.split("/");

		return splitted[splitted.length-1];
	}



	private void loadBanner() {
        AdRequest adRequest =
        new AdRequest.Builder() .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        // The ad size must be set on the AdView before loadAd is called.
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Adaptive banners take their width in dp, which is pixels divided by density, so 1080 px
        // at density 3.0 gives 360.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getBaseContext(), adWidth);
    }

	@Override
    public void onResume() {
		super.onResume();
	}

	// The request queue and banner go with the screen.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		rq.stop();
		adView.destroy();
	}

	@Override
    public void onBackPressed() {
		// Both branches finish the activity. When an interstitial is ready, it is shown first,
		// then AdsManager's status is reset and a new random number is drawn.
		if (interstitial.isLoaded()){
			interstitial.show();
			AdsManager.resetAdStatus();
			AdsManager.generateRandomNumber();
			finish();
		}else {
			finish();
		}
	}

}
