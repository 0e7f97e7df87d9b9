/*
 * Builds a vertical list of up to four kinds of rows: a banner row, a grid row, one row per
 * product, and a status footer. Which rows exist is recomputed from the three data lists on every
 * call, so getItemCount, getItemViewType and the product index offset always agree. Data setters
 * copy into the adapter's own lists and call notifyDataSetChanged. A data observer then resets the
 * footer text to "no data" or "loaded". notifyLoadingStatus(true) switches the footer to "loading"
 * until the next full change.
 */
package com.shop.chaozhi.view.list;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.shop.chaozhi.DetailActivity;
import com.shop.chaozhi.MyApplication;
import com.shop.chaozhi.R;
import com.shop.chaozhi.api.bean.GridItem;
import com.shop.chaozhi.api.bean.Product;
import com.shop.chaozhi.api.bean.Top;
import com.shop.chaozhi.util.CommonUtils;
import com.shop.chaozhi.util.Log;
import com.shop.chaozhi.view.banner.BannerLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes shared by getItemViewType, onCreateViewHolder and onBindViewHolder; any
     * other code falls through to the product layout in both switches.
     */
    private static final int TYPE_BANNER = 0;
    private static final int TYPE_GRID = 1;
    private static final int TYPE_PRODUCT = 2;
    private static final int TYPE_FOOTER = 3;

    private static final String TAG = "CommonAdapter";
    /**
     * Fewer grid entries than this and the grid row is left out entirely, even if the list is
     * non-empty.
     */
    private static final int GRID_MIN_COUNT = 2;

    /**
     * Corner radius in pixels; -1 means not yet read from resources, and 0 means no rounding.
     */
    private int mConner = -1;
    /**
     * Zero means no status chosen yet, in which case the footer keeps whatever text its layout
     * defines.
     */
    private int mFooterTextResId;
    /**
     * These lists are owned copies: the setters clear and refill them, so callers' lists are never
     * held.
     */
    private List<Top.Article> mBannerUrls = new ArrayList<>(1);
    private List<GridItem.Grid> mGridDataList = new ArrayList<>(1);
    private List<Product.Article> mProducts = new ArrayList<>(1);

    public CommonAdapter() {
        super();
        // notifyDataSetChanged reaches onChanged, which recomputes the footer text after every
        // full refresh. updateFooterStatus itself uses notifyItemChanged, which reports a range
        // change rather than onChanged, so this does not loop.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateFooterStatus(false);
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_BANNER:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.homepage_banner, parent, false);
                return new BannerViewHolder(view);
            case TYPE_GRID:
                view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.homepage_grid, parent, false);
                return new GridViewHolder(view);
            case TYPE_FOOTER:
                view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_footer_item, parent, false);
                return new FooterHolder(view);
            case TYPE_PRODUCT:
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_item, parent, false);
                return new ProductViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's view type rather than recomputing it from the position, so
        // the cast matches the holder built in onCreateViewHolder.
        switch (holder.getItemViewType()) {
            case TYPE_BANNER:
                showBannerView(holder);
                break;
            case TYPE_GRID:
                showGridView(holder);
                break;
            case TYPE_FOOTER:
                showFooterView((FooterHolder) holder);
                break;
            case TYPE_PRODUCT:
            default:
                showProductList((ProductViewHolder) holder, position);
                break;
        }

    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

    }

    private void showBannerView(final RecyclerView.ViewHolder holder) {
        BannerLayout bannerView = holder.itemView.findViewById(R.id.banner);
        if (mBannerUrls != null && !mBannerUrls.isEmpty()) {
            List<String> urls = new ArrayList<String>(mBannerUrls.size());
            for (Top.Article ba: mBannerUrls) {
                urls.add(ba.picPath);
            }
            bannerView.setViewUrls(urls);
            // The article is looked up when the click happens, so the banner position indexes the
            // adapter's current copy of the list.
            bannerView.setOnBannerItemClickListener(new BannerLayout.OnBannerItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    gotoDetailPage(holder.itemView.getContext(), mBannerUrls.get(position).directUrl);
                }
            });
        }
    }

    private void showGridView(RecyclerView.ViewHolder holder) {
        // The homepage_grid layout's root must be a GridEntryView or this cast throws.
        GridEntryView view = (GridEntryView) holder.itemView;
        view.setDataList(mGridDataList);
    }

    private void showFooterView(FooterHolder holder) {
        if (mFooterTextResId != 0) {
            holder.statusView.setText(mFooterTextResId);
        }
    }

    private void showProductList(final ProductViewHolder holder,  int position) {
        // Product rows start after the header rows: with banner and grid present, position 2 maps
        // to mProducts index 0.
        final Product.Article data = mProducts.get(position - getHeaderCount());
        Glide.with(holder.itemView.getContext())
                .load(data.picPath)
                .apply(getRequestOption())
                .into(holder.imageView);
        // INVISIBLE rather than GONE keeps the badge's space, so rows line up whether or not it
        // shows.
        holder.jingxuanHighlight.setVisibility(data.isJingxuanHighlight() ? View.VISIBLE : View.INVISIBLE);

        if (!TextUtils.isEmpty(data.getHighlightTag())) {
            SpannableString ss = null;
            // If the title already begins with the tag, the tag is styled in place; otherwise it
            // is prepended. For tag "A" and title "B", the text becomes "A B" and the span covers
            // [0,1).
            if(data.title.startsWith(data.getHighlightTag())) {
                ss = new SpannableString(data.title);
            } else {
                ss = new SpannableString(data.getHighlightTag() + " " + data.title);
            }
            CustomTextSpan sp = new CustomTextSpan(MyApplication.getApplication(),
                    R.color.spannable_bg, R.color.spannable_text,
                    data.getHighlightTag(), 11);
            ss.setSpan(sp, 0, data.getHighlightTag().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.titleView.setText(ss);
        } else {
            holder.titleView.setText(data.title);
        }
        if (data.categories != null) {
            // Each label is padded to " label " and gets its own rounded chip; a plain space
            // follows outside the span. Labels "a","b" give chips over [0,3) and [4,7) in " a  b
            // ".
            SpannableStringBuilder style=new SpannableStringBuilder();
            for (int i = 0; i < data.categories.size(); i++) {
                String label = " "+ data.categories.get(i).label + " ";
                style.append(label);
                style.setSpan(new RoundedBackgroundSpan(
                                ContextCompat.getColor(MyApplication.getApplication(), R.color.tag_bg),
                                ContextCompat.getColor(MyApplication.getApplication(), R.color.tag_text)),
                        style.length() - label.length(),
                        style.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                style.append(" ");
            }
            holder.descView.setText(style);
        } else {
            // A recycled row may still show another product's chips.
            holder.descView.setText(null);
        }
        holder.priceView.setText(data.subtitle);
        holder.mallView.setText(data.mall);
        // Only a 19-character timestamp, such as yyyy-MM-dd HH:mm:ss, is shown. Today's items show
        // the clock time; older ones show month and day.
        if (data.pushedAt != null && data.pushedAt.length() == 19) {
            if (isToday(data.pushedAt)) {
                holder.timeView.setText(data.pushedAt.substring(11, 16)); // HH:mm
            } else {
                holder.timeView.setText(data.pushedAt.substring(5, 10)); // MM-dd
            }
        }
        holder.rateView.setText(data.rating + "%");

        // The listener captures this bind's article, so each rebind replaces it with the current
        // product's URL.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoDetailPage(holder.imageView.getContext(), data.url);
            }
        });
    }

    /**
     * Compares the timestamp's date prefix with today's date in the device's default time zone; an
     * empty string counts as today.
     */
    private boolean isToday(String time) {
        if (TextUtils.isEmpty(time)) return true;
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String ts = sdf.format(date);
        return time.startsWith(ts);
    }

    /**
     * Looks up each child view once per holder, so binding does no findViewById calls.
     */
    private static class ProductViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        View jingxuanHighlight;
        TextView titleView;
        TextView descView;
        TextView priceView;
        TextView mallView;
        TextView timeView;
        TextView rateView;

        public ProductViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            jingxuanHighlight = itemView.findViewById(R.id.jingxuan_highlight);
            titleView = itemView.findViewById(R.id.title);
            descView = itemView.findViewById(R.id.desc);
            priceView = itemView.findViewById(R.id.price);
            mallView = itemView.findViewById(R.id.mall);
            timeView = itemView.findViewById(R.id.time);
            rateView = itemView.findViewById(R.id.rate);
        }
    }

    private static class FooterHolder extends RecyclerView.ViewHolder {
        TextView statusView;

        public FooterHolder(@NonNull View itemView) {
            super(itemView);
            statusView = itemView.findViewById(R.id.status);
        }
    }

    private static class GridViewHolder extends RecyclerView.ViewHolder {

        public GridViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private static class BannerViewHolder extends RecyclerView.ViewHolder {

        public BannerViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Reads the corner dimension once and caches it in mConner. Each call returns a fresh options
     * object with the same placeholder for loading and for errors.
     */
    private RequestOptions getRequestOption() {
        if (mConner < 0) {
            mConner = MyApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.product_conner);
        }
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.default_img_placeholder)
                .error(R.drawable.default_img_placeholder);
        if (mConner > 0) {
            requestOptions.optionalTransform(new RoundedCorners(mConner));
        }
        return requestOptions;
    }

    private void gotoDetailPage(Context context, String directUrl) {
        DetailActivity.show(context, directUrl);
    }

    /**
     * A null or empty list is ignored, so the banner row can't be removed here. A list equal to
     * the current copy by List.equals causes no refresh.
     */
    public void setBannerUrls(List<Top.Article> bannerUrls) {
        if (bannerUrls != null && !bannerUrls.isEmpty() && !mBannerUrls.equals(bannerUrls)) {
            mBannerUrls.clear();
            mBannerUrls.addAll(bannerUrls);
            notifyDataSetChanged();
        }
    }

    public void setGridDataList(List<GridItem.Grid> gridDataList) {
        if (gridDataList != null && !gridDataList.isEmpty() && !mGridDataList.equals(gridDataList)) {
            mGridDataList.clear();
            mGridDataList.addAll(gridDataList);
            notifyDataSetChanged();
        }
    }

    public void setProductList(List<Product.Article> productList) {
        // Null or empty input leaves the current products; use clearProductList to empty the list.
        if (productList != null && !productList.isEmpty()) {
            mProducts.clear();
            mProducts.addAll(productList);
            notifyDataSetChanged();
        }
    }

    /**
     * Emptying the list makes hasFooter true, so the footer row then shows the "no data" status.
     */
    public void clearProductList() {
        mProducts.clear();
        notifyDataSetChanged();
    }

    public void notifyLoadingStatus(boolean loading) {
        updateFooterStatus(loading);
    }


    /**
     * Does nothing when no footer row exists. Otherwise it stores the text for showFooterView and
     * rebinds only the last row, which is the footer whenever hasFooter is true.
     */
    private void updateFooterStatus(boolean loading) {
        if (!hasFooter()) return;
        if (loading) {
            mFooterTextResId = R.string.recycler_view_status_loading;
            Log.e(TAG, "1");
        } else {
            if (mProducts.isEmpty()) {
                Log.e(TAG, "2");
                mFooterTextResId = R.string.recycler_view_status_nodata;
            } else {
                Log.e(TAG, "3");
                mFooterTextResId = R.string.recycler_view_status_loading_success;
            }
        }
        notifyItemChanged(getItemCount() - 1);
    }

    public void addProductList(List<Product.Article> productList) {
        // Products already shown are dropped from the new page first.
        CommonUtils.removeDuplicate(productList, mProducts);
        mProducts.addAll(productList);
        // The new products land after the header rows and the existing products; the footer row
        // may come or go with them, so the whole list is refreshed.
        notifyDataSetChanged();
    }

    private boolean hasBanner() {
        return !mBannerUrls.isEmpty();
    }

    private boolean hasGrid() {
        return mGridDataList.size() >= GRID_MIN_COUNT;
    }

    /**
     * The footer shows when there are no products, or when header rows plus products reach at
     * least six. Banner and grid with 4 products give 2+4, so the footer shows; with 3 products it
     * does not. With no headers, 6 products are needed.
     */
    private boolean hasFooter() {
        if (mProducts.isEmpty()) return true;
        if (hasBanner() && hasGrid()) return mProducts.size() > 3;
        else if (hasBanner()) return mProducts.size() > 4;
        else if (hasGrid()) return mProducts.size() > 4;
        else return mProducts.size() > 5;
    }

    /**
     * Each present header takes one row before the products, so the result is 0, 1 or 2.
     */
    private int getHeaderCount() {
        return (hasBanner() ? 1 : 0) + (hasGrid() ? 1 : 0);
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + mProducts.size() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The four branches differ only in which header rows occupy positions 0 and 1. In every
        // branch the last position is the footer when hasFooter holds, and any other position is a
        // product.
        if (hasBanner() && hasGrid()) {
            switch (position) {
                case 0:
                    return TYPE_BANNER;
                case 1:
                    return TYPE_GRID;
                default:
                    if (hasFooter() && position == (getItemCount() - 1)) return TYPE_FOOTER;
                    else return TYPE_PRODUCT;
            }
        } else if (hasBanner()) {
            switch (position) {
                case 0:
                    return TYPE_BANNER;
                default:
                    if (hasFooter() && position == (getItemCount() - 1)) return TYPE_FOOTER;
                    else return TYPE_PRODUCT;
            }
        } else if (hasGrid()) {
            switch (position) {
                case 0:
                    return TYPE_GRID;
                default:
                    if (hasFooter() && position == (getItemCount() - 1)) return TYPE_FOOTER;
                    else return TYPE_PRODUCT;
            }
        } else {
            if (hasFooter() && position == (getItemCount() - 1)) return TYPE_FOOTER;
            else return TYPE_PRODUCT;
        }
    }

    /**
     * Draws a run of text over a rounded rectangle in its own colors, for the category chips.
     */
    public class RoundedBackgroundSpan extends ReplacementSpan {
        private int CORNER_RADIUS = 4;
        private int backgroundColor = 0;
        private int textColor = 0;

        public RoundedBackgroundSpan(int backgroundColor, int textColor) {
            super();
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            paint.getFontMetrics();
            RectF rect = new RectF(x, top, x + measureText(paint, text, start, end), bottom);
            paint.setColor(backgroundColor);
            canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, paint);
            paint.setColor(textColor);

            canvas.drawText(text, start, end, x, y, paint);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return Math.round(paint.measureText(text, start, end));
        }

        private float measureText(Paint paint, CharSequence text, int start, int end) {
            return paint.measureText(text, start, end);
        }
    }
}
