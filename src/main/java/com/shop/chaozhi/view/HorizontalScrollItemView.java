/*
 * A horizontal strip of tappable text items held in one inner LinearLayout, with at most one item
 * marked selected. addItemView inflates each item from a caller-given layout and sends its clicks
 * to dispatchItemClick, which clears every other item, tells the listener the new state, toggles
 * the tapped item and scrolls it toward the center. resetSelectedStatus clears all selection and
 * scrolls back to the first item.
 */
package com.shop.chaozhi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * 横向滚动列表封装
 */
public class HorizontalScrollItemView extends HorizontalScrollView {
    private static final String TAG = "HorizontalScrollItemView";

    /**
     * The scroll view's only child; all items are added here, never to the scroll view itself.
     */
    private LinearLayout mLinear;
    private HorizontalScrollItemView.OnItemClickListener mTagItemClickListener;

    public HorizontalScrollItemView(Context context) {
        this(context , null);
    }

    public HorizontalScrollItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalScrollItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setItemClickListener(OnItemClickListener listener){
        mTagItemClickListener = listener;
    }

    private void init(){
        mLinear = new LinearLayout(getContext());
        mLinear.setOrientation(LinearLayout.HORIZONTAL);
        // A WRAP_CONTENT width lets the row grow wider than the view so it can scroll.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.MATCH_PARENT);
        addView(mLinear , layoutParams);

        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void removeAllItemViews(){
        mLinear.removeAllViews();
    }

    public void addItemView(int layout , String msg , Object tag){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The given layout must inflate to a TextView, or the cast throws.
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

    private void dispatchItemClick(View target){
        for(int i=0; i<mLinear.getChildCount(); i++){
            View childView = mLinear.getChildAt(i);
            // A null target matches no child, so every item is deselected and the listener is not
            // called.
            if(childView != target){
                childView.setSelected(false);
            }else {
                if(mTagItemClickListener != null){
                    // The listener gets the state the item is about to take, before setSelected
                    // runs; tapping the selected item reports false.
                    mTagItemClickListener.onClick(childView , !childView.isSelected());
                    // Scrolling happens only when the item becomes selected and a listener is set.
                    if(!childView.isSelected()){
                        scrollToCenter(i);
                    }
                }
                //点击事件后，标志位设置
                childView.setSelected(!childView.isSelected());

            }
        }
    }

    public void resetSelectedStatus(){
        dispatchItemClick(null);
        //移动到开头
        scrollToCenter(0);
    }

    private void scrollToCenter(final int index){
        if(index ==-1){
            return;
        }
        // An empty strip fails this check too, since count - 1 is -1.
        if(index < 0 || index > mLinear.getChildCount()-1){
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                View childView = mLinear.getChildAt(index);

                // Example: a 400-wide view and a 100-wide child at left 500 give bias 150 and a
                // scroll to x 350, centering the child.
                int bias = (getWidth()/2 - childView.getWidth()/2);
                smoothScrollTo(childView.getLeft()-bias , 0);
            }
        });
    }

    public interface OnItemClickListener{
        void onClick(View childView , boolean selected);
    }
}
