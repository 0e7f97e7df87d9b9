/*
 * Fetches the home screen's banners, grid entries and paged product list from the server,
 * resolving each item's picture and page paths to full URLs and dropping invalid items before
 * handing lists to the view. Banners and the first product page are also cached as JSON strings in
 * LruPersistent; the cache is read only until a server load has succeeded, and a cached result
 * that arrives after that success is ignored. The page counter is reset by a refresh whose first
 * page changed and advanced by each successful load-more. Every callback checks isActive before
 * calling the view.
 */
package com.shop.chaozhi.page.home;

import com.google.gson.Gson;
import com.shop.chaozhi.MyApplication;
import com.shop.chaozhi.api.RetrofitUtils;
import com.shop.chaozhi.api.bean.GridItem;
import com.shop.chaozhi.api.bean.Product;
import com.shop.chaozhi.api.bean.Top;
import com.shop.chaozhi.util.CommonUtils;
import com.shop.chaozhi.util.Log;
import com.shop.chaozhi.util.LruPersistent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class HomePresenter implements HomeContract.Presenter {
    private static final String CACHE_BANNERS = "cache_banners";
    private static final String CACHE_PRODUCT_LIST = "cache_home_product_list";
    private static final String TAG = "HomePresenter";
    /**
     * Shared by the cache readers and writers; each cached item is one Gson JSON string inside the
     * JSONArray.
     */
    private Gson gson = new Gson();

    private HomeContract.View mView;
    /**
     * Set after the first valid banner response and never cleared, so from then on this presenter
     * skips the banner cache.
     */
    private boolean mLoadBannersSucFromServer = false;

    /**
     * Valid items of the last first page that differed from its predecessor; each new first page
     * is compared against it.
     */
    private List<Product.Article> mLastRefreshProducts = new ArrayList<>(20);
    private int mPage = 1;  // 翻页下一页序号
    /**
     * Like the banner flag it is never cleared once set, and both refresh and load-more set it.
     */
    private boolean mLoadProductsSucFromServer = false; // 商品列表是否从网络加载成功

    public HomePresenter(HomeContract.View view) {
        mView = view;
    }

    @Override
    public void start() {
        refreshBanners();
        refreshGrids();
        refreshProducts(true);
    }

    @Override
    public void refreshBanners() {
        // The cache read starts first so cached banners can show while the request is pending; its
        // callback gives way if the server answer has already landed.
        loadBannersFromCache();
        RetrofitUtils.getInstence().getTops(new RetrofitUtils.TopListener() {
            @Override
            public void onLoaded(Top bannerUrls, String error) {
                List<Top.Article> resultList = new ArrayList<>();
                // On an invalid or missing response the empty list is still shown, which also ends
                // the pull spinner, and the cache is left untouched.
                if (bannerUrls != null && bannerUrls.isValid()) {
                    for (Top.Article article : bannerUrls.data.articles) {
                        if (article != null && article.isValid()) {
                            article.picPath = RetrofitUtils.getStaticResFullUrl(article.picPath);
                            article.directUrl = RetrofitUtils.getPageFullUrl(article.directUrl);
                            resultList.add(article);
                        }
                    }
                    Log.d(TAG, "load banners from server");
                    mLoadBannersSucFromServer = true;
                    // Only the filtered, URL-resolved list is stored, so cached items need no
                    // further resolution when read back.
                    cacheBanners(resultList);
                }
                // The view may have been detached while the request was pending.
                if (mView.isActive()) {
                    mView.showBanners(resultList);
                }
            }
        });
    }

    private void loadBannersFromCache() {
        if (mLoadBannersSucFromServer) {
            return;
        }
        LruPersistent.getInstance().get(MyApplication.getApplication(), CACHE_BANNERS, new LruPersistent.LoadListener() {
            @Override
            public void onLoaded(JSONArray jsonArray) {
                // Checked again here because the server may have succeeded, or the fragment
                // detached, while the cache was being read.
                if (mLoadBannersSucFromServer || !mView.isActive()) {
                    return;
                }
                if (jsonArray != null && jsonArray.length() > 0) {
                    Log.d(TAG, "load banners from cache");
                    List<Top.Article> list = new ArrayList<>(jsonArray.length());
                    try {
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            String itemStr = jsonArray.optString(i);
                            list.add(gson.fromJson(itemStr, Top.Article.class));
                        }
                        mView.showBanners(list);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void cacheBanners(List<Top.Article> list) {
        Log.d(TAG, "save banners to cache");
        JSONArray jsonArray = new JSONArray();
        for (Top.Article article : list) {
            jsonArray.put(gson.toJson(article));
        }
        LruPersistent.getInstance().put(MyApplication.getApplication(), CACHE_BANNERS, jsonArray, jsonArray.length());
    }

    @Override
    public void refreshGrids() {
        // Grids have no cache; an invalid response shows an empty grid list.
        RetrofitUtils.getInstence().getGrid(new RetrofitUtils.GetGridListener() {
            @Override
            public void onLoaded(GridItem gridItem, String error) {
                List<GridItem.Grid> resultList = new ArrayList<>();
                if (gridItem != null && gridItem.isValid()) {
                    for (GridItem.Grid grid : gridItem.data.grid) {
                        if (grid != null && grid.isValid()) {
                            grid.picUrl = RetrofitUtils.getStaticResFullUrl(grid.picUrl);
                            grid.url = RetrofitUtils.getPageFullUrl(grid.url);
                            resultList.add(grid);
                        }
                    }
                }
                if (mView.isActive()) {
                    mView.showGrids(resultList);
                }
            }
        });
    }

    @Override
    public void refreshProducts(boolean fromServer) {
        loadProductsFromCache();
        // A refresh always requests page 1.
        RetrofitUtils.getInstence().getJinxuanProduct(1, new RetrofitUtils.ProductListener() {
            @Override
            public void onLoaded(Product product, String error) {
                List<Product.Article> resultList = new ArrayList<>();
                if (product != null && product.isValid()) {
                    Log.d(TAG, "load product list from server");
                    mLoadProductsSucFromServer = true;
                    for (Product.Article article : product.data.articles) {
                        if (article != null && article.isValid()) {
                            article.picPath = RetrofitUtils.getStaticResFullUrl(article.picPath);
                            article.url = RetrofitUtils.getPageFullUrl(article.url);
                            resultList.add(article);
                        }
                    }
                    // If compareList reports the new page 1 matches the last one, the view gets an
                    // empty list and mPage keeps its value; if it differs, say after scrolling to
                    // page 4 with mPage at 5, mPage drops back to 2 so the next load-more asks for
                    // page 2.
                    if (CommonUtils.compareList(mLastRefreshProducts, resultList)) {
                        Log.d(TAG, "refresh same product list from server");
                        resultList.clear(); // 刷新的数据和当前加载的一样，使用空数据，避免冗余的刷新
                    } else {
                        Log.d(TAG, "refresh new product list from server");
                        mPage = 2;
                        mLastRefreshProducts.clear();
                        mLastRefreshProducts.addAll(resultList);
                        // Only a changed first page is written to the cache.
                        cacheProducts(resultList);
                    }
                }
                if (mView.isActive()) {
                    mView.refreshProducts(resultList);
                }
            }
        });
    }

    @Override
    public void loadmoreProducts() {
        // The page is advanced only when it arrives, so a failed page is asked for again on the
        // next scroll.
        RetrofitUtils.getInstence().getJinxuanProduct(mPage, new RetrofitUtils.ProductListener() {
            @Override
            public void onLoaded(Product product, String error) {
                List<Product.Article> resultList = new ArrayList<>();
                if (product != null && product.isValid()) {
                    mLoadProductsSucFromServer = true;
                    mPage++;
                    for (Product.Article article : product.data.articles) {
                        if (article != null && article.isValid()) {
                            article.picPath = RetrofitUtils.getStaticResFullUrl(article.picPath);
                            article.url = RetrofitUtils.getPageFullUrl(article.url);
                            resultList.add(article);
                        }
                    }
                }
                if (mView.isActive()) {
                    // Failures reach the view as an empty list, so the fragment shows its no-more
                    // toast for them too.
                    mView.addmoreProducts(resultList);
                }
            }
        });
    }

    private void loadProductsFromCache() {
        // Once any product load has succeeded, refreshes skip the cache entirely.
        if (mLoadProductsSucFromServer) {
            return;
        }
        LruPersistent.getInstance().get(MyApplication.getApplication(), CACHE_PRODUCT_LIST, new LruPersistent.LoadListener() {
            @Override
            public void onLoaded(JSONArray jsonArray) {
                if (mLoadProductsSucFromServer || !mView.isActive()) {
                    return;
                }
                if (jsonArray != null && jsonArray.length() > 0) {
                    Log.d(TAG, "load product list from cache");
                    List<Product.Article> list = new ArrayList<>();
                    try {
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            String itemStr = jsonArray.optString(i);
                            list.add(gson.fromJson(itemStr, Product.Article.class));
                        }
                        // Cached items go through refreshProducts like a server page, but
                        // mLastRefreshProducts and mPage are left unchanged.
                        mView.refreshProducts(list);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void cacheProducts(List<Product.Article> list) {
        Log.d(TAG, "save product list to cache");
        JSONArray jsonArray = new JSONArray();
        for (Product.Article article : list) {
            jsonArray.put(gson.toJson(article));
        }
        LruPersistent.getInstance().put(MyApplication.getApplication(), CACHE_PRODUCT_LIST, jsonArray, jsonArray.length());
    }
}
