/*
 * Declares the user-service endpoints as Retrofit calls; each one POSTs a caller-built body to a
 * path relative to the client's base URL and returns the raw, unparsed response body.
 */
package com.shop.chaozhi.page.user.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ApiService {

    @POST("sendverifycode")
    Call<ResponseBody> sendVrifyCode(@Body RequestBody body);

    @POST("user/login")
    Call<ResponseBody> login(@Body RequestBody body);

    @POST("user/logout")
    Call<ResponseBody> logout(@Body RequestBody body);

    @POST("bind/phone")
    Call<ResponseBody> bindPhone(@Body RequestBody body);

    @POST("bind/wx")
    Call<ResponseBody> bindWX(@Body RequestBody body);

    @POST("update/user")
    Call<ResponseBody> updateUserInfo(@Body RequestBody body);

}
