/*
 * Supplies filter options, product pages and search guesses to the view, each shown first from the
 * LruPersistent cache and then from the server through RetrofitUtils. One flag per data kind
 * records the first successful server answer. Once it is set, the matching cache read is skipped,
 * and a cache answer that arrives after the server's is dropped. Paging uses mPage as the next
 * page number and mLastRefreshProducts as the last first page, so an identical refresh is reported
 * as isSame. All results go back only through ProductListContract.View.
 */
package com.shop.chaozhi.page.productlist;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.shop.chaozhi.MyApplication;
import com.shop.chaozhi.api.RetrofitUtils;
import com.shop.chaozhi.api.bean.FilterCondition;
import com.shop.chaozhi.api.bean.Guess;
import com.shop.chaozhi.api.bean.Product;
import com.shop.chaozhi.util.CommonUtils;
import com.shop.chaozhi.util.Log;
import com.shop.chaozhi.util.LruPersistent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ProductListPresenter implements ProductListContract.Presenter {
    private static final String TAG = "ProductListPresenter";
    private ProductListContract.View mView;
    private Gson gson = new Gson();
    private static final String CACHE_FILTER_CONDITION = "cache_filter_condition";
    /**
     * Set once by a valid server answer and never cleared, so after that the cache is only
     * written, not read.
     */
    private boolean mLoadFCSucFromServer = false;
    /**
     * The first page from the last refresh that changed the list; cache loads do not update it.
     */
    private List<Product.Article> mLastRefreshProducts = new ArrayList<Product.Article>(20);
    /**
     * Next page for loadmore; set to 2 by each refresh that brings a new list.
     */
    private int mPage = 1;
    private static final String CACHE_PRODUCT_LIST = "cache_product_list";
    private boolean mLoadProductsSucFromServer = false;
    private boolean mLoadGuessSucFromServer = false;
    private static final String CACHE_GUESS = "cache_guess";

    public ProductListPresenter(ProductListContract.View view) {
        mView = view;
    }

    @Override
    public void start() {
        loadFilterConditions();
        // Zero ids, an empty keyword and -1 prices form the unfiltered query.
        refreshProducts(0, 0, 0, "", -1, -1);
    }

    @Override
    public void loadFilterConditions() {
        loadFilterConditionFromCache();

        RetrofitUtils.getInstence().getFilterConditions(new RetrofitUtils.FilterConditionListener() {
            @Override
            public void onLoaded(FilterCondition filterCondition, String msg) {
                if (filterCondition != null && filterCondition.isValid()) {
                    Log.d(TAG, "load filter condition from server");

                    // Cached before it is shown: showing adds the "all" entries to the object.
                    cacheFilterCondition(filterCondition);
                    mView.showFilterConditions(filterCondition);
                    mLoadFCSucFromServer = true;
                }
            }
        });
    }

    private void loadFilterConditionFromCache() {
        // Checked here and again in the callback, because the server answer may arrive before the
        // asynchronous cache read finishes.
        if (mLoadFCSucFromServer) {
            return;
        }

        LruPersistent.getInstance().get(MyApplication.getApplication(), CACHE_FILTER_CONDITION, new LruPersistent.LoadListener() {
            @Override
            public void onLoaded(JSONArray json) {
                if (mLoadFCSucFromServer) {
                    return;
                }

                if (json == null || json.length() <= 0) {
                    return;
                }

                Log.d(TAG, "load filter condition from cache");

                try {
                    // Only the first array element is used, as a Gson string; a parse error is
                    // logged and the view stays unchanged.
                    FilterCondition filterCondition = gson.fromJson(json.getString(0), FilterCondition.class);
                    mView.showFilterConditions(filterCondition);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void cacheFilterCondition(FilterCondition filterCondition) {
        Log.d(TAG, "save filter condition to cache");

        JSONArray array = new JSONArray();
        array.put(gson.toJson(filterCondition));
        // Stored as a one-element array with the limit set to that length.
        LruPersistent.getInstance().put(MyApplication.getApplication(), CACHE_FILTER_CONDITION, array, array.length());
    }

    @Override
    public void refreshProducts(int cat2Id, int mallId, int tagId, String keyWord, int minPrice, int maxPrice) {
        // Cached products show first only until the server has answered once; later refreshes wait
        // for the server.
        loadProductsFromCache();

        RetrofitUtils.getInstence().getProducts(1, cat2Id, mallId, tagId, keyWord, minPrice, maxPrice,
                new RetrofitUtils.ProductListener() {
                    @Override
                    public void onLoaded(Product product, String msg) {
                        // For an invalid answer the view gets an empty list with isSame false, so
                        // it shows the no-results toast.
                        List<Product.Article> products = new ArrayList<Product.Article>();
                        boolean isSame = false;

                        if (product != null && product.isValid()) {
                            Log.d(TAG, "load product list from server");

                            mLoadProductsSucFromServer = true;
                            // Invalid articles are skipped, and URLs are made full before
                            // comparing and caching, so the cache holds full URLs.
                            for (Product.Article article : product.data.articles) {
                                if (article == null || !article.isValid()) {
                                    continue;
                                }

                                article.picPath = RetrofitUtils.getStaticResFullUrl(article.picPath);
                                article.url = RetrofitUtils.getPageFullUrl(article.url);
                                products.add(article);
                            }

                            // When CommonUtils.compareList finds the new list matches the previous
                            // one, for example on a pull to refresh with no changes, the view gets
                            // an empty list with isSame true, and mPage and the cache stay as they
                            // are.
                            if (CommonUtils.compareList(mLastRefreshProducts, products)) {
                                Log.d(TAG, "refresh same product list from server");
                                isSame = true;
                                products.clear();
                            } else {
                                Log.d(TAG, "refresh new product list from server");
                                // Page 1 has just arrived, so loading more continues at page 2.
                                mPage = 2;
                                mLastRefreshProducts.clear();
                                mLastRefreshProducts.addAll(products);

                                cacheProducts(products);
                            }
                        }

                        mView.refreshProducts(products, isSame);
                    }
                }
        );
    }

    @Override
    public void loadmoreProducts(int cat2Id, int mallId, int tagId, String keyWord, int minPrice, int maxPrice) {
        // mPage is incremented only when the page arrives, so a failed page is asked for again.
        RetrofitUtils.getInstence().getProducts(mPage, cat2Id, mallId, tagId, keyWord, minPrice, maxPrice,
                new RetrofitUtils.ProductListener() {
                    @Override
                    public void onLoaded(Product product, String msg) {
                        List<Product.Article> products = new ArrayList<Product.Article>();

                        // mPage advances for any valid answer, even when every article in it is
                        // skipped as invalid.
                        if (product != null && product.isValid()) {
                            mLoadProductsSucFromServer = true;
                            mPage++;
                            for (Product.Article article : product.data.articles) {
                                if (article == null || !article.isValid()) {
                                    continue;
                                }

                                article.picPath = RetrofitUtils.getStaticResFullUrl(article.picPath);
                                article.url = RetrofitUtils.getPageFullUrl(article.url);
                                products.add(article);
                            }
                        }

                        // An empty list reaches the view on failure too, where it shows the
                        // no-more toast.
                        mView.addmoreProducts(products);
                    }
                }
        );
    }

    /**
     * Cached products reach the view with isSame false. Any parse error drops the whole cached
     * list, since the view call follows the loop inside the try.
     */
    private void loadProductsFromCache() {
        if (mLoadProductsSucFromServer) {
            return;
        }

        LruPersistent.getInstance().get(MyApplication.getApplication(), CACHE_PRODUCT_LIST, new LruPersistent.LoadListener() {
            @Override
            public void onLoaded(JSONArray json) {
                if (mLoadProductsSucFromServer) {
                    return;
                }

                if (json == null || json.length() <= 0) {
                    return;
                }

                Log.d(TAG, "load product list from cache");

                List<Product.Article> products = new ArrayList<Product.Article>();
                try {
                    for (int i = 0; i < json.length(); ++i) {
                        String str = json.optString(i);
                        products.add(gson.fromJson(str, Product.Article.class));
                    }

                    mView.refreshProducts(products, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void cacheProducts(List<Product.Article> products) {
        Log.d(TAG, "save product list to cache");

        // One Gson string per article, with the limit set to the count of articles, so the cache
        // holds exactly the latest list.
        JSONArray data = new JSONArray();
        for (Product.Article article : products) {
            data.put(gson.toJson(article));
        }

        LruPersistent.getInstance().put(MyApplication.getApplication(), CACHE_PRODUCT_LIST, data, data.length());
    }

    @Override
    public void loadGuess() {
        // Runs on every focus change of the search box, so a request goes out each time.
        loadGuessFromCache();

        RetrofitUtils.getInstence().getGuess(new RetrofitUtils.GuessListener() {
            @Override
            public void onLoaded(Guess guess, String msg) {
                List<String> guesses = new ArrayList<String>();
                if (guess != null && guess.isValid()) {
                    // Empty strings are dropped before caching and showing.
                    for (String str : guess.data.guess) {
                        if (TextUtils.isEmpty(str))
                            continue;
                        guesses.add(str);
                    }
                    Log.d(TAG, "load guess from server");

                    mLoadGuessSucFromServer = true;
                    cacheGuesses(guesses);
                    // Only a valid answer reaches the view, so a failure keeps guesses already
                    // shown from the cache.
                    mView.showGuesses(guesses);
                }
            }
        });
    }

    private void cacheGuesses(List<String> guesses) {
        Log.d(TAG, "save guess list to cache");

        JSONArray array = new JSONArray();
        for (String str : guesses) {
            // Stored as Gson's quoted and escaped form, which fromJson reads back as the same
            // String.
            array.put(gson.toJson(str));
        }
        LruPersistent.getInstance().put(MyApplication.getApplication(), CACHE_GUESS, array, array.length());
    }

    private void loadGuessFromCache() {
        // Same double check as for filter options: here before the read, and again when the
        // asynchronous read returns.
        if (mLoadGuessSucFromServer) {
            return;
        }

        LruPersistent.getInstance().get(MyApplication.getApplication(), CACHE_GUESS, new LruPersistent.LoadListener() {
            @Override
            public void onLoaded(JSONArray json) {
                if (mLoadGuessSucFromServer) {
                    return;
                }

                if (json == null || json.length() <= 0) {
                    return;
                }

                Log.d(TAG, "load guess from cache");

                List<String> guesses = new ArrayList<>(json.length());
                try {
                    for (int i = 0; i < json.length(); ++i) {
                        String str = json.optString(i);
                        // Each entry is unquoted by Gson, undoing the toJson in cacheGuesses.
                        guesses.add(gson.fromJson(str, String.class));
                    }

                    mView.showGuesses(guesses);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
