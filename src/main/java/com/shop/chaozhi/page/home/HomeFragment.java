/*
 * Hosts the home screen: inflates the layout, wires search, load-more and pull-to-refresh to a
 * HomePresenter, and renders what the presenter pushes back into a CommonRecyclerView. Each user
 * trigger first marks the list as loading, then asks the presenter, whose asynchronous results
 * come back through the HomeContract.View methods. Loading on resume is throttled by mLastTime,
 * and isActive lets the presenter drop results once the fragment is no longer added.
 */
package com.shop.chaozhi.page.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.shop.chaozhi.R;
import com.shop.chaozhi.SearchListActivity;
import com.shop.chaozhi.api.bean.GridItem;
import com.shop.chaozhi.api.bean.Product;
import com.shop.chaozhi.api.bean.Top;
import com.shop.chaozhi.util.DailyLimitedTasks;
import com.shop.chaozhi.view.BaseFragment;
import com.shop.chaozhi.view.list.CommonRecyclerView;
import com.shop.chaozhi.view.systemBarTint.SystemBarManager;

import java.util.List;

public class HomeFragment extends BaseFragment implements HomeContract.View {
    private HomeContract.Presenter mPresenter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CommonRecyclerView mRecyclerView;
    /**
     * Wall-clock milliseconds of the last resume-triggered load; 0 means none yet.
     */
    private long mLastTime;

    public HomeFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SystemBarManager.immersiveView(view.findViewById(R.id.toolbar));
        view.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchListActivity.show(getContext());
            }
        });
        mRecyclerView = view.findViewById(R.id.list_view);
        mRecyclerView.setLoadMoreListener(new CommonRecyclerView.LoadMoreListener() {
            @Override
            public void loadMore() {
                // Tell the list a load is under way before the request starts; the presenter
                // answers later through addmoreProducts.
                mRecyclerView.notifyStartLoading();
                mPresenter.loadmoreProducts();
            }
        });
        mRecyclerView.setupFloatActionButton(view.findViewById(R.id.float_action_button));
        mSwipeRefreshLayout = view.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.selected_color);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refreshes all three sections, the same calls the presenter's start makes
                // on resume.
                mRecyclerView.notifyStartLoading();
                mPresenter.refreshBanners();
                mPresenter.refreshGrids();
                mPresenter.refreshProducts(true);
            }
        });
        init();
    }

    private void init() {
        // Must run before any listener fires, since every listener calls mPresenter. A new view
        // and presenter start empty, so the next resume loads even within the minute.
        mPresenter = new HomePresenter(this);
        mLastTime = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload at most once per minute of resumes; mLastTime starts at 0, also for a new view,
        // so the first resume always loads.
        if ((System.currentTimeMillis() > mLastTime + DailyLimitedTasks.MILLISECONDS_IN_MINUTE)) { // 1分钟
            mRecyclerView.notifyStartLoading();
            mPresenter.start();
            mLastTime = System.currentTimeMillis();
        }
    }

    @Override
    public void showBanners(List<Top.Article> bannerUrls) {
        mRecyclerView.setBannerUrls(bannerUrls);
        // Each of the three refresh results ends the pull spinner, so it stops on whichever
        // section arrives first.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void showGrids(List<GridItem.Grid> gridItems) {
        mRecyclerView.setGridDataList(gridItems);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void refreshProducts(List<Product.Article> productList) {
        mRecyclerView.setProductList(productList);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void addmoreProducts(List<Product.Article> productList) {
        mRecyclerView.addProductList(productList);
        // Only an empty or null page tells the user there is nothing more; the list is given the
        // page either way.
        if (productList == null || productList.isEmpty()) {
            showToast(R.string.loadmore_no);
        }
    }

    @Override
    public boolean isActive() {
        // Presenter callbacks check this before touching the view, so results arriving after the
        // fragment is detached are dropped.
        return isAdded();
    }

    private void showToast(int rid) {
        Toast.makeText(getContext(), rid, Toast.LENGTH_SHORT).show();
    }
}
