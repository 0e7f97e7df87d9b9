/*
 * Declares the home screen's view and presenter pair: the presenter fetches banners, grids and
 * product pages, and pushes each result to the view through the matching show, refresh or add
 * method.
 */
package com.shop.chaozhi.page.home;

import com.shop.chaozhi.api.bean.GridItem;
import com.shop.chaozhi.api.bean.Product;
import com.shop.chaozhi.api.bean.Top;
import com.shop.chaozhi.presenter.BasePresenter;
import com.shop.chaozhi.presenter.BaseView;

import java.util.List;

public interface HomeContract {
    interface View extends BaseView<Presenter> {
        public void showBanners(List<Top.Article> bannerUrls);

        public void showGrids(List<GridItem.Grid> gridItems);

        public void refreshProducts(List<Product.Article> productList);

        /**
         * Receives a later page to append; the list is empty when that page failed or held nothing
         * valid.
         */
        public void addmoreProducts(List<Product.Article> productList);
    }

    interface Presenter extends BasePresenter {

        public void refreshBanners();

        public void refreshGrids();

        public void refreshProducts(boolean fromServer);
        public void loadmoreProducts();
    }
}
