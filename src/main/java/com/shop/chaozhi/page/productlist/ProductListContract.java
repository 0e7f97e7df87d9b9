/*
 * MVP contract for the product list screen: the Presenter loads filter conditions, guesses and
 * product pages filtered by category, mall, tag, keyword and price range. The View receives these
 * through its matching show, refresh and add-more methods.
 */
package com.shop.chaozhi.page.productlist;

import com.shop.chaozhi.api.bean.FilterCondition;
import com.shop.chaozhi.api.bean.Product;
import com.shop.chaozhi.presenter.BasePresenter;
import com.shop.chaozhi.presenter.BaseView;

import java.util.List;

public interface ProductListContract {

    interface View extends BaseView<Presenter>{
        void showFilterConditions(FilterCondition condition);

        void refreshProducts(List<Product.Article> articles,boolean hasNext);

        void addmoreProducts(List<Product.Article> articles);

        void showGuesses(List<String> guesses);
    }

    interface Presenter extends BasePresenter{

        void loadFilterConditions();

        void refreshProducts(int categoryId, int mallId, int tagId, String keyword, int minPrice, int maxPrice);

        void loadmoreProducts(int categoryId, int mallId, int tagId, String keyword, int minPrice, int maxPrice);

        void loadGuess();
    }
}
