/*
 * Pages are built on demand: instantiateItem makes a centred ImageView that fills the pager, adds
 * it to the container, has ImageLoader load imglist[position] into it and returns that view as the
 * page key, and destroyItem later removes the same view. The page count is the array length, so
 * imglist must not be null.
 */
package tw.com.solroro.FPCDynamicForm.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import tw.com.solroro.FPCDynamicForm.ImageLoader;

/**
 * One page per image address: each page is an ImageView that ImageLoader fills.
 */
public class MyViewPagerAdapter extends PagerAdapter {
    public Context context;
    public String[] imglist;

    public MyViewPagerAdapter(Context context, String[] imglist) {
        this.context = context;
        this.imglist = imglist;
    }

    @Override
    public int getCount() {
        return imglist.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the ImageView itself, so a view matches only the object it was returned
        // as.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageLoader.display(context, imageView, imglist[position]);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
