/*
 * Shows the user-center screen: a header with avatar and name, a logout button visible only when
 * logged in, and two tabs whose child fragments come from ListFragment.PagerAdapter. The header is
 * drawn from UserCenterManager's stored state by updateUserInfo. That method runs once when the
 * view is created and again whenever EventDispatcher delivers a login-state or phone change to the
 * inner handler, which is registered from attach to detach.
 */
package com.shop.chaozhi.page.user;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;
import com.shop.chaozhi.R;
import com.shop.chaozhi.util.EventDispatcher;
import com.shop.chaozhi.view.BaseFragment;
import com.shop.chaozhi.view.systemBarTint.SystemBarManager;

import org.greenrobot.eventbus.Subscribe;

public class UsercenterFragment extends BaseFragment {
    private static final String TAG = "UsercenterFragment";

    private View mLogout;
    /**
     * A separate inner object is the subscriber, so the fragment itself is not registered with
     * EventDispatcher. Both subscriber methods just redraw the header.
     */
    private EventHandler mEventHandler = new EventHandler();

    private View mUserInfo;
    private ImageView mHeader;
    private TextView mName;

    private ListFragment.PagerAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_usercenter, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SystemBarManager.immersiveView(view.findViewById(R.id.toolbar));

        mLogout = view.findViewById(R.id.logout);
        mLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserCenterManager.getInstance().logout();
            }
        });

        mUserInfo = view.findViewById(R.id.user_info);
        mHeader = view.findViewById(R.id.header);
        mName = view.findViewById(R.id.name);

        // updateUserInfo uses mLogout, mHeader, mName and mUserInfo, so it has to run after the
        // findViewById calls above.
        updateUserInfo();

        initDataListView(view);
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

    /**
     * Passes hide or show on to every pager child in one transaction, so the children match this
     * fragment's hidden state. It relies on mAdapter having been set by initDataListView.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (hidden) {
                transaction.hide(mAdapter.getItem(i));
            } else {
                transaction.show(mAdapter.getItem(i));
            }
        }                        
        transaction.commit();
    }

    /**
     * Refreshes header, name, and click behaviour from the stored state; runs on creation, on
     * every login event and when a phone is bound.
     */
    private void updateUserInfo() {
        boolean logined = UserCenterManager.getInstance().isLogined();

        mLogout.setVisibility(logined ? View.VISIBLE : View.GONE);

        if (logined) {
            String headImg = UserCenterManager.getInstance().getHeadImageUrl();
            // Glide shows the avatar drawable while loading, on a load error and when headImg is
            // null, and crops the image to a circle.
            Glide.with(getContext()).load(headImg).apply(RequestOptions.circleCropTransform())
                    .placeholder(R.drawable.avatar)
                    .error(R.drawable.avatar)
                    .fallback(R.drawable.avatar)
                    .into(mHeader);

            // The name falls back from the masked phone to the Weixin nickname to the nickname.
            // For example, a Weixin login with no phone stored shows the Weixin nickname.
            String name = UserCenterManager.getInstance().getUserPhone();
            if (TextUtils.isEmpty(name)) {
                name = UserCenterManager.getInstance().getWeixin();
                if (TextUtils.isEmpty(name)) {
                    name = UserCenterManager.getInstance().getNickName();
                }
            }
            mName.setText(name);
            // Removing the click listener makes the header do nothing while logged in.
            mUserInfo.setOnClickListener(null);
        } else {
            mHeader.setImageResource(R.drawable.avatar_default);
            mName.setText(R.string.user_center_not_login);
            mUserInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Login is checked again at click time, because the state may have changed
                    // since the listener was set.
                    if (!UserCenterManager.getInstance().isLogined()) {
                        LoginActivity.show(getContext(), LoginActivity.State.LOGIN, null);
                    }
                }
            });
        }
    }

    private void initDataListView(View view) {
        TabLayout tabLayout = view.findViewById(R.id.tab_title);
        ViewPager viewPager = view.findViewById(R.id.tab_content);
        mAdapter = new ListFragment.PagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(mAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Tabs 0 and 1 get the same custom layout, filled by updateTabView. This expects the
        // adapter to supply at least two pages.
        tabLayout.getTabAt(0).setCustomView(R.layout.fragment_usercenter_tabtitle);
        updateTabView(tabLayout.getTabAt(0).getCustomView(), R.string.user_center_tab_faorite, R.drawable.user_center_favorite);

        tabLayout.getTabAt(1).setCustomView(R.layout.fragment_usercenter_tabtitle);
        updateTabView(tabLayout.getTabAt(1).getCustomView(), R.string.user_center_tab_history, R.drawable.user_center_history);
    }

    private void updateTabView(View v, int textRes, int iconRes) {
        ImageView icon = v.findViewById(R.id.icon);
        icon.setImageResource(iconRes);

        TextView text = v.findViewById(R.id.text);
        text.setText(textRes);
    }

    private class EventHandler {
        @Subscribe
        public void onLoginStateChanged(EventUserLogin event) {
            updateUserInfo();
        }

        @Subscribe
        public void onPhoneChanged(EventPhoneChange event) {
            updateUserInfo();
        }
    }
}
