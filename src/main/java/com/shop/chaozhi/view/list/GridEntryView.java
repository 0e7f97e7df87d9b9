/*
 * A GridView that shows a list of entries, each as a title and an image loaded with Glide, and
 * opens the detail page for an entry's url when it is tapped. The first call to setDataList
 * creates the private adapter and the click listener, and later calls reuse them. Each row's
 * ViewHolder is stored as the row view's tag and holds the entry last bound to it, so the click
 * handler reads the url from the tapped view itself.
 */
package com.shop.chaozhi.view.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.shop.chaozhi.DetailActivity;
import com.shop.chaozhi.R;
import com.shop.chaozhi.api.bean.GridItem;

import java.util.ArrayList;
import java.util.List;

public class GridEntryView extends GridView{
    public GridEntryView(Context context) {
        super(context);
    }

    public GridEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridEntryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GridEntryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setDataList(List<GridItem.Grid> dataList){
        // getAdapter is null until the first call, so the adapter and listener are installed only
        // once.
        GridAdapter adapter = (GridAdapter)getAdapter();
        if(adapter == null){
            adapter = new GridAdapter(getContext());
            setAdapter(adapter);
            setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Object vtag = view.getTag();
                    // Rows that carry no ViewHolder tag are ignored.
                    if(vtag == null || !(vtag instanceof GridAdapter.ViewHolder)){
                        return;
                    }

                    gotoDetailPage(((GridAdapter.ViewHolder) vtag).data.url);
                }
            });
        }
        adapter.setDataList(dataList);
    }

    private void gotoDetailPage(String url) {
        DetailActivity.show(getContext(), url);
    }

    private static class GridAdapter    extends BaseAdapter {
        private List<GridItem.Grid> mDataList;
        private Context mContext;

        public GridAdapter(Context context){
            mContext = context;
        }

        public void setDataList(List<GridItem.Grid> dataList){
            // The internal list is created on the first call, sized to the incoming list, and the
            // same instance is kept afterwards.
            if(mDataList == null){
                mDataList = new ArrayList<>(dataList.size());
            }
            // List equality compares the elements in order, so passing the same entries again
            // skips the copy and the redraw.
            if(mDataList.equals(dataList)){
                return;
            }
            // The entries are copied rather than the reference kept, so later changes to the
            // caller's list do not reach the grid until setDataList is called again.
            mDataList.clear();
            mDataList.addAll(dataList);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDataList != null ? mDataList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mDataList != null ? mDataList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view already has its holder in its tag, so the layout is inflated only
            // for new rows.
            if(convertView == null){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.homepage_grid_item, parent, false);
                holder = new ViewHolder();
                holder.itemImg = convertView.findViewById(R.id.image);
                holder.itemTitle = convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }

            GridItem.Grid dat = mDataList.get(position);
            // The holder is rebound on every call, so after recycling, the click handler sees the
            // entry now shown rather than an old one.
            holder.data = dat;
            holder.itemTitle.setText(dat.title);
            // The placeholder shows while the image loads and again if loading fails.
            Glide.with(mContext)
                    .load(dat.picUrl)
                    .placeholder(R.drawable.default_img_placeholder)
                    .error(R.drawable.default_img_placeholder)
                    .fitCenter()
                    .into(holder.itemImg);
            return convertView;
        }

        class ViewHolder{
            GridItem.Grid data;
            ImageView itemImg;
            TextView itemTitle;
        }
    }
}
