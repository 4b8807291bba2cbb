/*
 * Sets up the toolbar, a ViewPager and a TabLayout. The pager's FragmentPagerAdapter builds one
 * fragment per entry of tabTitles. The TabLayout takes its labels from the adapter's getPageTitle.
 * The options menu lists the categories string array, with each index used as both item id and
 * order. Picking any item starts WallpapersGrid with the category link and that item's title.
 */
package com.selratra.girlywallpapers;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * The launcher: four tabs, each a page holding its fragment, and the categories in the options
 * menu, each opening WallpapersGrid for that category.
 */
public class MainActivity extends AppCompatActivity {

    ViewPager viewPager;
    /**
     * Both the page count and the tab labels come from this array. Every position past 2 gets a
     * MyFavouriteWallpapers, so a fifth title would add a second favourites page.
     */
    String[] tabTitles = {"New", "Popular", "Random", "Favourites"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The fragments override setUserVisibleHint, so the pager is told to keep calling it.
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                // Positions 0, 1 and 2 get their own classes; any other position falls through to
                // the favourites fragment.
                if (position == 0) {
                    return new NewWallpapersGrid();
                } else if (position == 1) {
                    return new PopularWallpapers();
                } else if (position == 2) {
                    return new RandomWallpapers();
                }
                return new MyFavouriteWallpapers();
            }

            @Override
            public int getCount() {
                return tabTitles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles[position];
            }
        });

        TabLayout tabLayout = findViewById(R.id.tabs);
        // setupWithViewPager builds the tabs from the adapter's count and titles, so it has to run
        // after setAdapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String[] categories = getResources().getStringArray(R.array.categories);
        for (int i = 0; i < categories.length; i++) {
            menu.add(Menu.NONE, i, i, categories[i]);
        }
        return true;
    }

    /**
     * WallpapersGrid adds "?category=" and the name to the url it is given.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent(this, WallpapersGrid.class);
        intent.putExtra("url", HttpLinks.categoryWallpapersLink);
        // The item title is the category name from the string array, so it is the same text the
        // menu showed.
        intent.putExtra("category", item.getTitle().toString());
        startActivity(intent);
        return true;
    }
}
