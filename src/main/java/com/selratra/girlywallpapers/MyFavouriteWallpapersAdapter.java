/*
 * Supplies grid cells for the favourites screen from parallel lists shared with
 * MyFavouriteWallpapers, each cell showing a Glide-loaded thumbnail and a like icon. getView
 * builds the thumbnail URL from the host code at that position and reads the liked state from
 * MyPreferences on every bind. A tap on the icon toggles that state.
 */
package com.selratra.girlywallpapers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class MyFavouriteWallpapersAdapter extends BaseAdapter{

    /**
     * Holds the values of the JSON thumb key; its size is the cell count, and every other list is
     * read at the same position.
     */
    ArrayList<String> imagesLinks;
    ArrayList<String> wallIDs, wallpaperCategories, wallDimensions, thumbHost;
    Context context;
    String url;
    MyPreferences myPreferences;
    String likedIDs = "";

    /**
     * Constructor for the favourite wallpapers grid
     * @param context context of the application
     * @param width screen resolution width
     */
    public MyFavouriteWallpapersAdapter(Context context, int width, ArrayList<String> wallpaperCategories, ArrayList<String> thumbHost,
                                        ArrayList<String> imagesLinks, ArrayList<String> wallDimensions,
                                        ArrayList<String> wallpaperIDs) {

        // References are kept, not copied, so the fragment's later clearing and refilling changes
        // this adapter's data.
        this.wallpaperCategories = wallpaperCategories;

        this.wallDimensions = wallDimensions;
        this.imagesLinks = imagesLinks;
        this.wallIDs = wallpaperIDs;

        this.thumbHost = thumbHost;

        this.context = context;

        myPreferences = new MyPreferences(this.context);
        myServices = new MyServices();

        // This is a snapshot taken at construction. Like and unlike taps write to preferences but
        // never update this string, so the icons and the tap read the stored IDs instead.
        likedIDs = myPreferences.getLikedIDs();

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

    MyServices myServices;

    /**
     * A single field shared by all cells, overwritten from preferences on each tap.
     */
    Boolean alreadyLiked = false;
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Reuses a recycled cell when one is given; the listener and icon below are set on every
        // bind, so a recycled cell never keeps another position's state.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            v = vi.inflate(R.layout.row_grid_ext, parent, false);
        }
        ImageView imageView = v.findViewById(R.id.item_image);
        imageView.setAdjustViewBounds(true);
        imageView.setPadding(0,0,0,0);

        final ImageView likeImage = v.findViewById(R.id.like_icon);
        likeImage.setAdjustViewBounds(true);
        likeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Liking saves the ID locally and calls updateOnlineLike; unliking only removes
                // the ID locally.
                alreadyLiked = myPreferences.isLikedByUser(wallIDs.get(position));
                if (!alreadyLiked) {
                    myPreferences.saveLikedIDs(wallIDs.get(position));
                    myServices.updateOnlineLike(wallIDs.get(position), context);
                    likeImage.setImageResource(R.drawable.ic_action_liked);
                } else {
                    myPreferences.removeFromLikedIDs(wallIDs.get(position));
                    likeImage.setImageResource(R.drawable.ic_action_like);
                    alreadyLiked = false;
                }
            }
        });

        if (myPreferences.isLikedByUser(wallIDs.get(position))){
            likeImage.setImageResource(R.drawable.ic_action_liked);
        } else {
            likeImage.setImageResource(R.drawable.ic_action_like);
        }

        // Picks a URL pattern by host code; e.g. for "DO", category "Sea Life" and thumb "42", the
        // URL is digiOceanBaseLink followed by "Sea_Life/Thumbs/Sea_Life_Thumb_42.jpg".
        if (thumbHost.get(position).equals("DO")) {
            String category = wallpaperCategories.get(position);
            category = category.replace(" ", "_");
            url = HttpLinks.digiOceanBaseLink + category + "/Thumbs/" + category + "_Thumb_" + imagesLinks.get(position) + ".jpg";
        } else if (thumbHost.get(position).equals("IG")) {
            url = HttpLinks.imgurBaseLink + imagesLinks.get(position) + ".jpg";
        } else if (thumbHost.get(position).equals("FL")) {
            // For "FL", "_o_d.jpg" is appended to the thumb value; for "IG", only ".jpg" is
            // appended.
            url = HttpLinks.flickrBaseLink + imagesLinks.get(position) + "_o_d.jpg";
        }

        // The placeholder drawable shows in the cell until Glide finishes loading.
        Glide.with(context)
                .load(url)
                .placeholder(R.drawable.progress_animation)
                .into(imageView);

        return v;
    }
}
