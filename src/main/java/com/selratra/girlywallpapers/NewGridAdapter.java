/*
 * Feeds a grid of wallpaper thumbnails, one row per entry in imagesLinks, with the other lists
 * read at the same position for category, host and ID. Each row builds a thumbnail URL from its
 * host code and loads it with Glide, and shows a like icon whose state is read from MyPreferences
 * on every bind. Tapping the icon toggles the ID in preferences, sends an online like only when
 * adding, and advances a like counter that opens a rate-the-app dialog once it reaches 2 while the
 * rating status is not "Rated".
 */
package com.selratra.girlywallpapers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class NewGridAdapter extends BaseAdapter {

    Context context;
    /**
     * Parallel lists indexed by grid position; each must have at least as many entries as
     * imagesLinks, which sets getCount.
     */
    ArrayList<String> wallpaperCategories, wallDimensions, host, imagesLinks, wallIDs;
    String url;
    MyServices myServices;
    MyPreferences myPreferences;
    String likedIDs = "";
    /**
     * Shared by all rows and set only in the click handler; the unlike branch resets it, so it is
     * false whenever a click starts.
     */
    Boolean alreadyLiked = false;

    public NewGridAdapter(Context context, int layoutResourceId, ArrayList wallpaperCategories, ArrayList host, ArrayList<String> imagesLinks, ArrayList<String> wallDimensions, ArrayList<String> wallIDs) {

        this.wallpaperCategories = wallpaperCategories;
        this.wallDimensions = wallDimensions;
        this.imagesLinks = imagesLinks;
        this.wallIDs = wallIDs;
        this.host = host;

        this.context = context;

        myPreferences = new MyPreferences(this.context);
        myServices = new MyServices();
        // Read once here. Later saves update preferences but not this string, so row icons and the
        // click test read the stored IDs instead.
        likedIDs = myPreferences.getLikedIDs();



    }

    @Override
    public int getCount() {
        return imagesLinks.size();
    }

    @Override
    public Object getItem(int i) {
        return imagesLinks.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View grid;

        // Reuses a row the grid hands back; the listener, icon and image are all set again below,
        // so a reused row shows the new position's state.
        if (view == null) {

            grid = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_grid_ext, parent, false);

        } else {

            grid = view;
        }

        ImageView itemImage = grid
                .findViewById(R.id.item_image);

        itemImage.setAdjustViewBounds(true);
        itemImage.setPadding(0, 0, 0, 0);

        final ImageView likeImage = grid.findViewById(R.id.like_icon);
        likeImage.setAdjustViewBounds(true);
        // The listener captures this position, so it is replaced on every bind to match the row's
        // current ID.
        likeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the stored IDs rather than the constructor copy, so repeated taps toggle
                // correctly.
                if(myPreferences.isLikedByUser(wallIDs.get(position))) {
                    alreadyLiked = true;
                }
                if(alreadyLiked == false) {
                    myPreferences.saveLikedIDs(wallIDs.get(position));
                    myServices.updateOnlineLike(wallIDs.get(position), context);
                    likeImage.setImageResource(R.drawable.ic_action_liked);
                }
                else {
                    myPreferences.removeFromLikedIDs(wallIDs.get(position));
                    likeImage.setImageResource(R.drawable.ic_action_like);
                    alreadyLiked = false;
                }
                // Unlikes count too. Likes at 0 and 1 rise to 2; the third tap while not Rated
                // opens the dialog instead, and it opens again on later taps until Next Time
                // resets the count to 0 or Sure sets Rated.
                if(!myPreferences.getRatingStatus().equals("Rated")) {
                    if(myPreferences.getLikes() >= 2) {
                        showRatingDialog();
                    }
                    else {
                        myPreferences.incrementLikes();
                    }
                }
            }
        });
        if(myPreferences.isLikedByUser(wallIDs.get(position))) {
            likeImage.setImageResource(R.drawable.ic_action_liked);
        }

        else {
            likeImage.setImageResource(R.drawable.ic_action_like);
        }

        // Category spaces become underscores in both folder and file name, e.g. category "Cute
        // Pink" and link "4" give the base link plus "Cute_Pink/Thumbs/Cute_Pink_Thumb_4.jpg".
        if(host.get(position).equals("DO")) {
            String category = wallpaperCategories.get(position);
            category = category.replace(" ", "_");
            url = HttpLinks.digiOceanBaseLink + category + "/Thumbs/" + category + "_Thumb_" + imagesLinks.get(position) + ".jpg";
        }
        else if(host.get(position).equals("IG")) {
            url = HttpLinks.imgurBaseLink + imagesLinks.get(position) + ".jpg";
        }
        else if(host.get(position).equals("FL")) {
            url = HttpLinks.flickrBaseLink + imagesLinks.get(position) + "_o_d.jpg";
        }
        Glide.with(context)
             .load(url)
             .placeholder(R.drawable.progress_animation)
             .into(itemImage);

        return grid;
    }

    /**
     * Called only from the like handler once the counter has reached 2.
     */
    public void showRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Rate This App");
        builder.setMessage("If you enjoy the app, please take a moment to rate us.");

        builder.setNegativeButton("Next Time", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Resetting to 0 means three more taps before the prompt returns.
                myPreferences.setLikes(0);
            }
        });

        builder.setPositiveButton("Sure", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The status is committed before the link opens, so the prompt stays off even if
                // no app can open it.
                myPreferences.setRatingStatus("Rated");
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HttpLinks.appURL)));
                }
                catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, "Unable to open the app page", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

}
