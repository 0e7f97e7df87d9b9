/*
 * Pairs a list view with its presenter. The presenter's loadData(isLoad) ends in showData with the
 * same flag, where true means a further page to append.
 */
package com.shop.chaozhi.page.user;

import com.shop.chaozhi.api.bean.Product;
import com.shop.chaozhi.presenter.BasePresenter;
import com.shop.chaozhi.presenter.BaseView;

import java.util.List;

public interface ListContract {
    interface View extends BaseView<Presenter> {
        void showData(List<Product.Article> products, boolean isLoad);
    }

    interface Presenter extends BasePresenter {
        void loadData(boolean isLoad);
    }
}
