/*
 * Fetches the content for the main screen's activity dialog and hands it to the view. loadActivity
 * asks RetrofitUtils for it with a callback. The callback ignores a null or invalid response, or
 * one that arrives after the view stopped being active. Otherwise it turns the page url and both
 * image paths into full urls before calling showActivity.
 */
package com.shop.chaozhi;

import com.shop.chaozhi.api.RetrofitUtils;
import com.shop.chaozhi.api.bean.ActivityPage;

public class MainActivityPresenter implements MainActivityContract.Presenter {
    private MainActivityContract.View mView;

    public MainActivityPresenter(MainActivityContract.View view) {
        mView = view;
    }

    @Override
    public void start() {

    }

    @Override
    public void loadActivity() {
        RetrofitUtils.getInstence().getActivity(new RetrofitUtils.GetActivityListener() {
            @Override
            public void onLoaded(ActivityPage response, String errMSg) {
                if (response == null || !response.isValid() || !mView.isActive())
                    return;

                /*fix activity's url*/
                response.data.activity.url = RetrofitUtils.getPageFullUrl(response.data.activity.url);
                response.data.activity.joinedImg = RetrofitUtils.getStaticResFullUrl(response.data.activity.joinedImg);
                response.data.activity.joiningImg = RetrofitUtils.getStaticResFullUrl(response.data.activity.joiningImg);
                mView.showActivity(response.data.activity);
            }
        });
    }
}
