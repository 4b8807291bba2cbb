/*
 * Backs a grid of popular wallpapers: each cell loads a thumbnail through Glide from a URL built
 * from the row's host code, category and link value. Each cell also has a like icon that toggles
 * the ID in MyPreferences and, when liking, reports the like through MyServices. Like clicks also
 * drive a counter that eventually opens a rating prompt. The lists passed in are indexed in
 * parallel, and getCount follows linksArray, so every other list must be at least as long.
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

public class PopularGridAdapter extends BaseAdapter {

    ArrayList<String> wallpaperCategories;
    ArrayList<String> imagesLinks;
    ArrayList<String> thumbHost;

    ArrayList<String> wallDimensions;
    ArrayList<String> wallIDs;
    String url;

    String likedIDs="";
    Context context;
    MyPreferences myPreferences;
    MyServices myServices;
    /**
     * This flag is shared by all cells. Each click first sets it from stored preferences, and the
     * unlike branch resets it to false, so it reflects only the clicked ID.
     */
    Boolean alreadyLiked=false;

    public PopularGridAdapter(Context context,int width, ArrayList wallpaperCategory, ArrayList thumbHost, ArrayList<String> linksArray, ArrayList<String> wallDimensions, ArrayList<String> wallIDs){
        this.wallpaperCategories=wallpaperCategory;
        this.wallDimensions=wallDimensions;
        this.imagesLinks=linksArray;
        this.wallIDs =wallIDs;
        this.thumbHost=thumbHost;
        this.context=context;
        this.myPreferences = new MyPreferences(this.context);
        this.myServices = new MyServices();
        // Liked IDs are read once here. The clicks below update preferences but not this string,
        // so the icons and clicks read the stored IDs.
        this.likedIDs = myPreferences.getLikedIDs();
    }

    @Override
    public int getCount() {
        return imagesLinks.size();
    }

    @Override
    public Object getItem(int position) {
        return imagesLinks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final  int position, View convertView, ViewGroup parent) {

        ImageView likeIcon;

        // A recycled row view is reused. Its listener and icon are replaced below, so a click
        // always refers to the current position.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.row_grid_ext, parent, false);
        }

        ImageView imageView = convertView.findViewById(R.id.item_image);
        imageView.setAdjustViewBounds(true);
        imageView.setPadding(0, 0, 0, 0);

        likeIcon = convertView.findViewById(R.id.like_icon);
        likeIcon.setAdjustViewBounds(true);

        likeIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The stored state is checked at click time rather than the likedIDs string, so
                // repeated toggles see the latest preference.
                if(myPreferences.isLikedByUser(wallIDs.get(position))){
                    alreadyLiked = true;
                }

                if(!alreadyLiked){
                    myPreferences.saveLikedIDs(wallIDs.get(position));
                    myServices.updateOnlineLike(wallIDs.get(position),context);
                    likeIcon.setImageResource(R.drawable.ic_action_liked);
                } else {
                    myPreferences.removeFromLikedIDs(wallIDs.get(position));
                    likeIcon.setImageResource(R.drawable.ic_action_like);
                    alreadyLiked=false;
                }

                // Until the status is "Rated", each like or unlike click adds one to the counter
                // while it is below 2. With the counter at 0, the third click finds it at 2 and
                // shows the dialog instead of incrementing.
                if(!myPreferences.getRatingStatus().equals("Rated")){
                    if(myPreferences.getLikes()>=2){
                        showRatingDialog();
                    } else {
                        myPreferences.incrementLikes();
                    }
                }
            }
        });

        if (myPreferences.isLikedByUser(wallIDs.get(position))){
            likeIcon.setImageResource(R.drawable.ic_action_liked);
        } else {
            likeIcon.setImageResource(R.drawable.ic_action_like);
        }

        // The host code picks the URL form. For host "DO", category "Cute Cats" and link "123",
        // the URL is the DigitalOcean base plus "Cute_Cats/Thumbs/Cute_Cats_Thumb_123.jpg". url is
        // a field shared across calls, so a row with no matching code keeps the last URL that was
        // set.
        if (thumbHost.get(position).equals("DO")){
            String category = wallpaperCategories.get(position);
            category = category.replace(" ","_");
            url = HttpLinks.digiOceanBaseLink + category + "/Thumbs/" + category + "_Thumb_" + imagesLinks.get(position) + ".jpg";
        } else if (thumbHost.get(position).equals("IG")) {
            url = HttpLinks.imgurBaseLink + imagesLinks.get(position) + ".jpg";  //IMGUR HOST
        } else if (thumbHost.get(position).equals("FL")) {
            url = HttpLinks.flickrBaseLink + imagesLinks.get(position) + "_o_d.jpg";  //FLICKR HOST
        }

        // Glide shows the animated placeholder until the thumbnail is loaded into this row's image
        // view.
        Glide.with(context)
                .load(url)
                .placeholder(R.drawable.progress_animation)
                .into(imageView);

        return convertView;
    }

    /**
     * The dialog has two choices. "Next Time" sets the like counter back to zero, so the prompt
     * returns after further clicks. "Sure" marks the app as rated and opens HttpLinks.appURL.
     */
    public void showRatingDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Rate This App");
        alertDialog.setMessage("If you enjoy the app, please take a moment to rate us.");
        alertDialog.setNegativeButton("Next Time", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                myPreferences.setLikes(0);
            }
        });
        alertDialog.setPositiveButton("Sure", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                // The status is saved before the store link opens, so the prompt never shows again
                // even if no app can open it.
                myPreferences.setRatingStatus("Rated");
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HttpLinks.appURL)));
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(context, "Unable to open the app page", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }
}
