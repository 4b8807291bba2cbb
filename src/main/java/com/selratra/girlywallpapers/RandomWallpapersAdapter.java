/*
 * Feeds a grid with wallpaper thumbnails from parallel lists indexed by position, and gives each
 * row a like icon. getView builds each thumbnail URL from the row's host code, category and image
 * link, and Glide loads it. A tap on the like icon flips the stored like for that row's ID through
 * MyPreferences and reports new likes online through MyServices. Those taps also count toward a
 * rating prompt that showRatingDialog raises. All five lists must have the same length, since
 * getCount follows imagesLinks while getView indexes the others by the same position.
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

public class RandomWallpapersAdapter extends BaseAdapter{

	String likedIDs = "";
	Boolean alreadyLiked = false;

    ArrayList<String> wallpaperCategories;
    ArrayList<String> wallDimensions;
	ArrayList<String> imagesLinks;
	ArrayList<String> wallIDs;
	ArrayList<String> thumbHost;

	Context context;
	String url;

	MyPreferences myPreferences;
	MyServices myServices;

	/**
	 * Keeps the caller's lists by reference, so a caller that refills them changes what this
	 * adapter shows on the next bind.
	 */
	public RandomWallpapersAdapter(Context c, int width, ArrayList wallpaperCategories,
                                   ArrayList thumbHost,
                                    ArrayList<String> imagesLinks,
                                    ArrayList<String> wallDimensions,
                                    ArrayList<String> wallIDs) {


        this.wallpaperCategories = wallpaperCategories;
        this.wallDimensions = wallDimensions;
        this.imagesLinks = imagesLinks;
        this.wallIDs = wallIDs;
        this.thumbHost = thumbHost;
        this.context = c;

        myPreferences = new MyPreferences(context);
        
        myServices = new MyServices();

		// Read once here; the icon and the click handler read the stored IDs, matching whole IDs.
		likedIDs = myPreferences.getLikedIDs();

	}

	@Override
	public int getCount(){

		return imagesLinks.size();
	}
	
	@Override
	public Object getItem(int position){

		return imagesLinks.get(position);
	}
	
	@Override
	public long getItemId(int position){

		return position;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		if (convertView == null){  
			
			// if it's not recycled, initialize some attributes  

			LayoutInflater inflater =  LayoutInflater.from(parent.getContext());

			convertView = inflater.inflate(R.layout.row_grid_ext, parent, false);

		}  

		final ImageView itemImage = convertView.findViewById(R.id.item_image);  
		itemImage.setAdjustViewBounds(true);
		itemImage.setPadding(0, 0, 0, 0);
		
		final ImageView likeIcon = convertView.findViewById(R.id.like_icon);
		likeIcon.setAdjustViewBounds(true);

		// The listener is replaced on every bind so that a recycled row acts on its current
		// position, not on the one it was first made for.
		likeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// alreadyLiked is false whenever a tap starts, because the like branch never sets
				// it and the unlike branch resets it, so the stored state read here alone picks
				// the branch.
				if (myPreferences.isLikedByUser(wallIDs.get(position))){
					alreadyLiked = true;
				}

				if(!alreadyLiked){
					myPreferences.saveLikedIDs(wallIDs.get(position));

					// Only new likes are reported online; an unlike changes local storage alone.
					myServices.updateOnlineLike(wallIDs.get(position), context);
					
					likeIcon.setImageResource(R.drawable.ic_action_liked);
				}else {
					myPreferences.removeFromLikedIDs(wallIDs.get(position));
					likeIcon.setImageResource(R.drawable.ic_action_like);
					alreadyLiked = false;
				}

				//Rating
				if (!myPreferences.getRatingStatus().equals("Rated")){
					if (myPreferences.getLikes() >= 2){
						showRatingDialog();
					}else {
						myPreferences.incrementLikes();
					}
				}

			}
		});
		
		// Recycled rows keep their last icon, so the icon is set from storage on each bind.
		if (myPreferences.isLikedByUser(wallIDs.get(position))){
			likeIcon.setImageResource(R.drawable.ic_action_liked);
		}else {
			likeIcon.setImageResource(R.drawable.ic_action_like);
		}



        // Example: host "DO", category "Cute Cats" and link "12" give digiOceanBaseLink +
        // "Cute_Cats/Thumbs/Cute_Cats_Thumb_12.jpg", because replace swaps every space. If the
        // host matches none of the three codes, url keeps its value from the previous bind.
        if (thumbHost.get(position).equals("DO")){

            String category = wallpaperCategories.get(position);
            category = category.replace(" ", "_");

            url = HttpLinks.digiOceanBaseLink
                    +category+"/"+"Thumbs"+"/"+category+"_Thumb_"+imagesLinks.get(position)+".jpg";

        }else if (thumbHost.get(position).equals("IG")){

            url = HttpLinks.imgurBaseLink+imagesLinks.get(position)+".jpg";

        }else if(thumbHost.get(position).equals("FL")){

            url = HttpLinks.flickrBaseLink+imagesLinks.get(position)+"_o_d.jpg";

        }

        Glide.with(context).load(url)
            .placeholder(R.drawable.progress_animation)
            .into(itemImage);

		return convertView;
	}

	//Dialog to rate the app
	public void showRatingDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle("Rate This App");
		builder.setMessage("If you enjoy the app, please take a moment to rate us.");

		builder.setNegativeButton("Next Time", new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				// Restarts the count from 0, so the prompt waits again until getLikes reaches 2.
				myPreferences.setLikes(0);
			}
		});

		builder.setPositiveButton("Sure", new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// The status is saved before the store page opens, so the prompt stops even when
				// no app can open the link and the toast shows instead.
				myPreferences.setRatingStatus("Rated");
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HttpLinks.appURL)));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, "Unable to open the app page", Toast.LENGTH_SHORT).show();
				}
				dialogInterface.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}


}
