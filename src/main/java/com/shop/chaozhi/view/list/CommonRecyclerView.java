/*
 * Shows a vertical list backed by its own CommonAdapter and forwards banner, grid and product data
 * to it. When scrolling stops with the last row visible, it asks a LoadMoreListener for the next
 * page. Past the first few rows it slides in an optional jump-to-top button, and slides it out
 * again near the top. Page setters mark the footer as not loading before handing over data;
 * notifyStartLoading marks it as loading.
 */
package com.shop.chaozhi.view.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.shop.chaozhi.api.bean.GridItem;
import com.shop.chaozhi.api.bean.Product;
import com.shop.chaozhi.api.bean.Top;
import com.shop.chaozhi.util.Log;

import java.util.List;

public class CommonRecyclerView extends RecyclerView {
    private static final String TAG = "CommonRecyclerView";

    /**
     * Optional jump-to-top view; when null, the scroll listener skips all button handling.
     */
    private View mFloatingActionButton;
    private OnScrollListener mScrollListener;
    private CommonAdapter mAdapter;

    public CommonRecyclerView(@NonNull Context context) {
        super(context);
        init();
    }

    public CommonRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CommonRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Each constructor runs this; the null check keeps the adapter and layout manager from being
     * created twice. The scroll listener casts the layout manager, so it must stay a
     * LinearLayoutManager.
     */
    private void init() {
        if (mAdapter == null) {
            setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            mAdapter = new CommonAdapter();
            setAdapter(mAdapter);
        }
    }

    /**
     * Only one load-more listener is active at a time. Passing null removes the current one; the
     * scroll listener stays for the jump-to-top button.
     */
    public void setLoadMoreListener(final CommonRecyclerView.LoadMoreListener listener) {
        if (mScrollListener != null) {
            removeOnScrollListener(mScrollListener);
            mScrollListener = null;
        }
        // One listener handles both load-more and the button, so replacing it keeps the button
        // behavior with the new load-more callback.
        mScrollListener = new RecyclerView.OnScrollListener() {
            // Set once loadMore fires at the bottom, so a later idle at the bottom does not fire
            // again. Cleared on drag, or on idle away from the bottom, so the next stop at the end
            // can fire again.
            boolean mVisible = false;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Log.e(TAG, "scroll state idle");
                    // The last adapter position is the footer when one exists, otherwise the last
                    // product.
                    if (((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition() == (mAdapter.getItemCount() - 1) && !mVisible && listener != null) {
                        mVisible = true;
                        listener.loadMore();
                    } else {
                        mVisible = false;
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    mVisible = false;
                    Log.e(TAG, "scroll state draging");
                }
            }

            // Scroll steps of 20 pixels or less in either direction leave the button as it is.
            int offset = 20;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The button only matters in lists of more than 15 rows.
                if (mFloatingActionButton != null && mAdapter.getItemCount() > 15) {
                    if (dy > offset || dy < -offset) {
                        // Once the first visible row is past position 6, the button slides in;
                        // nearer the top it slides out.
                        if (((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition() > 6) {
                            if (mFloatingActionButton.getVisibility() != VISIBLE) {
                                Animation animation = mFloatingActionButton.getAnimation();
                                // A slide still running is left to finish instead of being
                                // restarted on every scroll step.
                                if (animation != null && !animation.hasEnded()) return;

                                // Moves from one own height below to its resting place over 800
                                // ms; the view becomes visible as the slide starts.
                                animation = new TranslateAnimation(
                                        Animation.RELATIVE_TO_SELF, 0.0f,
                                        Animation.RELATIVE_TO_SELF, 0.0f,
                                        Animation.RELATIVE_TO_SELF, 1,
                                        Animation.RELATIVE_TO_SELF, 0.0f);
                                animation.setDuration(800);
                                animation.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        mFloatingActionButton.setVisibility(VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                mFloatingActionButton.startAnimation(animation);
                            }
                        } else {
                            if (mFloatingActionButton.getVisibility() == VISIBLE) {
                                Animation animation = mFloatingActionButton.getAnimation();
                                if (animation != null && !animation.hasEnded()) return;

                                // The reverse slide, from rest to one own height down; the view is
                                // set GONE only when the slide ends, so it stays visible while
                                // moving.
                                animation = new TranslateAnimation(
                                        Animation.RELATIVE_TO_SELF, 0.0f,
                                        Animation.RELATIVE_TO_SELF, 0.0f,
                                        Animation.RELATIVE_TO_SELF, 0.0f,
                                        Animation.RELATIVE_TO_SELF, 1);
                                animation.setDuration(800);
                                animation.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        mFloatingActionButton.setVisibility(GONE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                mFloatingActionButton.startAnimation(animation);
                            }
                        }
                    }
                }
            }
        };
        addOnScrollListener(mScrollListener);
    }

    public void setupFloatActionButton(View view) {
        mFloatingActionButton = view;
        if (mFloatingActionButton == null) return;
        // The button is shown and hidden by the scroll listener, also without load-more.
        if (mScrollListener == null) {
            // Installs the scroll listener with no load-more callback, so the button still shows
            // and hides.
            setLoadMoreListener(null);
        }
        mFloatingActionButton.setVisibility(GONE);
        mFloatingActionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps straight to the first row and hides the button at once, without the
                // slide-out.
                scrollToPosition(0);
                mFloatingActionButton.setVisibility(GONE);
            }
        });
    }

    public void setBannerUrls(List<Top.Article> bannerUrls) {
        mAdapter.setBannerUrls(bannerUrls);
    }

    public void setGridDataList(List<GridItem.Grid> gridDataList) {
        mAdapter.setGridDataList(gridDataList);
    }

    /**
     * Marks the footer as not loading first. The adapter's refresh then recomputes the footer text
     * from the new products.
     */
    public void setProductList(List<Product.Article> productList) {
        mAdapter.notifyLoadingStatus(false);
        mAdapter.setProductList(productList);
    }

    public void addProductList(List<Product.Article> productList) {
        mAdapter.notifyLoadingStatus(false);
        mAdapter.addProductList(productList);
    }

    public void clearProductList() {
        mAdapter.clearProductList();
    }

    /**
     * Has no visible effect when the adapter currently shows no footer row.
     */
    public void notifyStartLoading() {
        mAdapter.notifyLoadingStatus(true);
    }

    public interface LoadMoreListener {
        void loadMore();
    }
}
