/*
 * Shows a product list of one data type, Favorite or History, in a recycler view, and drives it
 * through a ListPresenter. The nested PagerAdapter builds one fragment per type and sets its type
 * before the view exists, because onViewCreated passes mDataType into the new presenter. Resuming,
 * showing again after more than 100 seconds hidden, or a login event restarts the list from page
 * one. Scrolling to the end asks the presenter for the next page, which is appended.
 */
package com.shop.chaozhi.page.user;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.shop.chaozhi.R;
import com.shop.chaozhi.api.bean.Product;
import com.shop.chaozhi.util.EventDispatcher;
import com.shop.chaozhi.view.BaseFragment;
import com.shop.chaozhi.view.list.CommonRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class ListFragment extends BaseFragment implements ListContract.View {

    private EventHandler mEventHandler = new EventHandler();
    private CommonRecyclerView mRecyclerView;
    private ListPresenter mPresenter;
    private ListPresenter.DataType mDataType;
    private long mLastTime;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_usercenter_tab, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.list_view);
        // Loading more first marks the list as loading, then asks for the next page with isLoad
        // true so the results are appended rather than replacing the list.
        mRecyclerView.setLoadMoreListener(new CommonRecyclerView.LoadMoreListener() {
            @Override
            public void loadMore() {
                mRecyclerView.notifyStartLoading();
                mPresenter.loadData(true);
            }
        });
        // mDataType must already be set here. A fragment built without setDataType passes null,
        // which the presenter reads as History because it checks only for Favorite.
        mPresenter = new ListPresenter(this, mDataType);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventDispatcher.register(mEventHandler);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventDispatcher.unregister(mEventHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume resets paging to page one and replaces the shown list.
        mPresenter.start();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            mLastTime = System.currentTimeMillis();
        } else {
            // mLastTime is stamped on hide. For example, hidden at t and shown at t+120000 ms
            // passes the 100000 ms window and reloads, while t+50000 keeps the current list.
            // mLastTime starts at 0, so a show with no earlier hide always reloads.
            if (System.currentTimeMillis() > mLastTime + 100000) {
                mPresenter.start();
            }
        }
    }

    @Override
    public void showData(List<Product.Article> products, boolean isLoad) {
        // An appended page keeps the old items even when it is empty. A fresh load clears the list
        // when empty and replaces it otherwise.
        if (isLoad) {
            mRecyclerView.addProductList(products);
        } else if (products.isEmpty()) {
            mRecyclerView.clearProductList();
        } else {
            mRecyclerView.setProductList(products);
        }
    }

    @Override
    public boolean isActive() {
        // The view counts as active while the fragment is added to its activity.
        return isAdded();
    }

    static class PagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments = new ArrayList<>(2);

        public PagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
            ListFragment tab1 = new ListFragment();
            tab1.setDataType(ListPresenter.DataType.Favorite);
            fragments.add(tab1);
            ListFragment tab2 = new ListFragment();
            tab2.setDataType(ListPresenter.DataType.History);
            fragments.add(tab2);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position past the two built tabs gives null.
            return position < fragments.size() ? fragments.get(position) : null;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    private void setDataType(ListPresenter.DataType dataType) {
        mDataType = dataType;
    }

    private class EventHandler {
        @Subscribe
        public void onLoginStateChanged(EventUserLogin event) {
            // The list is cleared at once, so items from before the login change don't stay on
            // screen while the restart fetches page one.
            mRecyclerView.clearProductList();
            mPresenter.start();
        }
    }
}
