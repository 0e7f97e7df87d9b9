/*
 * Shows the product list as a screen of its own: show starts it, and onCreate puts a new
 * ProductListFragment, flagged as a second page, into the content container. Back presses go to
 * that fragment first and close the activity only when it does not consume them.
 */
package com.shop.chaozhi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.shop.chaozhi.page.productlist.ProductListFragment;
import com.shop.chaozhi.view.BaseActivity;

public class SearchListActivity extends BaseActivity {
    ProductListFragment mFragment;

    static public void show(Context context) {
        Intent intent = new Intent(context, SearchListActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_list);
        this.initProductListFragment();
    }

    private void initProductListFragment() {
        mFragment = new ProductListFragment();
        mFragment.setSecondPage(true);

        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // replace clears whatever the container holds, including a fragment restored after
        // recreation, so only the new one remains.
        transaction.replace(R.id.content, mFragment);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        if (mFragment != null && mFragment.onBackPressed())
            return;

        super.onBackPressed();
    }
}
