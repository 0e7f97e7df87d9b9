/*
 * Pairs the main screen with its presenter: the presenter's loadActivity fetches the activity
 * content and hands it to the view's showActivity.
 */
package com.shop.chaozhi;

import com.shop.chaozhi.api.bean.ActivityPage;
import com.shop.chaozhi.presenter.BasePresenter;
import com.shop.chaozhi.presenter.BaseView;

public interface MainActivityContract {
    interface View extends BaseView<MainActivityContract.Presenter> {
        void showActivity(ActivityPage.activity content);
    }

    interface Presenter extends BasePresenter {
        void loadActivity();
    }
}
