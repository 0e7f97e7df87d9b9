/*
 * A vertical list of tappable text items held in one inner LinearLayout, with at most one item
 * selected. Taps and setItemSelected both go through dispatchItemClick, which clears the other
 * items, reports the new state to the listener, updates the tapped item and scrolls it toward the
 * middle. setCanBeUnselectedStatus chooses whether tapping the selected item deselects it or keeps
 * it selected.
 */
package com.shop.chaozhi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * 纵向滚动列表封装
 */
public class ScrollItemView extends ScrollView {
    private static final String TAG = "ScrollItemView";

    /**
     * When true a tap toggles the item; when false a tap always leaves it selected.
     */
    private boolean mCanBeUnelected = true;
    private LinearLayout mLinear;
    private ScrollItemView.OnItemClickListener mTagItemClickListener;

    public ScrollItemView(Context context) {
        this(context , null);
    }

    public ScrollItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setItemClickListener(OnItemClickListener listener){
        mTagItemClickListener = listener;
    }

    private void init(){
        mLinear = new LinearLayout(getContext());
        mLinear.setOrientation(LinearLayout.VERTICAL);
        // A WRAP_CONTENT height lets the column grow taller than the view so it can scroll.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT);
        addView(mLinear , layoutParams);

        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void removeAllItemViews(){
        mLinear.removeAllViews();
    }

    public void addItemView(int layout , String msg , Object tag){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        TextView textView = (TextView)inflater.inflate(layout , mLinear , false);
        textView.setText(msg);
        textView.setTag(tag);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchItemClick(view);
            }
        });
        mLinear.addView(textView);
    }

    public void setItemSelected(Object itemTag){
        if(itemTag == null){
            return;
        }
        for(int i=0; i<mLinear.getChildCount(); i++){
            View childView = mLinear.getChildAt(i);
            // Tags are matched by identity, so the same object given to addItemView must be
            // passed; a match runs the full tap path, listener included, and with toggling allowed
            // an already selected item gets deselected.
            if(childView.getTag() == itemTag){
                dispatchItemClick(childView);
                return;
            }
        }
    }

    public void setCanBeUnselectedStatus(boolean canBeUnselected){
        mCanBeUnelected = canBeUnselected;
    }

    private void dispatchItemClick(View target){
        for(int i=0; i<mLinear.getChildCount(); i++){
            View childView = mLinear.getChildAt(i);
            if(childView != target){
                childView.setSelected(false);
            }else {
                if(mTagItemClickListener != null){
                    // Example: with toggling allowed a selected item reports false; with it
                    // disabled the report is always true.
                    mTagItemClickListener.onClick(childView , !mCanBeUnelected || !childView.isSelected());
                    // Scrolling happens only when the item was not yet selected and a listener is
                    // set.
                    if(!childView.isSelected()){
                        scrollToVisible(i);
                    }
                }
                //点击事件后，标志位设置
                if(mCanBeUnelected){
                    childView.setSelected(!childView.isSelected());
                }else {
                    childView.setSelected(true);
                }

            }
        }
    }

    private void scrollToVisible(final int index){
        if(index ==-1){
            return;
        }
        // An empty list fails this check too, since count - 1 is -1.
        if(index < 0 || index > mLinear.getChildCount()-1){
            return;
        }
        // Posting runs the scroll later on the UI thread rather than inside the click.
        post(new Runnable() {
            @Override
            public void run() {

                View childView = mLinear.getChildAt(index);

                // Example: a 600-high view and an 80-high child at top 1000 give bias 260 and a
                // scroll to y 740, centering the child.
                int bias = (getHeight()/2 - childView.getHeight()/2);
                smoothScrollTo(0 , childView.getTop()-bias);
            }
        });
    }

    public interface OnItemClickListener{
        void onClick(View childView , boolean selected);
    }
}
