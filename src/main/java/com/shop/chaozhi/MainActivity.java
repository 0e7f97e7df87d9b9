/*
 * Runs the main screen: a bottom navigation bar switches among four tab fragments sharing one
 * container, and onCreate also starts statistics, permission requests and push, and may load an
 * activity dialog. Every tab change goes through selectView, which hides each created tab and then
 * adds or shows the chosen one, recording it in mCurrentFragment so back presses reach it first. A
 * "notification" extra, on the launch intent or on one delivered through onNewIntent, is read as
 * JSON and opens its url in DetailActivity. MainActivityPresenter fetches the dialog content and
 * calls back showActivity.
 */
package com.shop.chaozhi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mobstat.StatService;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.shop.chaozhi.api.bean.ActivityPage;
import com.shop.chaozhi.page.home.HomeFragment;
import com.shop.chaozhi.page.mall.MallFragment;
import com.shop.chaozhi.page.productlist.ProductListFragment;
import com.shop.chaozhi.page.user.LoginActivity;
import com.shop.chaozhi.page.user.UserCenterManager;
import com.shop.chaozhi.page.user.UsercenterFragment;
import com.shop.chaozhi.util.DailyLimitedTasks;
import com.shop.chaozhi.util.DeviceInfoUtils;
import com.shop.chaozhi.util.Log;
import com.shop.chaozhi.util.PermissionUtils;
import com.shop.chaozhi.view.BaseActivity;
import com.shop.chaozhi.view.BaseFragment;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements MainActivityContract.View {
    static private final String TAG = "MainActivity";
    /**
     * Set in onCreate and cleared in onDestroy; getInstance returns null while no instance is
     * alive.
     */
    static private MainActivity sInstance = null;

    /**
     * Tabs by index: mFragMain 0, mFragFaxian 1, mMallFragment 2, mFragUsercenter 3, and these
     * digits are also their fragment tags; each stays null until its tab is first selected or it
     * is found again after a restore.
     */
    private Fragment mFragMain, mFragFaxian, mFragUsercenter, mMallFragment;
    /**
     * The tab shown last, which gets back presses first; selectView casts every tab to
     * BaseFragment, so each tab class must extend it.
     */
    private BaseFragment mCurrentFragment;

    public static MainActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;

        setContentView(R.layout.activity_main);
        // Tabs restored with a saved state are taken up again instead of adding new ones on top.
        FragmentManager fm = getSupportFragmentManager();
        // These tags must match those given to transaction.add in selectView, or a restored tab
        // would be missed and added a second time.
        mFragMain = fm.findFragmentByTag("0");
        mFragFaxian = fm.findFragmentByTag("1");
        mMallFragment = fm.findFragmentByTag("2");
        mFragUsercenter = fm.findFragmentByTag("3");
        BottomNavigationView navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        navView.setSelectedItemId(R.id.navigation_home);
        // A null tint list draws the menu icons in their own colours.
        navView.setItemIconTintList(null);
        // Turns off the bar's shifting behaviour through the reflection helper below.
        BottomNavigationViewHelper.disableShiftingMode(navView);

        // The screen always opens on home, even after a restore with another tab open, because
        // selectView hides every found tab before showing index 0.
        this.selectView(0);
        StatService.start(this);
        PermissionUtils.requestPermissions(this);

        dealNewIntent(getIntent());

        PushManager.startWork(getApplicationContext(),
                0,
                DeviceInfoUtils.getMetaValue(this, "api_key"));

        // The presenter is created only when DailyLimitedTasks allows the "activity" task;
        // showRedPacket records each showing under the same key with addCount.
        if (DailyLimitedTasks.getInstance().canRun("activity", 1)) {
            MainActivityPresenter presenter = new MainActivityPresenter(this);
            presenter.loadActivity();
        }
    }

    @Override
    public void showActivity(ActivityPage.activity activityContent) {
        showRedPacket(activityContent);
    }

    /**
     * The presenter checks this before it shows anything, so a late reply does not open a dialog
     * on an ending activity.
     */
    @Override
    public boolean isActive() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Shows one image: joinedImg for a logged-in user and joiningImg otherwise, with red_packet
     * while loading and on failure. Tapping it opens the url in DetailActivity when the user is
     * logged in, or the login screen with the url passed along when not, and then closes the
     * dialog.
     */
    private void showRedPacket(final ActivityPage.activity activityContent) {
        // Recorded when the dialog appears, so a dialog closed without a tap still counts.
        DailyLimitedTasks.getInstance().addCount("activity");
        View layoutView = View.inflate(this, R.layout.dialog_red_packet, null);
        final Dialog dialog = new Dialog(this, R.style.custom_dialog);
        dialog.setContentView(layoutView);
        dialog.show();

        ImageView close = layoutView.findViewById(R.id.close);
        ImageView image = layoutView.findViewById(R.id.image);
        if (UserCenterManager.getInstance().isLogined())
            Glide.with(this).load(activityContent.joinedImg).placeholder(R.drawable.red_packet).error(R.drawable.red_packet).into(image);
        else
            Glide.with(this).load(activityContent.joiningImg).placeholder(R.drawable.red_packet).error(R.drawable.red_packet).into(image);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login state is read again at tap time, so it can differ from the image chosen
                // when the dialog opened.
                if (!UserCenterManager.getInstance().isLogined()) {
                    LoginActivity.show(MainActivity.this, LoginActivity.State.LOGIN, activityContent.url);
                } else {
                    DetailActivity.show(MainActivity.this, activityContent.url);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Notifications for the running instance arrive here; the new intent is passed on because
     * getIntent still returns the original one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        dealNewIntent(intent);
    }

    /**
     * Expects the "notification" extra to be JSON object text such as {"url": ...}. It returns
     * quietly on a null intent, a missing or empty extra, or a missing or JSON-null url; malformed
     * JSON only prints a stack trace.
     */
    private void dealNewIntent(Intent intent) {
        if (intent == null)
            return;

        String content = intent.getStringExtra("notification");

        if (TextUtils.isEmpty(content))
            return;

        Log.d(TAG, "notification:" + content);
        try {
            JSONObject response = new JSONObject(content);
            if (response.isNull("url"))
                return;

            String url = response.getString("url");
            DetailActivity.show(this, url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one transaction that hides every created tab, then adds the chosen one on first use,
     * tagged with its index, or shows it if it already exists. Tabs are never removed, so each
     * keeps its state between switches; an index outside 0 to 3 leaves all tabs hidden and
     * mCurrentFragment unchanged.
     */
    private void selectView(int index) {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        this.hideFragments(transaction);

        switch (index) {
            case 0:
                if (mFragMain == null) {
                    mFragMain = new HomeFragment();
                    transaction.add(R.id.content, mFragMain, "0");
                } else {
                    transaction.show(mFragMain);
                }
                mCurrentFragment = (BaseFragment) mFragMain;
                break;
            case 1:
                if (mFragFaxian == null) {
                    mFragFaxian = new ProductListFragment();
                    transaction.add(R.id.content, mFragFaxian, "1");
                } else {
                    transaction.show(mFragFaxian);
                }
                mCurrentFragment = (BaseFragment) mFragFaxian;
                break;
            case 2:
                if (mMallFragment == null) {
                    mMallFragment = new MallFragment();
                    transaction.add(R.id.content, mMallFragment, "2");
                } else {
                    transaction.show(mMallFragment);
                }
                mCurrentFragment = (BaseFragment) mMallFragment;
                break;
            case 3:
                if (mFragUsercenter == null) {
                    mFragUsercenter = new UsercenterFragment();
                    transaction.add(R.id.content, mFragUsercenter, "3");
                } else {
                    transaction.show(mFragUsercenter);
                }
                mCurrentFragment = (BaseFragment) mFragUsercenter;
                break;
        }

        transaction.commit();
    }

    /**
     * Maps the four item ids to indices 0 to 3; returning true marks the item selected, and an
     * unknown id returns false so the selection stays where it was.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    selectView(0);
                    return true;
                case R.id.navigation_dashboard:
                    selectView(1);
                    return true;
                case R.id.navigation_mall:
                    selectView(2);
                    return true;
                case R.id.navigation_notifications:
                    selectView(3);
                    return true;
            }
            return false;
        }
    };

    @Override
    public void onBackPressed() {
        // A tab returning true has consumed the press; otherwise the default back handling runs.
        if (mCurrentFragment != null && mCurrentFragment.onBackPressed()) {
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // Moves the whole task to the background instead of finishing, so a call to finish leaves
        // this activity and its tabs alive.
        moveTaskToBack(true);
    }

    private void hideFragments(FragmentTransaction transaction) {
        if (mFragMain != null) {
            transaction.hide(mFragMain);
        }

        if (mFragFaxian != null) {
            transaction.hide(mFragFaxian);
        }

        if (mMallFragment != null) {
            transaction.hide(mMallFragment);
        }

        if (mFragUsercenter != null) {
            transaction.hide(mFragUsercenter);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Changes private settings of the material bottom navigation views through reflection.
     */
    private static class BottomNavigationViewHelper {
        /**
         * Clears the menu view's private mShiftingMode field, then turns shifting off on each item
         * and re-applies its checked state so it redraws. It assumes the bar's first child is the
         * menu view and that all of its children are item views; if the field is absent, the
         * caught NoSuchFieldException ends the method before the loop runs.
         */
        @SuppressLint("RestrictedApi")
        public static void disableShiftingMode(BottomNavigationView view) {
            try {
                BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
                Field field = BottomNavigationMenuView.class.getDeclaredField("mShiftingMode");

                field.setAccessible(true);
                field.setBoolean(menuView, false);
                field.setAccessible(false);

                for (int i = 0; i < menuView.getChildCount(); i++) {
                    BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                    item.setShifting(false);
                    item.setChecked(item.getItemData().isChecked());
                }

            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            }
        }

        @SuppressLint("RestrictedApi")
        public static void disableItemScale(BottomNavigationView view) {
            try {
                BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
                Field largeLabel = BottomNavigationItemView.class.getDeclaredField("mLargeLabel");
                Field smallLabel = BottomNavigationItemView.class.getDeclaredField("mSmallLabel");
                Field shiftAmount = BottomNavigationItemView.class.getDeclaredField("mShiftAmount");
                Field scaleUpFactor = BottomNavigationItemView.class.getDeclaredField("mScaleUpFactor");
                Field scaleDownFactor = BottomNavigationItemView.class.getDeclaredField("mScaleDownFactor");
                smallLabel.setAccessible(true);
                largeLabel.setAccessible(true);
                shiftAmount.setAccessible(true);
                scaleUpFactor.setAccessible(true);
                scaleDownFactor.setAccessible(true);
                float scale = view.getResources().getDisplayMetrics().scaledDensity;
                for (int i = 0; i < menuView.getChildCount(); i++) {
                    BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                    TextView large = (TextView) largeLabel.get(item);
                    TextView small = (TextView) smallLabel.get(item);
                    float smallSize = small.getTextSize();
                    smallSize = smallSize / scale + 0.5f;
                    large.setTextSize(smallSize);
                    shiftAmount.set(item, 0);
                    scaleUpFactor.set(item, 1f);
                    scaleDownFactor.set(item, 1f);
                    item.setChecked(item.getItemData().isChecked());
                }

            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy so getInstance stops returning this instance once
        // destruction begins.
        sInstance = null;
        super.onDestroy();
    }
}
