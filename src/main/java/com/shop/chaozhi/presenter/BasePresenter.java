package com.shop.chaozhi.presenter;

/**
 * Base of every Contract's Presenter.
 */
public interface BasePresenter {
    /**
     * Loads what the view shows first; views call it again to reload.
     */
    void start();
}
