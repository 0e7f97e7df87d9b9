/*
 * Filter bar for a product list: three buttons open drop-down panels for category, mall and price,
 * and a horizontal strip shows tags. setFilterCondition supplies the options, prepends an "all"
 * entry to each category's children, clears every selection and shows or hides controls by what
 * the condition holds. All panels share one lazily built PopupWindow, each caches its inflated
 * content in its button's view tag, and each reports the committed choice through its own
 * OnItemClickListener. The category panel edits temporary choices that are committed only on OK,
 * while mall and price choices apply as soon as they are picked or confirmed.
 */
package com.shop.chaozhi.page.productlist;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.shop.chaozhi.R;
import com.shop.chaozhi.api.bean.FilterCondition;
import com.shop.chaozhi.util.IMEController;
import com.shop.chaozhi.view.HorizontalScrollItemView;
import com.shop.chaozhi.view.ScrollItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterView extends LinearLayout {

    private static final String TAG = "FilterView";
    /**
     * Found in onFinishInflate; once a button's panel has been opened, the button's view tag holds
     * that panel's cached content view.
     */
    private View mCatButton;
    private View mMallButton;
    private View mPriceButton;
    private HorizontalScrollItemView mTags;

    public FilterView(Context context) {
        this(context, null);
    }

    public FilterView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void setTagClickListener(OnItemClickListener tagClickListener) {
        mTagItemClickListener = tagClickListener;
    }

    public void setCatClickListener(OnItemClickListener catClickListener) {
        mCatItemClickListener = catClickListener;
    }

    public void setMallClickListener(OnItemClickListener mallClickListener) {
        mMallItemClickListener = mallClickListener;
    }

    public void setPriceClickListener(OnItemClickListener priceClickListener) {
        mPriceItemClickListener = priceClickListener;
    }

    /**
     * Each may be null and is checked before use. The category callback receives an int id, mall
     * and price receive the chosen object or null, and tags receive the Tag object stored on the
     * tapped item.
     */
    private OnItemClickListener mTagItemClickListener;
    private OnItemClickListener mCatItemClickListener;
    private OnItemClickListener mMallItemClickListener;
    private OnItemClickListener mPriceItemClickListener;


    /**
     * Binds the children by id, so the layout must contain cat_button, mall_button, price_button
     * and tags. The closing updateFilterView runs before any condition is set, so the category and
     * mall buttons and the tag strip start hidden.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCatButton = findViewById(R.id.cat_button);
        mCatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showCatView(view);
            }
        });
        mMallButton = findViewById(R.id.mall_button);
        mMallButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showMallView(view);
            }
        });
        mPriceButton = findViewById(R.id.price_button);
        mPriceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showPriceView(view);
            }
        });
        mTags = findViewById(R.id.tags);
        mTags.removeAllItemViews();
        // Items added in updateTagView carry their FilterCondition.Tag as the view tag, and that
        // object is what gets forwarded.
        mTags.setItemClickListener(new HorizontalScrollItemView.OnItemClickListener() {
            @Override
            public void onClick(View view, boolean selected) {
                if (null != mTagItemClickListener) {
                    mTagItemClickListener.onClick(view.getTag(), selected);
                }
            }
        });
        updateFilterView();
    }

    /**
     * Options from the last setFilterCondition call; null until then, and the show methods
     * dereference it, so they assume it has been set.
     */
    private FilterCondition mCondition;


    private PopupWindow mPopupWindow;

    /**
     * Builds the PopupWindow on first use and reuses it for all three panels. Each call installs a
     * dismiss listener for the current anchor and marks that anchor selected, so the button last
     * opened is the one unselected on dismiss. Full-screen size with clipping off lets it cover
     * the area below the bar, and focusable lets the price EditTexts take input.
     */
    @NonNull
    private PopupWindow getPopupWindow(final View anchorView) {
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow();
            mPopupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            mPopupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setClippingEnabled(false);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                anchorView.setSelected(false);
            }
        });
        anchorView.setSelected(true);
        return mPopupWindow;
    }

    /**
     * Committed category choice, kept across openings; the temp pair holds what the open panel
     * shows until OK copies it over.
     */
    private FilterCondition.CategoryLV1 mSelectedL1Cat;
    private FilterCondition.CategoryLV2 mSelectedL2Cat;
    private FilterCondition.CategoryLV1 mTempSelectedL1Cat;
    private FilterCondition.CategoryLV2 mTempSelectedL2Cat;

    private void showCatView(final View anchorView) {
        final PopupWindow popupWindow = getPopupWindow(anchorView);
        // Each opening starts from the committed choice, so closing without OK discards any edits.
        mTempSelectedL1Cat = mSelectedL1Cat;
        mTempSelectedL2Cat = mSelectedL2Cat;
        Object tag = anchorView.getTag();
        final View contentView;
        // Inflated once per button and cached in its tag; later openings reuse the same views and
        // refill their data below.
        if (tag == null) {
            contentView = LayoutInflater.from(getContext()).inflate(R.layout.filter_cat_view, this, false);
            // A touch that no child consumes hides the keyboard and dismisses the popup; returning
            // false leaves the event unconsumed.
            contentView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    IMEController.hideIME(anchorView);
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    return false;
                }
            });
            anchorView.setTag(contentView);
        } else {
            contentView = (View) tag;
        }
        popupWindow.setContentView(contentView);
        ScrollItemView lv1Cat = contentView.findViewById(R.id.lv1_cat);
        lv1Cat.setCanBeUnselectedStatus(false);
        {
            // Level-1 items are rebuilt on each opening, each carrying its CategoryLV1 as data.
            // With nothing committed yet, the first category is used, which requires the
            // categories array to be non-empty.
            lv1Cat.removeAllItemViews();
            for (FilterCondition.CategoryLV1 categoryLV1 : mCondition.data.categories) {
                lv1Cat.addItemView(R.layout.filter_cat_lv1_item, categoryLV1.label, categoryLV1);
            }
            if (mSelectedL1Cat == null) {
                mSelectedL1Cat = mCondition.data.categories[0];
            }
        }
        final GridView lv2Cat = contentView.findViewById(R.id.lv2_cat);
        lv1Cat.setItemClickListener(new ScrollItemView.OnItemClickListener() {
            @Override
            public void onClick(View view, boolean selected) {
                final FilterCondition.CategoryLV1 cat1 = (FilterCondition.CategoryLV1) view.getTag();
                // A fresh adapter per level-1 tap replaces the grid's previous children and
                // selection.
                GridViewAdapter adapter = new GridViewAdapter(R.layout.filter_cat_lv2_item);
                lv2Cat.setAdapter(adapter);
                adapter.addAll(Arrays.asList(cat1.children));
                // Position is found by equality against the new child list; if the previous
                // level-2 choice is not under this level-1 item, the temp choice resets to index
                // 0, which is the "all" entry added in setFilterCondition; otherwise it is that
                // previous choice again.
                int position = -1;
                if (mSelectedL2Cat != null) {
                    position = adapter.getPosition(mSelectedL2Cat);
                }
                if (position < 0) {
                    mTempSelectedL1Cat = cat1;
                    mTempSelectedL2Cat = (FilterCondition.CategoryLV2) adapter.getItem(0);
                    position = 0;
                } else {
                    mTempSelectedL1Cat = cat1;
                    mTempSelectedL2Cat = mSelectedL2Cat;
                }
                adapter.setSelected(position);
                // Tapping the selected level-2 cell clears both temp choices, so OK then commits
                // nothing; tapping another cell selects it under this level-1 item.
                lv2Cat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (adapter.isSelected(position)) {
                            adapter.setSelected(-1);
                            mTempSelectedL1Cat = null;
                            mTempSelectedL2Cat = null;
                        } else {
                            adapter.setSelected(position);
                            mTempSelectedL1Cat = cat1;
                            mTempSelectedL2Cat = (FilterCondition.CategoryLV2) adapter.getItem(position);
                        }
                    }
                });
            }
        });
        // Highlights the committed or defaulted level-1 item only after its click listener is
        // attached.
        lv1Cat.setItemSelected(mSelectedL1Cat);

        contentView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A real level-2 entry (id >= 0) supplies its own label and id; the "all" entry
                // (id -1) falls back to the level-1 label and id; no choice keeps the default text
                // and id -1. The listener gets selected true only for an id above zero. For
                // example, "all" under a level-1 with id 5 shows that category's label and calls
                // onClick(5, true).
                mSelectedL1Cat = mTempSelectedL1Cat;
                mSelectedL2Cat = mTempSelectedL2Cat;
                String text = getContext().getString(R.string.find_tab_classify);
                int id = -1;
                if (mSelectedL2Cat != null) {
                    if (mSelectedL2Cat.id >= 0) {
                        text = mSelectedL2Cat.toString();
                        id = mSelectedL2Cat.id;
                    } else {
                        if (mSelectedL1Cat != null) {
                            text = mSelectedL1Cat.toString();
                            id = mSelectedL1Cat.id;
                        }
                    }
                }
                ((TextView)anchorView).setText(text);
                if(mCatItemClickListener != null){
                    mCatItemClickListener.onClick(id,id > 0);
                }
                anchorView.setActivated(id > 0);
                popupWindow.dismiss();
            }
        });
        contentView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the committed category, restores the default text and reports null as
                // unselected.
                mSelectedL1Cat = null;
                mSelectedL2Cat = null;
                ((TextView)anchorView).setText(R.string.find_tab_classify);
                if(mCatItemClickListener != null){
                    mCatItemClickListener.onClick(mSelectedL2Cat,false);
                }
                anchorView.setActivated(mSelectedL2Cat != null);
                popupWindow.dismiss();
            }
        });
        IMEController.hideIME(anchorView);
        showAsDropDown(popupWindow, anchorView);
    }

    /**
     * Clears the committed category without rebuilding the cached panel; the next opening refills
     * the panel from these null fields.
     */
    private void resetCatView(View view){
        mSelectedL1Cat = null;
        mSelectedL2Cat = null;
        view.setActivated(false);
        ((TextView)view).setText(R.string.find_tab_classify);
    }
    /**
     * Committed mall; null means no mall filter.
     */
    private FilterCondition.Mall mMall;

    private void showMallView(final View anchorView) {
        final PopupWindow popupWindow = getPopupWindow(anchorView);
        Object tag = anchorView.getTag();
        final View contentView;
        if (tag == null) {
            contentView = LayoutInflater.from(getContext()).inflate(R.layout.filter_mall_view, this, false);
            contentView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    IMEController.hideIME(anchorView);
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    return false;
                }
            });
            anchorView.setTag(contentView);
        } else {
            contentView = (View) tag;
        }
        popupWindow.setContentView(contentView);
        GridView mallGrid = contentView.findViewById(R.id.mall);
        // A fresh adapter on each opening. The committed mall is found again by equals; if it is
        // absent, getPosition returns -1 and no cell is shown selected.
        final GridViewAdapter adapter = new GridViewAdapter(R.layout.filter_mall_item);
        mallGrid.setAdapter(adapter);
        adapter.addAll(Arrays.asList(mCondition.data.malls));
        if (mMall != null) {
            adapter.setSelected(adapter.getPosition(mMall));
        }
        // Mall choices apply at once: tapping the selected cell clears the mall and restores the
        // default text, and any other cell selects that mall and shows its label. Either way the
        // listener is told and the popup closes.
        mallGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter.isSelected(position)) {
                    adapter.setSelected(-1);
                    mMall = null;
                    ((TextView)anchorView).setText(R.string.find_tab_mall);
                } else {
                    adapter.setSelected(position);
                    mMall = (FilterCondition.Mall) adapter.getItem(position);
                    ((TextView)anchorView).setText(adapter.getItem(position).toString());
                }
                if(mMallItemClickListener != null){
                    mMallItemClickListener.onClick(mMall,mMall != null);
                }
                anchorView.setActivated(mMall != null);
                popupWindow.dismiss();
            }
        });

        IMEController.hideIME(anchorView);
        showAsDropDown(popupWindow, anchorView);
    }
    private void resetMallView(View view){
        mMall = null;
        view.setActivated(false);
        ((TextView)view).setText(R.string.find_tab_mall);
    }

    /**
     * Committed price range; null means no price filter.
     */
    private FilterCondition.Price mPrice;

    private void showPriceView(final View anchorView) {
        final PopupWindow popupWindow = getPopupWindow(anchorView);
        Object tag = anchorView.getTag();
        final View contentView;
        if (tag == null) {
            contentView = LayoutInflater.from(getContext()).inflate(R.layout.filter_price_view, this, false);
            contentView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    IMEController.hideIME(anchorView);
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    return false;
                }
            });
            anchorView.setTag(contentView);
        } else {
            contentView = (View) tag;
        }
        popupWindow.setContentView(contentView);
        final EditText min = contentView.findViewById(R.id.min);
        final EditText max = contentView.findViewById(R.id.max);

        // Inputs are refilled from the committed range on each opening, so unconfirmed edits are
        // discarded.
        if (mPrice != null) {
            min.setText(String.valueOf(mPrice.min));
            max.setText(String.valueOf(mPrice.max));
        } else {
            min.setText("");
            max.setText("");
        }

        contentView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both inputs and the range, reports null as unselected and closes.
                min.setText("");
                max.setText("");
                mPrice = null;
                if(mPriceItemClickListener != null){
                    mPriceItemClickListener.onClick(mPrice,mPrice != null);
                }
                anchorView.setActivated(mPrice != null);
                popupWindow.dismiss();
            }
        });
        contentView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both boxes empty clears the range. Otherwise both must parse as non-negative
                // ints with min below max. One empty box (parseInt of "" throws), an overflowing
                // number or a bad range lands in the catch, shows a toast and leaves the popup
                // open with mPrice unchanged. For example, 100 and 50 fail on min >= max, while 0
                // and 50 give a range.
                try {
                    String sMin = min.getText().toString();
                    String sMax = max.getText().toString();
                    if (TextUtils.isEmpty(sMin) && TextUtils.isEmpty(sMax)) {
                        mPrice = null;

                    } else {
                        int min = Integer.parseInt(sMin);
                        int max = Integer.parseInt(sMax);
                        if (min < 0 || max < 0 || min >= max) {
                            throw new NumberFormatException();
                        }
                        mPrice = new FilterCondition.Price();
                        mPrice.min = min;
                        mPrice.max = max;
                    }
                    if(mPriceItemClickListener != null){
                        mPriceItemClickListener.onClick(mPrice,mPrice != null);
                    }
                    anchorView.setActivated(mPrice !=null);
                    popupWindow.dismiss();
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), R.string.filter_price_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        IMEController.hideIME(anchorView);
        showAsDropDown(popupWindow, anchorView);
    }
    /**
     * Only the range and the activated state are cleared; the inputs are refilled from mPrice on
     * the next opening.
     */
    private void resetPriceView(View view){
        mPrice = null;
        view.setActivated(false);
    }

    /**
     * Example: a level-1 whose children are [A, B, C] becomes [all, A, B, C], where "all" has id
     * -1, which the category OK handler maps to the level-1 itself. The children arrays are
     * replaced in place on the passed condition. Afterwards every selection is cleared and
     * visibility is refreshed.
     */
    public void setFilterCondition(FilterCondition condition) {
        mCondition = condition;
        if (hasCat()) {
            String all = getContext().getString(R.string.filter_tag_all);
            for (FilterCondition.CategoryLV1 categoryLV1 : mCondition.data.categories) {
                FilterCondition.CategoryLV2[] children = new FilterCondition.CategoryLV2[categoryLV1.children.length + 1];
                children[0] = new FilterCondition.CategoryLV2();
                children[0].id = -1;
                children[0].label = all;
                System.arraycopy(categoryLV1.children, 0, children, 1, categoryLV1.children.length);
                categoryLV1.children = children;
            }
        }
        resetSelectedCondition();
        updateFilterView();
    }

    /**
     * Uses the button fields, so it needs onFinishInflate to have run first.
     */
    public void resetSelectedCondition(){
        resetCatView(mCatButton);
        resetMallView(mMallButton);
        resetPriceView(mPriceButton);
        mTags.resetSelectedStatus();
    }


    /**
     * The price button is not part of this; only the category button, mall button and tag strip
     * change visibility.
     */
    private void updateFilterView() {
        updateCatView();
        updateMallView();
        updateTagView();
    }

    private void updateCatView() {
        if (hasCat()) {
            findViewById(R.id.sep_1).setVisibility(View.VISIBLE);
            mCatButton.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sep_1).setVisibility(GONE);
            mCatButton.setVisibility(View.GONE);
        }
    }

    private void updateMallView() {
        if (hasMall()) {
            findViewById(R.id.sep_2).setVisibility(View.VISIBLE);
            mMallButton.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sep_2).setVisibility(View.GONE);
            mMallButton.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the tag strip from the condition, with each item carrying its Tag object for the
     * click callback.
     */
    private void updateTagView() {
        if (hasTag()) {
            mTags.setVisibility(View.VISIBLE);
            mTags.removeAllItemViews();
            for (FilterCondition.Tag tag : mCondition.data.tags) {
                mTags.addItemView(R.layout.filter_tag_item, tag.label, tag);
            }
        } else {
            mTags.setVisibility(View.GONE);
        }
    }

    /**
     * True only when categories, malls and tags are all present.
     */
    public boolean hasFilterCondition() {
        return hasCat() && hasMall() && hasTag();
    }

    /**
     * Null-safe wrappers over the condition's own checks; all return false until a condition is
     * set.
     */
    private boolean hasCat() {
        return mCondition != null && mCondition.hasCat();
    }

    private boolean hasTag() {
        return mCondition != null && mCondition.hasTag();
    }

    private boolean hasMall() {
        return mCondition != null && mCondition.hasMall();
    }

    /**
     * Places the popup at the left edge, with its top at the bottom of the anchor's visible area
     * in global coordinates.
     */
    private static void showAsDropDown(PopupWindow popupWindow, View anchorView) {
        Rect rect = new Rect();
        anchorView.getGlobalVisibleRect(rect);
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, rect.bottom);
    }

    /**
     * Single-selection adapter: mPosition is the selected index, or -1 for none. Item layouts must
     * be TextViews, because getView casts each one and shows the item's toString.
     */
    private static class GridViewAdapter<T> extends BaseAdapter {

        private List<T> mData;
        private int mPosition = -1;

        private int itemResId;

        public GridViewAdapter(int itemResId) {
            mData = new ArrayList<>();
            this.itemResId = itemResId;
        }

        /**
         * Replaces the data rather than appending to it.
         */
        public void addAll(List<T> data) {
            mData.clear();
            mData.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public T getItem(int position) {
            return mData.get(position);
        }

        /**
         * Matches with equals via indexOf and returns -1 if the item is absent.
         */
        public int getPosition(T item) {
            return mData.indexOf(item);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(itemResId, parent, false);
            }
            // Recycled views are set to activated or not on every call, so a reused cell never
            // keeps an old highlight.
            if (mPosition == position) {
                convertView.setActivated(true);
            } else {
                convertView.setActivated(false);
            }
            ((TextView) convertView).setText(mData.get(position).toString());
            return convertView;
        }

        public void setSelected(int position) {
            // Skips a redundant refresh; -1 clears the selection.
            if (position == mPosition) {
                return;
            }
            this.mPosition = position;
            notifyDataSetChanged();
        }

        public boolean isSelected(int position) {
            return mPosition == position;
        }
    }

    /**
     * data is the chosen value or null; selected tells whether that filter is now active.
     */
    public interface OnItemClickListener {
        void onClick(Object data, boolean selected);
    }
}
