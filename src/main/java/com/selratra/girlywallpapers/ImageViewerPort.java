/*
 * Shows one wallpaper full screen and lets the user save, share, like or set it as the device
 * wallpaper. onCreate reads the host, category, url, id and dimensions extras and builds the
 * remote image URL and a local file name from them. It then either loads the image from the
 * device's Pictures folder or downloads it through Glide, at a size worked out from the screen and
 * image dimensions. Both paths leave the decoded image in the shared wallpaper field, which the
 * save, share and set-wallpaper actions all read, and set alreadyDownloaded, which gates the
 * action menu. Setting the wallpaper goes through a screen-choice dialog into a background
 * WallpaperTask, and ad and rating prompts are shown around these actions.
 */
package com.selratra.girlywallpapers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class ImageViewerPort extends AppCompatActivity implements View.OnClickListener{

    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult:
     * a granted write leads to a save, a granted read to a load from storage.
     */
    private static final int REQUEST_STORAGE_WRITE = 200;
    private static final int REQUEST_STORAGE_READ = 400;
    /**
     * Screen size in pixels, filled in onCreate. height is overwritten with the image height when
     * the image is no taller than the screen, and both values feed the Glide override and
     * suggestDesiredDimensions.
     */
    int height = 0, width = 0;
    int position, connectivityStatusNum;
    /**
     * Parsed from the dimensions extra; scaleFactor is width over height and is only computed when
     * the image is taller than the screen.
     */
    double wallpaperWidth, wallpaperHeight, scaleFactor = 0, newWallpaperWidth;
    ProgressBar circleProgress;
    ImageView image;
    FloatingActionButton moreButton, saveButton, shareButton, likeButton, setWallpaperButton;
    CardView saveCardView, shareCardView, likeCardView, setWallCardView;
    TextView saveTV, shareTV, likeTV, setWallTV;
    /**
     * The one decoded image every action works on; it stays null until a load from storage or a
     * download succeeds.
     */
    Bitmap wallpaper;
    /**
     * imageName is the file name used for the local file, the MediaStore display name and the
     * existence check; filePath is the full legacy-storage path built from it.
     */
    String url, filePath, imageName, imageID, dimensions, host;
    MyPreferences myPrefs;
    MyServices myServices;
    RequestQueue requestQueue;
    /**
     * finalWallpaperWidth is the target width handed to Glide; numberOfTries counts download
     * attempts, starting at one, for the retry limit in onLoadFailed.
     */
    int finalWallpaperWidth = 0, numberOfTries = 1;
    String category = "";
    Animation fabOpen, fabClose, rotateClockwise, rotateAntiClockwise;
    String LIKE_URL = HttpLinks.updateLikesURL;
    String DOWNLOADS_URL = HttpLinks.updateDownloadsURL;
    AdView adView;
    FrameLayout adContainer;
    String screenSelection = "Home"; // Home, Lock or Both
    private String appUrl = "https://play.google.com/store/apps/details?id=com.selratra.girlywallpapers";
    private InterstitialAd interstitial;
    private Toolbar toolbar;
    /**
     * wallpaperButtonPressed remembers a set-wallpaper tap made while a download is still running,
     * so that onResourceReady can open the screen choice. alreadyDownloaded gates the action menu
     * in onClick, and isOpen tracks whether that menu is shown.
     */
    boolean wallpaperButtonPressed = false, alreadyDownloaded = false, alreadyLiked = false, isOpen = false;

    /**
     * POST that sends the image id to the downloads URL and is queued each time
     * DownloadFromInternet runs. Volley calls getParams when it sends the request, not when the
     * object is built. So it picks up the imageID set later in onCreate, not the null the field
     * holds while field initializers run.
     */
    StringRequest downloadsStringRequest = new StringRequest(com.android.volley.Request.Method.POST, DOWNLOADS_URL, new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

        }
    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

        }
    }){
        @Override
        protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("id", imageID);
            return params;
        }
    };

    /**
     * Same form as downloadsStringRequest, sent to the likes URL only when an image is added to
     * favorites.
     */
    StringRequest likesStringRequest = new StringRequest(com.android.volley.Request.Method.POST, LIKE_URL, new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

        }
    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

        }
    }){
        @Override
        protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("id", imageID);
            return params;
        }
    };

    /**
     * Builds state in a fixed order: services and queue, ads, screen size, names and URL from the
     * intent, target size, views and listeners, and finally the first load. The load has to come
     * last because isAlreadyDownloaded and DownloadFromInternet use the views, url, imageName and
     * size fields set above it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_view_layout_new_crop);
        myServices = new MyServices();
        requestQueue = Volley.newRequestQueue(this);
        myPrefs  = new MyPreferences(getBaseContext());
        // A zero here leads to the no-internet dialog instead of a download, both at startup and
        // on a set-wallpaper tap; the value is not read again after onCreate.
        connectivityStatusNum = myServices.isInternetConnected(getBaseContext());

        AdsManager.incrementNumOfActivities();

        adContainer = findViewById(R.id.ad_container);
        // The banner view is created in code and added to ad_container; loadBanner then gives it
        // an adaptive size before loading.
        adView = new AdView(getBaseContext());
        adView.setAdUnitId(getString(R.string.banner_ad_id));
        adContainer.addView(adView);
        loadBanner();

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.interstitial_ad_id));
        // The interstitial is only loaded when an ad is due. The save, like and back handlers each
        // check isLoaded before showing it, so an ad that hasn't loaded is never shown.
        if(AdsManager.isAdDue()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        }

        // Get Screen Bounds
        DisplayMetrics outMetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(outMetrics);
        // Full pixel size of the default display, used below to size the download.
        height = outMetrics.heightPixels;
        width = outMetrics.widthPixels;

        Intent intent = getIntent();
        host = intent.getStringExtra("host");
        category = intent.getStringExtra("category");
        url = intent.getStringExtra("url");

        // Spaces are escaped first, so every host branch and the file name later taken from the
        // URL carry %20 instead of a space; for example, "a b" becomes "a%20b".
        url = url.replaceAll(" ", "%20");

        // Each host value builds the full URL from its own base link and the url extra. For
        // example, DO with category "Cute Cats" and url "12" gives
        // Cute_Cats/Thumbs/Cute_Cats_Wallpaper_12.jpg under the base link. Any other host value
        // leaves url as the escaped extra.
        if(host.equals("DO")) {
            category = category.replace(" ", "_");
            imageName = category + "_Wallpaper_" + url + ".jpg";
            url = HttpLinks.digiOceanBaseLink + category + "/Thumbs/" + category + "_Wallpaper_" + url + ".jpg";
        }else if(host.equals("IG")){
            imageName = url+".jpg";
            url = HttpLinks.imgurBaseLink + url +".jpg";
        }else if(host.equals("FL"))
        {
            // For this host the url extra is a path; the name is its last segment with _o_d.jpg
            // appended, so x/y/123 gives 123_o_d.jpg.
            String[] tempName = url.split("/");
            imageName = tempName[tempName.length-1];
            imageName = imageName+"_o_d.jpg";
            url = HttpLinks.flickrBaseLink + url+"_o_d.jpg";
        }

        // Concatenating with an empty string turns a missing id extra into the text "null" rather
        // than a null reference, so the like lookups and request params always get a string.
        imageID = ""+intent.getStringExtra("id");
        dimensions = intent.getStringExtra("dimensions");
        // Whatever the branches set, imageName is replaced by the last path segment of the final
        // URL, so the name always matches the end of the URL that is downloaded. For example,
        // .../Thumbs/Cute_Cats_Wallpaper_12.jpg gives Cute_Cats_Wallpaper_12.jpg.
        String[] tempName = url.split("/");
        imageName = tempName[tempName.length-1];

        // Legacy-storage location of the saved image, used by the plain-file save and the media
        // scan below API 29.
        filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"/Pictures/10000 Girly Wallpapers/"+imageName;


        image = findViewById(R.id.image);
        image.setDrawingCacheEnabled(true);

        // The dimensions extra is split on x and every character other than digits and dots is
        // stripped from each part before parsing, so "1080 x 1920" gives 1080 and 1920.
        String[] wallDimensions = dimensions.split("x");
        wallDimensions[0] = wallDimensions[0].replaceAll("[^\\d.]", "");
        wallDimensions[1] = wallDimensions[1].replaceAll("[^\\d.]", "");

        wallpaperWidth = Integer.parseInt(wallDimensions[0]);
        wallpaperHeight = Integer.parseInt(wallDimensions[1]);

        // When the image is taller than the screen, its width is scaled to keep the aspect ratio
        // at screen height: 1080x2400 on a 1920-pixel-high screen gives 0.45 × 1920 = 864.
        // Otherwise the image's own size is used and height is overwritten with the image height,
        // so from here on height no longer means screen height.
        if(height < wallpaperHeight) {

            scaleFactor = wallpaperWidth/wallpaperHeight;
            newWallpaperWidth = scaleFactor*height;
            finalWallpaperWidth = (int)newWallpaperWidth;
        }else{

            finalWallpaperWidth = (int)wallpaperWidth;
            height = (int)wallpaperHeight;
        }

        circleProgress = findViewById(R.id.download_progress);
        // These four animations are shared by all menu items and restarted on every toggle in
        // onClick.
        fabOpen = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
        fabClose = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
        rotateClockwise = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_clockwise);
        rotateAntiClockwise = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_anticlockwise);

        saveTV = findViewById(R.id.save_text);
        shareTV = findViewById(R.id.share_text);
        likeTV = findViewById(R.id.like_text);
        setWallTV = findViewById(R.id.set_wall_text);

        saveCardView = findViewById(R.id.save_cardview);
        shareCardView = findViewById(R.id.share_cardview);
        likeCardView = findViewById(R.id.like_cardview);
        setWallCardView = findViewById(R.id.set_wall_cardview);

        moreButton = findViewById(R.id.more_button);
        saveButton = findViewById(R.id.save_button);
        shareButton = findViewById(R.id.share_button);
        likeButton = findViewById(R.id.like_button);
        setWallpaperButton = findViewById(R.id.set_wallpaper_button);

        // The like state comes from the stored ids and is kept in alreadyLiked, which the like
        // button flips on every tap.
        alreadyLiked = myPrefs.isLikedByUser(imageID);

        if(alreadyLiked)
        {
            likeButton.setImageResource(R.drawable.ic_action_liked);
            likeTV.setText("Remove From Favorites");
        }

        // Only the more button uses the activity's own onClick, which toggles the action menu.
        moreButton.setOnClickListener(this);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // From API 29 the image is written through MediaStore, so no permission is
                // requested here; an IOException on this path is dropped without a message.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    try {
                        saveImageToStorage(wallpaper);
                    } catch (IOException e) {
                    }
                }else
                {
                    // Below API 29 the save is tried at once. If write permission was only just
                    // requested (with read, in one request, as a second one would be refused while
                    // the first is pending), the grant result for REQUEST_STORAGE_WRITE saves again
                    // through saveImageToStorage.
                    if(ContextCompat.checkSelfPermission(ImageViewerPort.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){ActivityCompat.requestPermissions(ImageViewerPort.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_WRITE); }
                    else if(ContextCompat.checkSelfPermission(ImageViewerPort.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){ActivityCompat.requestPermissions(ImageViewerPort.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_WRITE); }
                    saveImageToExternalStorage(wallpaper);
                }


                // The save has already run by this point either way. An interstitial shows only
                // when it has loaded and an ad is due; otherwise the save counter grows.
                if(interstitial.isLoaded() && AdsManager.isAdDue())
                {
                    interstitial.show();
                    AdsManager.resetSavedCount();
                    AdsManager.generateRandomNumber();
                }else
                {
                    AdsManager.incrementSavedCount();
                }


            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareImage();
            }
        });

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same ad check as for saving, run before the like toggle, with the like counter
                // in place of the save counter.
                if(interstitial.isLoaded() && AdsManager.isAdDue())
                {
                    interstitial.show();
                    AdsManager.resetLikedCount();
                    AdsManager.generateRandomNumber();
                }else
                {
                    AdsManager.incrementLikedCount();
                }

                // Removing a favorite only changes local storage. Adding one also bumps the local
                // like count that onBackPressed compares for the rating prompt, calls
                // myServices.updateOnlineLike and queues likesStringRequest.
                if(alreadyLiked)
                {
                    myPrefs.removeFromLikedIDs(imageID);
                    likeButton.setImageResource(R.drawable.ic_action_like);
                    likeTV.setText("Add To Favorites");
                    alreadyLiked = false;

                }else
                {
                    myPrefs.incrementLikes();
                    myPrefs.saveLikedIDs(imageID);
                    myServices.updateOnlineLike(imageID, getBaseContext());
                    requestQueue.add(likesStringRequest);

                    likeButton.setImageResource(R.drawable.ic_action_liked);
                    likeTV.setText("Remove From Favorites");
                    alreadyLiked = true;
                }

            }
        });

        setWallpaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set before the checks so that, if a download has to start, onResourceReady opens
                // the screen choice once the image arrives.
                wallpaperButtonPressed = true;

                if (isAlreadyDownloaded()) {
                    LoadBitmapFromStorage();
                    // No bitmap yet (read permission pending, or a file that did not decode):
                    // no choice is offered, as WallpaperTask needs the bitmap.
                    if (wallpaper != null && !isFinishing()) {
                        showScreenSelectionDialog();
                    }
                } else {
                    if (connectivityStatusNum == 0 && !isFinishing()) {
                        showNoConnectivityDialog();
                    } else {

                        DownloadFromInternet();
                    }
                }

            }
        });

        // First load: a stored copy is used when one is found, otherwise a download starts unless
        // onCreate saw no connection. From API 29 isAlreadyDownloaded itself decodes the stored
        // copy.
        if(isAlreadyDownloaded())
        {
            LoadBitmapFromStorage();
        }else {
            if (connectivityStatusNum == 0 && !isFinishing()) {
                showNoConnectivityDialog();
            } else {
                DownloadFromInternet();
            }
        }
    }

    /**
     * Toggles the action menu for the more button. Nothing happens until alreadyDownloaded is set,
     * so the actions can't be reached before an image exists. Opening and closing start the
     * matching animations on buttons, labels and cards, and set clickable to match so hidden
     * buttons take no taps.
     */
    @Override
    public void onClick(View v) {

        if(alreadyDownloaded){
            if (isOpen) {
                shareButton.startAnimation(fabClose);
                saveButton.startAnimation(fabClose);
                likeButton.startAnimation(fabClose);
                setWallpaperButton.startAnimation(fabClose);
                moreButton.startAnimation(rotateAntiClockwise);

                saveTV.startAnimation(fabClose);
                shareTV.startAnimation(fabClose);
                likeTV.startAnimation(fabClose);
                setWallTV.startAnimation(fabClose);

                saveCardView.startAnimation(fabClose);
                shareCardView.startAnimation(fabClose);
                likeCardView.startAnimation(fabClose);
                setWallCardView.startAnimation(fabClose);

                shareButton.setClickable(false);
                saveButton.setClickable(false);
                likeButton.setClickable(false);
                setWallpaperButton.setClickable(false);

                isOpen = false;
            } else {

                shareButton.startAnimation(fabOpen);
                saveButton.startAnimation(fabOpen);
                likeButton.startAnimation(fabOpen);
                setWallpaperButton.startAnimation(fabOpen);
                moreButton.startAnimation(rotateClockwise);

                saveTV.startAnimation(fabOpen);
                shareTV.startAnimation(fabOpen);
                likeTV.startAnimation(fabOpen);
                setWallTV.startAnimation(fabOpen);

                saveCardView.startAnimation(fabOpen);
                shareCardView.startAnimation(fabOpen);
                likeCardView.startAnimation(fabOpen);
                setWallCardView.startAnimation(fabOpen);

                shareButton.setClickable(true);
                saveButton.setClickable(true);
                likeButton.setClickable(true);
                setWallpaperButton.setClickable(true);

                isOpen = true;
                if(alreadyLiked){
                    likeTV.setText("Remove From Favorites");
                }
            }
        }
    }

    /**
     * Runs on the WallpaperTask background thread and applies wallpaper to the screens named by
     * screenSelection. Above API 23 the image is re-encoded as a full-quality JPEG and passed to
     * setStream with FLAG_SYSTEM or FLAG_LOCK. At API 23 and below, Home falls back to setBitmap
     * and Lock sets nothing.
     */
    public void setWallpaper() {

        //** Code for Home Screen **//

        if(screenSelection.equals("Home")){

            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            wallpaper.compress(Bitmap.CompressFormat.JPEG, 100, bs);
            byte[] b = bs.toByteArray();
            InputStream inputStream = new ByteArrayInputStream(b);

            try {
                // setStream with a screen flag needs API 24, hence the check. The null crop
                // rectangle means the whole image is used, and true allows the system to back the
                // image up.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
                    WallpaperManager.getInstance(this).setStream(inputStream, null, true, WallpaperManager.FLAG_SYSTEM);
                }else {
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                    try {
                        if(wallpaper != null && !wallpaper.isRecycled()) {
                            wallpaperManager.setBitmap(wallpaper);
                            // Asks for a wallpaper twice the stored width; height here may be the
                            // image height set in onCreate rather than the screen height.
                            wallpaperManager.suggestDesiredDimensions(2 * width, height);
                        }
                    } catch ( IOException e ) {
                        e.printStackTrace();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }else if(screenSelection.equals("Lock")){ //** Code for Lock Screen **//

            // There is no flag-based call below API 24, so this branch has no effect on those
            // versions.
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            wallpaper.compress(Bitmap.CompressFormat.JPEG, 100, bs);
            byte[] b = bs.toByteArray();
            InputStream inputStream = new ByteArrayInputStream(b);

            try {
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
                    WallpaperManager.getInstance(this).setStream(inputStream, null, true, WallpaperManager.FLAG_LOCK);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else if(screenSelection.equals("Both")){ //** Code for Home and Lock Screen **//

            // Both screens: setBitmap first, then the same image is set again for the lock screen
            // through setStream when the API level allows it.
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            try {
                if(wallpaper != null && !wallpaper.isRecycled()) {
                    wallpaperManager.setBitmap(wallpaper);
                    wallpaperManager.suggestDesiredDimensions(2 * width, height);
                }
            } catch ( IOException e ) {
                e.printStackTrace();
            }

            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            wallpaper.compress(Bitmap.CompressFormat.JPEG, 100, bs);
            byte[] b = bs.toByteArray();
            InputStream inputStream = new ByteArrayInputStream(b);

            try {
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
                    WallpaperManager.getInstance(this).setStream(inputStream, null, true, WallpaperManager.FLAG_LOCK);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public void showNoConnectivityDialog()
    {
        // Single-button alert that only informs the user; it starts no retry.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("No Internet");
        alert.setMessage("Unable to download wallpaper. Please check your Internet Connection.");

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.create().show();
    }

    /**
     * Reports whether this image already exists in the app's Pictures folder. From API 29 it
     * queries MediaStore for images whose relative path contains the folder and compares each
     * display name with imageName. A match is decoded at once into wallpaper and shown, so callers
     * also get the bitmap. Below API 29 it only checks that the file exists and leaves the load to
     * LoadBitmapFromStorage.
     */
    public boolean isAlreadyDownloaded()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            String selection = MediaStore.Images.Media.RELATIVE_PATH + " like ? ";
            // The pattern has % on both sides, so it matches the folder anywhere inside
            // RELATIVE_PATH, for example Pictures/10000 Girly Wallpapers/.
            String[] selectionArgs = new String[]{ "%" + "Pictures/10000 Girly Wallpapers" + "%" };
            String[] projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED };
            String sortOrder = MediaStore.Images.Media.DISPLAY_NAME + " ASC";

            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);

            // Retrieve the image URIs from the cursor
            int columnIndexID = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int columnName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);

            // Every row is scanned rather than stopping at the first match; rows with the same
            // name are each decoded, and the last one stays in wallpaper.
            while (cursor.moveToNext()) {

                String name = cursor.getString(columnName);


                if(name.equals(imageName))
                {
                    // Get the URI of the selected file
                    long id = cursor.getLong(columnIndexID);

                    Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                    try {

                        InputStream in = getBaseContext().getContentResolver().openInputStream(contentUri);
                        wallpaper = BitmapFactory.decodeStream(in);
                        in.close();

                        // A matching row whose content doesn't decode starts a download instead;
                        // alreadyDownloaded is still set below, so the method reports true in that
                        // case too.
                        if(wallpaper != null) {
                            image.setImageBitmap(wallpaper);
                        }else
                        {
                            DownloadFromInternet();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Set only on a name match. Nothing in this class sets it back to false, so
                    // once true it stays true for later calls.
                    alreadyDownloaded = true;
                }

            }
            cursor.close();


            if(alreadyDownloaded)
            {
                return true;
            }else{

                return false;
            }

        }else
        {
            // Takes the name from the URL tail again, giving the same value as imageName.
            String[] tempName = url.split("/");
            String fileName = tempName[tempName.length-1];

            File sdCard = Environment.getExternalStorageDirectory();
            File file = new File(sdCard, "/Pictures/10000 Girly Wallpapers/"+fileName);

            if(file.exists())
            {
                return true;
            }else
            {
                return false;
            }

        }
    }

    /**
     * Writes wallpaper as a full-quality JPEG into Pictures/10000 Girly Wallpapers. From API 29 it
     * inserts a MediaStore row with the name, type and relative path and writes to that row's
     * stream; below that it creates the folders and writes a plain file at filePath. Opening the
     * stream can throw an IOException, which both callers catch.
     */
    private void saveImageToStorage(Bitmap wallpaper) throws IOException {

        OutputStream outputStream;
        String relPath = Environment.DIRECTORY_PICTURES + File.separator + "10000 Girly Wallpapers";

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relPath);

            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            outputStream = getContentResolver().openOutputStream(uri);
            Toast.makeText(getBaseContext(), "Saved in the Gallery", Toast.LENGTH_SHORT).show();
        }else
        {
            File wallpaperImg = new File(filePath);
            wallpaperImg.getParentFile().mkdirs();
            outputStream = new FileOutputStream(wallpaperImg);
            galleryAddPic();
            Toast.makeText(getBaseContext(), "Saved in the Gallery", Toast.LENGTH_SHORT).show();
        }

        try {

            // A null or recycled bitmap writes nothing; the finally closes the stream in every
            // case, including when compress throws.
            if((wallpaper != null) && !wallpaper.isRecycled()){
                wallpaper.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            }

        } finally {
            outputStream.close();
        }
    }

    /**
     * Below API 29, every save tap goes here. Any file with the same name in the public Pictures
     * folder is replaced with a full-quality JPEG of the given bitmap, then MediaScannerConnection
     * is asked to index filePath. Every exception is printed and dropped, so the caller can't tell
     * whether the write happened.
     */
    private void saveImageToExternalStorage(Bitmap image) {

        File filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String path = filepath.toString();
        File subdir = new File(path + "/10000 Girly Wallpapers/");
        subdir.mkdirs();
        File file = new File(subdir, imageName); // the File to save to

        if(file.exists())
        {
            file.delete();
        }

        try {
            if((image != null) && !image.isRecycled())
            {
                FileOutputStream fos = new FileOutputStream(file);
                image.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                fos.flush();
                fos.close();

                MediaScannerConnection.scanFile(getBaseContext(), new String[] { filePath }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {

                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles both request codes. For writes, a grant saves the current image through
     * saveImageToStorage; this request is only made below API 29, so the plain-file path runs. For
     * reads, a grant calls LoadBitmapFromStorage again. Only the first result is checked, which
     * for the combined request is the write permission, as it comes first in the array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == REQUEST_STORAGE_WRITE) {
            // An empty grantResults, as when the request is interrupted, matches neither branch,
            // and nothing happens.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(wallpaper !=null && !wallpaper.isRecycled())
                {
                    try {
                        saveImageToStorage(wallpaper);
                    } catch (IOException e) {
                    }
                }
            }else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                // On a denial the user may still be asked about, a dialog explains why and its OK
                // asks again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(ImageViewerPort.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ImageViewerPort.this);
                    builder.setMessage("This permission is important to View and Set Wallpaper.").setTitle("Important permission required");

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(ImageViewerPort.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_WRITE);
                        }
                    });

                    builder.create().show();
                }
            }

        }else if(requestCode == REQUEST_STORAGE_READ)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                LoadBitmapFromStorage();
            }else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
            {

                // Same rationale flow as for writes; its OK asks for read again, and a grant comes
                // back to LoadBitmapFromStorage.
                if (ActivityCompat.shouldShowRequestPermissionRationale(ImageViewerPort.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ImageViewerPort.this);
                    builder.setMessage("This permission is important to View and Set Wallpaper.").setTitle("Important permission required");

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(ImageViewerPort.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_READ);
                        }
                    });

                    builder.create().show();
                }
            }
        }
    }

    /**
     * Shares wallpaper as an image through the system chooser. Both paths write a full-quality
     * JPEG named share.jpg into a cache folder and pass a content URI from the app's FileProvider,
     * granting the receiving app read access. From API 29 it uses the imageview folder in the
     * internal cache; below that it uses the root of the external cache.
     */
    public void shareImage() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            try {
                File file = new File(getCacheDir(), "imageview");
                file.mkdirs();
                FileOutputStream stream = new FileOutputStream(file+ "/share.jpg");
                wallpaper.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            File imagePath = new File(getCacheDir(), "imageview");
            // The authority must match the one declared for the app's FileProvider, and the cache
            // path must fall under its configured paths, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(this, "com.selratra.girlywallpapers.provider", new File(imagePath, "share.jpg"));
            if(uri != null){
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, getContentResolver().getType(uri));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/*");
                startActivity(Intent.createChooser(intent, "Choose an app"));

            }

        }else
        {
            try {
                File cachePath = new File(getApplicationContext().getExternalCacheDir(), File.separator+"share.jpg");
                FileOutputStream stream = new FileOutputStream(cachePath);

                if((wallpaper !=  null) && !wallpaper.isRecycled())
                {
                    wallpaper.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    stream.flush();
                    stream.close();
                    cachePath.setReadable(true, false);


                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getBaseContext(),"com.selratra.girlywallpapers.provider",cachePath));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType("image/*");
                    startActivity(Intent.createChooser(intent, "Share Image Via"));
                }else {
                    // With no usable bitmap the stream is only closed, and nothing is shared.
                    stream.close();
                }

            }
            catch (IOException e) {
            }
        }
    }

    /**
     * Acts only below API 29, since on newer versions isAlreadyDownloaded has already loaded the
     * bitmap. Without read permission it requests it and returns; the grant result for
     * REQUEST_STORAGE_READ calls back in here.
     */
    public void LoadBitmapFromStorage()
    {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            if (ContextCompat.checkSelfPermission(ImageViewerPort.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //**** Code for asking Permission ****//

                ActivityCompat.requestPermissions(ImageViewerPort.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_READ);

            }else{

                wallpaper = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"/Pictures/10000 Girly Wallpapers/"+imageName);

                if((wallpaper != null) && !wallpaper.isRecycled()){

                    if(image != null)
                    {
                        image.setImageBitmap(wallpaper);
                    }

                }
                alreadyDownloaded = true;
            }
        }
    }

    /**
     * Fetches the image from url with Glide into a hand-written Target, after showing the progress
     * circle and queueing downloadsStringRequest. onResourceReady hides the circle and takes the
     * bitmap. A failure calls this method again, up to three attempts in all, and then shows a
     * toast.
     */
    public void DownloadFromInternet()
    {

        circleProgress.setVisibility(View.VISIBLE);
        requestQueue.add(downloadsStringRequest);

        // Using the application context ties the load to the app rather than this activity, so
        // Glide doesn't cancel it when the activity stops. override fixes the decoded size, and
        // centerCrop fills exactly that box, trimming whichever side overflows.
        Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(url)
                .override(finalWallpaperWidth, height)
                    .centerCrop()
                    .into(new Target<Bitmap>() {
                        @Override
                        public void onLoadStarted(Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // numberOfTries starts at 1: the first failure makes it 2 and retries,
                            // the second makes it 3 and retries, and the third makes it 4 and
                            // gives up, so there are three downloads in all.
                            numberOfTries++;
                            if(numberOfTries <= 3) {
                                DownloadFromInternet();
                            }else {
                                Toast.makeText(getBaseContext(), "Failed To Load Wallpaper. Please Try Again.", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                            // A ready bitmap becomes the shared image, hides the progress circle,
                            // marks the image as available and counts a full view toward the
                            // rating prompt in onBackPressed.
                            if((resource != null) && !resource.isRecycled()){

                                wallpaper = resource;
                                if((wallpaper != null) && !wallpaper.isRecycled())
                                {
                                    image.setImageBitmap(wallpaper);
                                }

                                circleProgress.setVisibility(View.INVISIBLE);
                                alreadyDownloaded = true;
                                myPrefs.incrementNumOfFullWallViews();

                                // A pending set-wallpaper tap is served here and the flag is
                                // cleared, so the dialog opens only once per tap.
                                if(wallpaperButtonPressed){
                                    wallpaperButtonPressed = false;
                                    if(!isFinishing()) {
                                        showScreenSelectionDialog(); }
                                }
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }

                        // Left empty; with override given above, Glide takes the size from there
                        // rather than asking the target.
                        @Override
                        public void getSize(SizeReadyCallback cb) {

                        }

                        @Override
                        public void setRequest(Request request) {

                        }

                        @Override
                        public Request getRequest() {
                            return null;
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onStop() {

                        }

                        @Override
                        public void onDestroy() {

                        }

                        @Override
                        public void removeCallback(SizeReadyCallback cb) {

                        }
                    });

    }

    /**
     * Below API 29, broadcasts a media-scan request for filePath so the gallery can list the saved
     * file.
     */
    private void galleryAddPic() {
        // Initiate the Media Scanner and scan the file
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

        File f = new File(filePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Up to API 23 there is no lock-screen choice, so Home is set directly; newer versions offer
     * three options first. Either way the work runs in WallpaperTask, so setWallpaper's encoding
     * and system calls stay off the main thread.
     */
    public void showScreenSelectionDialog() {

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
        {
            screenSelection = "Home";
            new WallpaperTask(getBaseContext()).execute();

        }else
        {
            final String[] listOptions = new String[3];
            listOptions[0] = "Home Screen";
            listOptions[1] = "Lock Screen";
            listOptions[2] = "Home and Lock Screen";


            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);
            alert.setItems(listOptions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The index maps to the screenSelection value that setWallpaper reads.
                    // Dismissing the dialog without a pick starts no task.
                    if(which == 0)
                    {
                        screenSelection = "Home";
                    }else if(which == 1){
                        screenSelection = "Lock";
                    }else if(which == 2){
                        screenSelection = "Both";
                    }

                    new WallpaperTask(getBaseContext()).execute();
                }
            });


            androidx.appcompat.app.AlertDialog alertDialog = alert.create();
            alertDialog.show();

        }


    }

    /**
     * AsyncTask around setWallpaper: it shows a toast before and after on the main thread, runs
     * the setting in the background, and then offers the rating dialog while the app isn't marked
     * as rated.
     */
    private class WallpaperTask extends AsyncTask<Void, Void, Void>
    {
        Context context;

        public WallpaperTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if((getApplicationContext() != null) && ! isFinishing()) {
                Toast.makeText(getApplicationContext(), "Please Wait! Setting wallpaper is in progress", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPostExecute(Void params) {

            if((getApplicationContext() != null) && ! isFinishing()) {
            Toast.makeText(getApplicationContext(), "Wallpaper set successfully", Toast.LENGTH_SHORT).show(); }

            // The rating dialog is offered after each set until the user picks Sure in
            // showRatingDialog, which stores Rated.
            if(!myPrefs.getRatingStatus().equals("Rated"))
            {
                showRatingDialog();
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            setWallpaper();

            return null;
        }
    }

    /**
     * The request marks one device as a test device. The adaptive size has to be set on the AdView
     * before loadAd is called.
     */
    private void loadBanner() {
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().
                addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        AdSize adSize = getAdSize();
        // Set the adSize for the AdView.
        adView.setAdSize(adSize);

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * The adaptive banner API takes a width in density-independent units, so the pixel width is
     * divided by density: 1080 px at density 2.75 gives 392.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Determine the optimal ad height for the width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getBaseContext(), adWidth);
    }

    /**
     * Rating prompt shared by WallpaperTask and onBackPressed. Next Time only closes it, so it can
     * appear again later.
     */
    public void showRatingDialog() {

        // Logic for Rate Our App Dialog

        final AlertDialog.Builder rateUs = new AlertDialog.Builder(this);
        rateUs.setTitle("Rate This App");
        rateUs.setMessage("If you enjoy the app, please take a moment to rate us.");

        rateUs.setNegativeButton("Next Time", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        rateUs.setPositiveButton("Sure", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Marked as rated before the app page opens, so the prompt stops even if no app can
                // open it.
                myPrefs.setRatingStatus("Rated");

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)));
                }
                catch (ActivityNotFoundException anfe) {
                    Toast.makeText(getBaseContext(), "Unable to open the app page", Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();
            }
        });
        rateUs.create().show();

    }


    @Override
    public void onResume()
    {
        super.onResume();

    }

    // The request queue and banner go with the screen.
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        requestQueue.stop();
        adView.destroy();
    }

    /**
     * If an interstitial has loaded and is due, it is shown and the activity closes behind it.
     * Otherwise, while the app isn't rated, reaching the Settings threshold for full views or
     * likes shows the rating dialog instead of leaving, and that counter is reset to zero. The
     * user then has to press back again to leave. With no prompt due, back just finishes.
     */
    @Override
    public void onBackPressed() {

        if(interstitial.isLoaded() && AdsManager.isAdDue())
        {
            interstitial.show();
            AdsManager.resetAdStatus();
            AdsManager.generateRandomNumber();
            finish();

        }else {

            // Full views are checked before likes, so when both are due only the view count is
            // reset, and the like prompt can follow on the next back press.
            if (myPrefs.getNumOfFullWallViews() >= Settings.ratingDueAfterFullWallView && !myPrefs.getRatingStatus().equals("Rated")) {
                showRatingDialog();
                myPrefs.setNumOfFullWallViews(0);
            } else if (myPrefs.getLikes() >= Settings.ratingDueAfterLikes && !myPrefs.getRatingStatus().equals("Rated")) {
                showRatingDialog();
                myPrefs.setLikes(0);
            } else {

                finish();
            }
        }
    }
}
