/*
 * Builds a full-screen ViewPager whose pages come from the shared ImageData.imageData list, each
 * page an ImageView that Picasso fills from that page's file path. The pager asks for views as it
 * needs them and drops them when they leave its range.
 */
package com.miterix.comic;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.miterix.models.ImageModel;
import com.miterix.utils.ImageData;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * Shows a chapter's pages one at a time. The book screens fill ImageData.imageData with the
 * chapter folder ("pos" under "dir") before they start this.
 */
public class ComicDetailActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is captured once, at creation, and getCount and instantiateItem read this same
        // reference, so whatever ImageData holds when the activity is created is what the pager
        // pages through.
        final List<ImageModel> pages = ImageData.imageData;
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the ImageView itself as the page key, so a view matches
                // its key only by identity.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView page = new ImageView(ComicDetailActivity.this);
                // Picasso loads and decodes the file off the main thread and sets the drawable
                // later, so the view is added to the pager before its image arrives.
                Picasso.get().load(new File(pages.get(position).getImagePath())).into(page);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // This undoes the addView in instantiateItem; the key handed back is that same
                // view, so the cast holds.
                container.removeView((View) object);
            }
        });
        setContentView(pager);
    }
}
