/*
 * Fetches favorite or history product pages for a ListContract.View, keeping a separate page
 * counter for each type. start resets both counters to 1 and raises a start count. loadData
 * captures that count, so a reply belonging to an older start is ignored. A valid reply drops
 * invalid articles, expands their image and page URLs, advances the page counter and hands the
 * list to the view.
 */
package com.shop.chaozhi.page.user;

import com.shop.chaozhi.api.RetrofitUtils;
import com.shop.chaozhi.api.bean.Product;

import java.util.ArrayList;
import java.util.List;

public class ListPresenter implements ListContract.Presenter {

    private DataType mDataType;
    private ListContract.View mView;
    private int mHisPage = 1;
    private int mFavPage = 1;
    /**
     * Counts the starts, so an answer to a request sent before the latest start is dropped.
     */
    private int mStarts;

    public ListPresenter(ListContract.View view, DataType dataType) {
        mView = view;
        mDataType = dataType;
    }

    @Override
    public void start() {
        mHisPage = 1;
        mFavPage = 1;
        mStarts++;
        loadData(false);
    }

    @Override
    public void loadData(final boolean isLoad) {
        // The snapshot ties this request to the current start. For example, a load-more sent at
        // count 3 whose reply lands after start raised the count to 4 is dropped.
        final int starts = mStarts;
        RetrofitUtils.ProductListener listener = new RetrofitUtils.ProductListener() {
            @Override
            public void onLoaded(Product product, String error) {
                if (starts != mStarts) {
                    return;
                }
                List<Product.Article> result = new ArrayList<>();
                // A null or invalid reply leaves the page unchanged, yet the view still gets an
                // empty list, which a fresh load shows as a cleared list.
                if (product != null && product.isValid()) {
                    for (Product.Article article : product.data.articles) {
                        if (article != null && article.isValid()) {
                            article.picPath = RetrofitUtils.getStaticResFullUrl(article.picPath);
                            article.url = RetrofitUtils.getPageFullUrl(article.url);
                            result.add(article);
                        }
                    }
                    // Only a valid reply moves the counter, so a failed page is requested again on
                    // the next load.
                    if (mDataType == DataType.Favorite) {
                        mFavPage++;
                    } else {
                        mHisPage++;
                    }
                }
                mView.showData(result, isLoad);
            }
        };
        // Any type other than Favorite, null included, reads the history list.
        if (mDataType == DataType.Favorite) {
            RetrofitUtils.getInstence().getFavoriteList(mFavPage, listener);
        } else {
            RetrofitUtils.getInstence().getHistoryList(mHisPage, listener);
        }
    }

    public enum DataType {
        Favorite, History
    }
}
