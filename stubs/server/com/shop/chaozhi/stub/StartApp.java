/*
 * The host's part of the README's start command (mvn -B test -Dtest=StartApp): starts the
 * stand-in server, launches the app from its launcher activity in Robolectric as Android would,
 * taps "agree" on the first-run dialog as a new user would, waits for MainActivity and prints what
 * the Home tab lists.
 */
package com.shop.chaozhi.stub;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.shop.chaozhi.MainActivity;
import com.shop.chaozhi.R;
import com.shop.chaozhi.SplashActivity;
import com.shop.chaozhi.view.banner.BannerLayout;
import com.shop.chaozhi.view.list.GridEntryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server at " + AppHost.server().baseUrl());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.agree).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        RecyclerView list = main.findViewById(R.id.list_view);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        AppHost.idleUntil(() -> adapter.getItemCount() > 3);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            if (row.findViewById(R.id.banner) != null) {
                BannerLayout banner = row.findViewById(R.id.banner);
                System.out.println("banners: " + ((ViewPager) banner.getChildAt(0)).getAdapter().getCount());
            } else if (row instanceof GridEntryView) {
                BaseAdapter grid = (BaseAdapter) ((GridEntryView) row).getAdapter();
                for (int g = 0; g < grid.getCount(); g++) {
                    View cell = grid.getView(g, null, (GridEntryView) row);
                    System.out.println("grid: " + ((TextView) cell.findViewById(R.id.text)).getText());
                }
            } else if (row.findViewById(R.id.title) != null) {
                System.out.println("product: " + ((TextView) row.findViewById(R.id.title)).getText()
                        + "  " + ((TextView) row.findViewById(R.id.price)).getText());
            }
        }
    }
}
