/*
 * Declares the Retrofit GET endpoints that the app calls; each method returns an unexecuted Call
 * that the caller must enqueue or execute. Every path is relative and carries the fixed query
 * ch=app, so Retrofit resolves it against the base URL set when the Retrofit instance is built.
 * @Query arguments are appended after the fixed query.
 */
package com.shop.chaozhi.api;

import com.shop.chaozhi.api.bean.ActivityPage;
import com.shop.chaozhi.api.bean.BaseResponse;
import com.shop.chaozhi.api.bean.FilterCondition;
import com.shop.chaozhi.api.bean.GridItem;
import com.shop.chaozhi.api.bean.Guess;
import com.shop.chaozhi.api.bean.Product;
import com.shop.chaozhi.api.bean.Top;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * 搜索筛选的分类列表接口
     */
    @GET("filters?level=2&ch=app")
    Call<FilterCondition> getFilterConditions();

    /**
     * Parses into the same Top type as getTops.
     */
    @GET("suggest?ch=app")
    Call<Top> getSuggestKeywords();

    @GET("tops?ch=app")
    Call<Top> getTops();

    @GET("guess?ch=app")
    Call<Guess> getGuess(@Query("token") String token);

    /**
     * 商户列表或商品列表接口
     */
    @GET("json_more?ch=app")
    Call<Product> getProducts(@Query("p") int pageIndex, @Query("category") int category, @Query("mall") int mall,
                              @Query("tag") int tag,
                              @Query("key") String keyword
    );

    /**
     * Same endpoint as getProducts, plus the two price bounds.
     */
    @GET("json_more?ch=app")
    Call<Product> getProductsWidthPrice(@Query("p") int pageIndex, @Query("category") int category, @Query("mall") int mall,
                              @Query("tag") int tag,
                              @Query("key") String keyword,
                                          @Query("minPrice") int minPrice,
                                          @Query("maxPrice") int maxPrice
    );

    /**
     * 收藏，取消收藏接口
     */
    @GET("favorite?ch=app")
    Call<BaseResponse> addFavorite(@Query("id") String id, @Query("action") String action, @Query("token") String token);

    /**
     * 浏览历史列表接口
     */
    @GET("history_list?ch=app")
    Call<Product> getHistoryList(@Query("p") int index, @Query("token") String token);

    /**
     * 收藏列表接口
     */
    @GET("favorite_list?ch=app")
    Call<Product> getFavoriteList(@Query("p") int index, @Query("token") String token);

    /**
     * 启动广告页接口
     */
    @GET("activity?ch=app&appID=app-startup")
    Call<ActivityPage> getActivity(@Query("token") String token);

    /**
     * Subpath "app/grid" is resolved under the base URL's last directory segment.
     */
    @GET("app/grid?ch=app")
    Call<GridItem> getGrid(@Query("token") String token);

}
