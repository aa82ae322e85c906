/*
 * Pages through photos by URL in a ViewPager, with one zoomable PhotoView per page.
 * instantiateItem inflates a page, starts an asynchronous Picasso load into it and returns the
 * page view itself as the key. isViewFromObject matches pages to keys by equality, and destroyItem
 * removes the page view.
 */
package com.calveno.apps.myfield_cosmote.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.map.marker.Logger;

import com.github.chrisbanes.photoview.PhotoView;
import com.calveno.apps.myfield_cosmote.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter {

    private static final String TAG = "h";

    private LayoutInflater inflater;
    private List<String> imageUrls;

    public PhotoPagerAdapter(Context context, List<String> imageUrls){
        // Copied, so later changes to the caller's list cannot change the page count the pager
        // already relies on.
        this.imageUrls = new ArrayList<>(imageUrls);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching; addView below attaches it after the load has been queued.
        View imageLayout = inflater.inflate(R.layout.dialog_photolist_item, container, false);
        PhotoView imageView = imageLayout.findViewById(R.id.image_slide);

        // Each URL passes through Logger.formatUrl before it is loaded.
        String imageUrl = Logger.formatUrl(imageUrls.get(position));
        Logger.log(TAG, "cc- imageUrl -> " + imageUrl);

        // The load finishes later, and both callbacks only log the result.
        Picasso.get()
                .load(imageUrl)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Logger.log(TAG, "cc- hooray Picasso!");
                    }

                    @Override
                    public void onError(Exception e) {
                        Logger.log(TAG, "cc- Picasso error: " + e.getMessage());
                        e.printStackTrace();
                    }
                });
        container.addView(imageLayout, 0);
        return imageLayout;

    }
}
