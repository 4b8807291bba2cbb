/*
 * Binds one category's wallpaper thumbnails to grid cells from parallel lists indexed by position.
 * Each cell has a like icon that shows the like state stored in MyPreferences. getView builds each
 * thumbnail URL from that cell's host code, and Glide loads it into the cell. Unlike
 * RandomWallpapersAdapter, this adapter's icons only display state and take no taps.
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

public class WallpapersGridAdapter extends BaseAdapter{

    String likedIDs = "";
	String wallpaperCategory;

    ArrayList<String> wallDimensions;
	ArrayList<String> imagesLinks;
	ArrayList<String> wallIDs;
	ArrayList<String> thumbHost;

    double scrWidth;
    double newHeight;
    double scalFactor;

	Context context;
	String url;

	MyPreferences myPreferences;

	/**
	 * Keeps the caller's lists by reference, so an owner that refills them changes what getCount
	 * and getView return.
	 */
	public WallpapersGridAdapter(Context c,
			int width,
			String category,
            ArrayList thumbHost,
            ArrayList<String> imagesLinks,
            ArrayList<String> wallDimensions,
            ArrayList<String> wallIDs) {

		this.wallpaperCategory = category;
		this.wallDimensions = wallDimensions;
		this.imagesLinks = imagesLinks;
		this.wallIDs = wallIDs;
		this.thumbHost = thumbHost;

		this.context = c;

		myPreferences = new MyPreferences(context);

		// Read once; the icons read the stored IDs, so likes changed elsewhere show on the next bind.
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
		
		// Set on every bind because recycled views keep the last icon. Whole IDs are matched.
		if (myPreferences.isLikedByUser(wallIDs.get(position))){
			likeIcon.setImageResource(R.drawable.ic_action_liked);
		}else {
			likeIcon.setImageResource(R.drawable.ic_action_like);
		}



		// For "DO", the category's spaces become underscores in the stored field itself, and later
		// binds find none left, so the URL stays the same. Example: "Cute Cats" with link "7"
		// gives digiOceanBaseLink + "Cute_Cats/Thumbs/Cute_Cats_Thumb_7.jpg". A host code that
		// matches none of the three leaves url as the previous bind set it.
		if (thumbHost.get(position).equals("DO")){

			wallpaperCategory = wallpaperCategory.replace(" ", "_");
			url = HttpLinks.digiOceanBaseLink
					+wallpaperCategory+"/"+"Thumbs"+"/"+wallpaperCategory+"_Thumb_"+imagesLinks.get(position)+".jpg";

		}else if (thumbHost.get(position).equals("IG")){
			url = HttpLinks.imgurBaseLink+imagesLinks.get(position)+".jpg";
		}else if(thumbHost.get(position).equals("FL")){
			url = HttpLinks.flickrBaseLink+imagesLinks.get(position)+"_o_d.jpg";
		}

		// The placeholder shows until the thumbnail arrives, and Glide replaces any earlier load
		// into this recycled ImageView.
		Glide.with(context).load(url)
				.placeholder(R.drawable.progress_animation)
				.into(itemImage);


		return convertView;
	}  

	

	
}
