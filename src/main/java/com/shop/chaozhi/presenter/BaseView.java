package com.shop.chaozhi.presenter;

/**
 * Base of every Contract's View.
 *
 * @param <T> the presenter type of the contract
 */
public interface BaseView<T> {
    /**
     * Whether the view can still be updated, so a late answer can be dropped.
     */
    boolean isActive();
}
