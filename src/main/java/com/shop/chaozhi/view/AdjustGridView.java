/*
 * Shows a list of text labels as a wrapping flow of TextView children, placed left to right and
 * moved to a new row when the next one would pass the right edge. addLable and setLables change
 * the label list and then rebuild every child through reLayout, which also attaches the click
 * listener at that moment. onMeasure repeats the row-wrapping walk over the measured child widths
 * to get the height when the height is not exact, and onLayout walks the rows again to place each
 * child, using gaps read from styled attributes.
 */
package com.shop.chaozhi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.shop.chaozhi.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 文本自适应ViewGroup
 */
public class AdjustGridView extends ViewGroup {
    private static final String TAG = "AdjustGridView";

    /**
     * Horizontal gap in pixels between neighbours on a row; it is also taken off the right edge
     * when onLayout decides whether to wrap.
     */
    private int COLUMN_SPACE;
    /**
     * Vertical gap in pixels between rows.
     */
    private int ROW_SPACE;

    /**
     * Labels in display order, one child per entry; stays null until the first add or set.
     */
    private List<String> mLables;
    private OnItemClickListener mOnItemClickListener;

    public AdjustGridView(Context context) {
        this(context, null);
    }

    public AdjustGridView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdjustGridView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AdjustGridView);
        // 10 pixels is used when an attribute is absent.
        COLUMN_SPACE = array.getDimensionPixelSize(R.styleable.AdjustGridView_column_space, 10);
        ROW_SPACE = array.getDimensionPixelSize(R.styleable.AdjustGridView_row_space, 10);
        array.recycle();

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void addLable(final String lable, boolean addToFirst){
        if(mLables == null){
            mLables = new ArrayList<>();
        }
        //链接标签修改后去重
        Iterator<String> iterator = mLables.iterator();
        while (iterator.hasNext()){
            String next = iterator.next();
            // Removing through the iterator lets the loop delete while walking, so every equal
            // copy goes and the label appears exactly once after the insert below.
            if(next.equals(lable)){
                iterator.remove();
            }
        }
        // Example: with [a, b, c], addLable("c", true) leaves [c, a, b], and addLable("c", false)
        // leaves [a, b, c].
        if(addToFirst){
            mLables.add(0 , lable);
        }else {
            mLables.add(lable);
        }
        reLayout();
    }

    public void setLables(List<String> lables){
        if(mLables == null){
            mLables = new ArrayList<>();
        }
        //相同的链接不需要重新设置
        if(mLables.equals(lables)){
            return;
        }
        mLables.clear();
        // A copy is kept, so neither this clear() nor a later addLable changes the caller's list;
        // passing null clears all children.
        mLables = lables == null ? null : new ArrayList<>(lables);
        reLayout();
    }

    private void reLayout(){
        // Every rebuild discards all children and inflates fresh ones, so nothing set on the old
        // views carries over.
        removeAllViews();
        if(mLables != null && mLables.size()>0){
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for(final String lable : mLables){
                TextView textView = (TextView) inflater.inflate(R.layout.adjust_lable_item, this, false);
                textView.setText(lable);
                // The listener is read during the rebuild, so one set afterwards reaches the
                // labels only after the next addLable or setLables.
                if(mOnItemClickListener != null){
                    textView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mOnItemClickListener.onItemClick(lable);
                        }
                    });
                }
                addView(textView);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured against this view's own specs before any of their widths are read
        // below.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        //获取外部期望的高度是非精确值，就自行计算
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For AT_MOST or UNSPECIFIED heights the row count is simulated, while the width is always
        // the spec size as given.
        if(heightMode != MeasureSpec.EXACTLY){
            int childCount = getChildCount();
            if(childCount <= 0){
                height  = 0;
            }else {
                //控件可用宽度
                int aWidth = width - getPaddingLeft() - getPaddingRight();

                //默认一行
                int rowCount = 1;
                //第一个ViewVisibility为View.Gone用来统计行数会有问题
                for(int i=0; i<childCount; i++){

                    int childWidth = getChildAt(i).getMeasuredWidth();

                    // Example with 300 available, COLUMN_SPACE 10 and widths 100, 120, 90: space
                    // goes 300→190→60, then 90 does not fit, so rowCount becomes 2. As in
                    // onLayout, a child must also leave COLUMN_SPACE free at the right edge.
                    if(aWidth - COLUMN_SPACE >= childWidth){
                        aWidth -= childWidth;
                    }else { //宽度不足时切行
                        rowCount++;
                        aWidth = width - childWidth;
                    }

                    aWidth -= COLUMN_SPACE;

                }
                // Every row is assumed to be as tall as the first child.
                int childHeight = getChildAt(0).getMeasuredHeight();

                // Example: rows 2, child height 40, ROW_SPACE 10 gives 40*2 + 10*1 = 90.
                height = childHeight*rowCount + ROW_SPACE*(rowCount-1);
            }
        }else {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width , height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // l holds the right edge of the previous child; positions start at 0,0 and padding is not
        // added.
        int l = 0;
        int t = 0;
        int r;
        int b = 0;
        boolean firstEnline = true;
        int line = 0;
        for(int i=0; i<getChildCount();i++){

            View childView = getChildAt(i);

            int childWidth = childView.getMeasuredWidth();
            int childHeight = childView.getMeasuredHeight();


            // Only the very first child gets no leading gap; every later one is shifted right by
            // COLUMN_SPACE first.
            if(firstEnline){
                r = l + childWidth;
                t = 0;
                b = t + childHeight;

                firstEnline = false;

            }else {
                l += COLUMN_SPACE;
                r = l + childWidth;
                // Row top is (current child height + ROW_SPACE) * line.
                t = (childHeight+ROW_SPACE)*line;
                b = t+childHeight;
            }


            // Example with width 300 and gap 10: a child that would end at 295 exceeds 290, so it
            // starts over at x 0 on the next row.
            if(r>(right-left-COLUMN_SPACE)){
                l = 0;
                r = l + childWidth;
                line++;
                t = (childHeight+ROW_SPACE)*line;
                b = t+childHeight;
            }
            childView.layout(r - childWidth, b - childHeight, r,b);

            // The next child starts from this one's right edge.
            l = r;

        }
    }

    public interface OnItemClickListener{
        void onItemClick(String s);
    }
}
