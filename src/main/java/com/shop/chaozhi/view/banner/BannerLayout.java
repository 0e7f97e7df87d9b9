package com.shop.chaozhi.view.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.shop.chaozhi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner row: shows the images of setViewUrls one at a time in a ViewPager the user pages through
 * by hand, and reports the position of a tapped image to the click listener.
 */
public class BannerLayout extends FrameLayout {
    private final List<String> mUrls = new ArrayList<>();
    private ViewPager mViewPager;
    private BannerAdapter mAdapter;
    private OnBannerItemClickListener mOnBannerItemClickListener;

    public interface OnBannerItemClickListener {
        void onItemClick(int position);
    }

    public BannerLayout(Context context) {
        this(context, null);
    }

    public BannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        mAdapter = new BannerAdapter();
        mViewPager.setAdapter(mAdapter);
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Replaces the shown images. The same urls in the same order leave the pager as it is, so a
     * rebind of the row does not jump back to the first image.
     */
    public void setViewUrls(List<String> urls) {
        List<String> newUrls = urls == null ? new ArrayList<String>() : urls;
        if (mUrls.equals(newUrls)) {
            return;
        }
        mUrls.clear();
        mUrls.addAll(newUrls);
        mAdapter.notifyDataSetChanged();
    }

    public void setOnBannerItemClickListener(OnBannerItemClickListener listener) {
        mOnBannerItemClickListener = listener;
    }

    private class BannerAdapter extends PagerAdapter {
        private final RequestOptions mRequestOptions = new RequestOptions()
                .placeholder(R.drawable.default_img_placeholder)
                .error(R.drawable.default_img_placeholder);

        @Override
        public int getCount() {
            return mUrls.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnBannerItemClickListener != null) {
                        mOnBannerItemClickListener.onItemClick(position);
                    }
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Glide.with(container.getContext())
                    .load(mUrls.get(position))
                    .apply(mRequestOptions)
                    .into(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        /**
         * Every page is rebuilt after a change of the urls, so no page keeps an old image.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }
}
