/*
 * Shows a searchable, filterable product list and hands each query to a
 * ProductListContract.Presenter, which sends results back through the View callbacks below. The
 * query in effect lives in one Condition object. The search box, the history and guess labels and
 * the four filter listeners change it, and each real change calls refreshProducts, which passes
 * every field to the presenter. A new keyword clears all filters first, while a filter change
 * keeps the keyword. Focus on the search box drives a history panel: gaining focus shows it, and
 * losing focus hides it and puts the keyword in effect back in the box.
 */
package com.shop.chaozhi.page.productlist;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.shop.chaozhi.MyApplication;
import com.shop.chaozhi.R;
import com.shop.chaozhi.api.bean.FilterCondition;
import com.shop.chaozhi.api.bean.Product;
import com.shop.chaozhi.util.DailyLimitedTasks;
import com.shop.chaozhi.util.IMEController;
import com.shop.chaozhi.util.LruPersistent;
import com.shop.chaozhi.view.AdjustGridView;
import com.shop.chaozhi.view.BaseFragment;
import com.shop.chaozhi.view.list.CommonRecyclerView;
import com.shop.chaozhi.view.systemBarTint.SystemBarManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductListFragment extends BaseFragment implements ProductListContract.View {
    /**
     * Key under which the search history is stored in LruPersistent; CACHE_KEY_WORD_MAX is passed
     * as the size limit on each add.
     */
    private static final String CACHE_KEY_WORD = "key_word";
    private static final String CACHE_GUESS = "cache_guess";
    private static final int CACHE_KEY_WORD_MAX = 10;
    private CommonRecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProductListContract.Presenter mPresenter;
    private FilterView mFilterView;
    private EditText mSearchView;
    /**
     * The query currently shown; an id of 0 for category, mall or tag means that filter is
     * cleared.
     */
    private Condition mCurCondition = new Condition();
    private View mGuessView;
    private AdjustGridView mGuessGridView;
    private View mFloatingActionButton;
    private View mBackButton;
    /**
     * Chooses the onResume policy: true reloads at most once a minute, false loads once per
     * fragment instance, tracked by mInit.
     */
    private boolean mAutoRefresh = false;
    private boolean mInit;
    /**
     * Must be set before onViewCreated for the search box to take focus when the view opens.
     */
    private boolean mIsSecondPage = false;
    /**
     * While true, back skips closing the search panel and goes straight to the base handling;
     * cleared by the first non-empty search.
     */
    private boolean mIsDirectQuit;
    /**
     * Time of the last auto load; starting at 0 makes the first resume with auto refresh always
     * load.
     */
    private long mLastTime;

    /**
     * Mutable holder for keyword and filter ids; its objects are edited in place by the filter
     * listeners, except price, which is replaced.
     */
    private static class Condition {
        String key;
        FilterCondition.CategoryLV2 cat;
        FilterCondition.Mall mall;
        FilterCondition.Tag tag;
        FilterCondition.Price price;

        /**
         * Creates every bean up front, so no field is null and listeners can assign ids without
         * checks.
         */
        Condition() {
            key = "";
            cat = new FilterCondition.CategoryLV2();
            cat.id = 0;
            mall = new FilterCondition.Mall();
            mall.id = 0;
            tag = new FilterCondition.Tag();
            tag.id = 0;
            price = new FilterCondition.Price();
            price.reset();
        }

        /**
         * Clears the filters but keeps the keyword; search() sets the new keyword after calling
         * this.
         */
        public void resetFilterCondition() {
            cat.id = 0;
            mall.id = 0;
            tag.id = 0;
            price.reset();
        }

        /**
         * True only when all three ids, the price (by its equals) and the keyword match; condition
         * and its key must be non-null.
         */
        public boolean equals(Condition condition) {
            if (condition.cat.id != cat.id || condition.mall.id != mall.id ||
                    condition.tag.id != tag.id || !condition.price.equals(price) ||
                    !condition.key.equals(key)) {
                return false;
            }

            return true;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_productlist, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFloatingActionButton = view.findViewById(R.id.float_action_button);
        SystemBarManager.immersiveView(view.findViewById(R.id.toolbar));

        // A new presenter is made each time the view is created, so its cache flags and page
        // counter start over too.
        mPresenter = new ProductListPresenter(this);

        initSearchView(view);
        initFilterView(view);

        mRecyclerView = view.findViewById(R.id.list_view);
        mRecyclerView.setLoadMoreListener(new CommonRecyclerView.LoadMoreListener() {
            @Override
            public void loadMore() {
                loadmoreProducts();
            }
        });
        mRecyclerView.setupFloatActionButton(mFloatingActionButton);

        mSwipeRefreshLayout = view.findViewById(R.id.refresh);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.selected_color);
        // Filter options are requested again only when the filter view still has none, for example
        // after a failed first load.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(!mFilterView.hasFilterCondition()) {
                    mPresenter.loadFilterConditions();
                }
                refreshProducts();
            }
        });
    }

    private void initSearchView(View parent) {
        final View history = parent.findViewById(R.id.search_history);

        mGuessView = history.findViewById(R.id.guess_layout);
        final AdjustGridView historyGridView = history.findViewById(R.id.history);
        mGuessGridView = history.findViewById(R.id.guess);

        // History is read asynchronously; a JSONException stops the loop, and the labels read
        // before it are still shown.
        LruPersistent.getInstance().get(getActivity().getApplication(), CACHE_KEY_WORD, new LruPersistent.LoadListener() {
            @Override
            public void onLoaded(JSONArray json) {
                List<String> keywords = new ArrayList<String>(json.length());

                try {
                    for(int i = 0; i < json.length(); ++i) {
                        keywords.add(json.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                historyGridView.setLables(keywords);
            }
        });
        // The label is put in the box even when empty, but only a non-empty label starts a search.
        historyGridView.setOnItemClickListener(new AdjustGridView.OnItemClickListener() {
            @Override
            public void onItemClick(String lable) {
                mSearchView.setText(lable);

                if(!TextUtils.isEmpty(lable))
                    search(lable, historyGridView);
            }
        });

        // Guess clicks go through the same search with the history grid, so a searched guess is
        // added to history.
        mGuessGridView.setOnItemClickListener(new AdjustGridView.OnItemClickListener() {
            @Override
            public void onItemClick(String lable) {
                mSearchView.setText(lable);

                if(!TextUtils.isEmpty(lable))
                    search(lable, historyGridView);
            }
        });

        // Searches even with an empty box; an empty keyword clears the query to all products and
        // is not recorded.
        parent.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String keyWord = mSearchView.getText().toString();
                search(keyWord, historyGridView);
            }
        });

        // Assigned after the listeners above that use it, which works because they only run on
        // user events after this method returns.
        mSearchView = parent.findViewById(R.id.search_edittext);
        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Returning false lets the default handling of the editor action run as well.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyWord = view.getText().toString();
                    search(keyWord, historyGridView);
                }
                return false;
            }
        });

        final View clear = parent.findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSearchView.setText("");
                mSearchView.requestFocus();
            }
        });

        // Sets the clear button's starting state from the current text; the watcher below keeps it
        // in sync afterwards.
        if(TextUtils.isEmpty(mSearchView.getText().toString())) {
            clear.setVisibility(View.GONE);
        } else
            clear.setVisibility(View.VISIBLE);
        mSearchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(TextUtils.isEmpty(s.toString())) {
                    clear.setVisibility(View.GONE);
                } else
                    clear.setVisibility(View.VISIBLE);
            }
        });

        // loadGuess runs on both gaining and losing focus. On loss the box is reset to
        // mCurCondition.key, so unsent edits are dropped. search() sets the key before clearing
        // focus, so after a search the box keeps the new keyword.
        mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mPresenter.loadGuess();
                if(hasFocus) {
                    history.setVisibility(View.VISIBLE);
                    mFloatingActionButton.setVisibility(View.GONE);
                    IMEController.showIME(v);
                } else {
                    mSearchView.setText(mCurCondition.key);
                    history.setVisibility(View.GONE);
                    IMEController.hideIME(v);
                }
            }
        });
        // Opened as a second page, the view starts in search mode, and back leaves directly until
        // a search is made.
        if(mIsSecondPage) {
            mIsDirectQuit = true;
            mSearchView.requestFocus();
        }

        mBackButton = parent.findViewById(R.id.back);
        mBackButton.setVisibility(mIsSecondPage ? View.VISIBLE : View.GONE);
        // On a second page this leaves through the activity's back handling; otherwise it only
        // closes the search panel.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsSecondPage) {
                    getActivity().onBackPressed();
                } else {
                    mSearchView.clearFocus();
                }
            }
        });
    }

    /**
     * In each listener, isSame true takes the value from arg and false clears the filter to 0. A
     * refresh only runs when the stored value changes: with tag 3 active, clicking tag 3 again
     * does nothing, while clearing it sets 0 and refreshes.
     */
    private void initFilterView(View parent) {
        mFilterView = parent.findViewById(R.id.filter);
        mFilterView.setTagClickListener(new FilterView.OnItemClickListener() {
            @Override
            public void onClick(Object arg, boolean isSame) {
                boolean doSearch = false;
                if (isSame) {
                    FilterCondition.Tag tag = (FilterCondition.Tag)arg;
                    if (mCurCondition.tag.id != tag.id)
                        doSearch = true;
                    mCurCondition.tag.id = tag.id;
                } else {
                    if (mCurCondition.tag.id != 0)
                        doSearch = true;
                    mCurCondition.tag.id = 0;
                }
                if (doSearch)
                    refreshProducts();
            }
        });
        mFilterView.setCatClickListener(new FilterView.OnItemClickListener() {
            @Override
            public void onClick(Object arg, boolean isSame) {
                boolean doSearch = false;
                if (isSame) {
                    // The category listener receives a bare Integer id, unlike the other
                    // listeners, which receive bean objects.
                    int catId = (Integer)arg;
                    if (mCurCondition.cat.id != catId)
                        doSearch = true;
                    mCurCondition.cat.id = catId;
                } else {
                    if (mCurCondition.cat.id != 0)
                        doSearch = true;
                    mCurCondition.cat.id = 0;
                }
                if (doSearch)
                    refreshProducts();
            }
        });
        mFilterView.setMallClickListener(new FilterView.OnItemClickListener() {
            @Override
            public void onClick(Object arg, boolean isSame) {
                boolean doSearch = false;
                if (isSame) {
                    FilterCondition.Mall mall = (FilterCondition.Mall)arg;
                    if (mall.id != mCurCondition.mall.id)
                        doSearch = true;
                    mCurCondition.mall.id = mall.id;
                } else {
                    if (mCurCondition.mall.id != 0)
                        doSearch = true;
                    mCurCondition.mall.id = 0;
                }
                if (doSearch)
                    refreshProducts();
            }
        });

        mFilterView.setPriceClickListener(new FilterView.OnItemClickListener() {
            @Override
            public void onClick(Object arg, boolean isSame) {
                // A fresh reset Price stands for the cleared state. A chosen price without a value
                // is reset the same way, so it compares equal to the cleared state and triggers no
                // refresh when no price limit is active.
                FilterCondition.Price price = new FilterCondition.Price();
                if (isSame) {
                    price = (FilterCondition.Price)arg;
                    if (!price.hasValue())
                        price.reset();
                } else {
                    price.reset();
                }
                if (!mCurCondition.price.equals(price)) {
                    // The price object is replaced rather than edited, so the stored condition
                    // refers to the object passed in arg.
                    mCurCondition.price = price;
                    refreshProducts();
                }
            }
        });
    }

    /**
     * Repeating the current keyword returns at once, so the box keeps focus and nothing reloads.
     * Filters are reset before refreshProducts so the new query uses the keyword alone. Only
     * non-empty keywords go into persistent and on-screen history.
     */
    private void search(String keyWord, final AdjustGridView historyGridView) {
        if (mCurCondition.key.equals(keyWord)) {
            return;
        }
        mCurCondition.resetFilterCondition();
        mFilterView.resetSelectedCondition();
        mCurCondition.key = keyWord;
        refreshProducts();
        mSearchView.clearFocus();
        if(!TextUtils.isEmpty(keyWord)) {
            LruPersistent.getInstance().add(getActivity().getApplication(), CACHE_KEY_WORD, keyWord, CACHE_KEY_WORD_MAX, true);
            historyGridView.addLable(keyWord, true);
            mIsDirectQuit = false;
        }
    }

    /**
     * Can be called before the view exists; then only the flag is stored and initSearchView
     * applies it. Afterwards the back button is updated only when the value changes.
     */
    public void setSecondPage(boolean isSecondPage) {
        if (mBackButton != null) {
            if (mIsSecondPage != isSecondPage)
                mBackButton.setVisibility(isSecondPage ? View.VISIBLE : View.GONE);
        }
        mIsSecondPage = isSecondPage;
    }

    public void setAutoRefresh(boolean isAuto) {
        mAutoRefresh = isAuto;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both branches show the list's loading state before start(), which loads filter options
        // and the unfiltered first page.
        if (mAutoRefresh) {
            // Auto refresh waits at least one minute between loads when the screen resumes.
            if (System.currentTimeMillis() > mLastTime + DailyLimitedTasks.MILLISECONDS_IN_MINUTE) {
                mRecyclerView.notifyStartLoading();
                mPresenter.start();
                mLastTime = System.currentTimeMillis();
            }
        } else {
            if (!mInit) {
                mRecyclerView.notifyStartLoading();
                mPresenter.start();
                mInit = true;
            }
        }

    }

    /**
     * The spinner is turned off again in the refreshProducts callback from the presenter.
     */
    private void refreshProducts() {
        mSwipeRefreshLayout.setRefreshing(true);
        mPresenter.refreshProducts(mCurCondition.cat.id, mCurCondition.mall.id,
                mCurCondition.tag.id, mCurCondition.key, mCurCondition.price.min, mCurCondition.price.max);
    }

    /**
     * Uses the current condition, so later pages match the query of the first page.
     */
    private void loadmoreProducts() {
        mRecyclerView.notifyStartLoading();
        mPresenter.loadmoreProducts(mCurCondition.cat.id, mCurCondition.mall.id,
                mCurCondition.tag.id, mCurCondition.key, mCurCondition.price.min, mCurCondition.price.max);
    }

    @Override
    public void showFilterConditions(FilterCondition filterCondition) {
        mFilterView.setFilterCondition(filterCondition);
    }

    /**
     * Also called with cached products and isSame false. The no-results toast is skipped when
     * isSame is true, because the presenter then sends an empty list for an unchanged result, not
     * for a search with no matches.
     */
    @Override
    public void refreshProducts(List<Product.Article> products, boolean isSame) {
        mRecyclerView.setProductList(products);
        mSwipeRefreshLayout.setRefreshing(false);
        if (!isSame) {
            if (products == null || products.isEmpty()) {
                showToast(R.string.search_no);
            }
        }
    }

    @Override
    public void addmoreProducts(List<Product.Article> products) {
        mRecyclerView.addProductList(products);

        // An empty page, including a failed request, shows the no-more toast.
        if(products == null || products.isEmpty()) {
            showToast(R.string.loadmore_no);
        }
    }

    @Override
    public void showGuesses(List<String> guesses) {
        // Null or empty guesses hide the whole guess section instead of showing an empty grid.
        if (guesses == null || guesses.size() == 0) {
            mGuessView.setVisibility(View.GONE);
        } else {
            mGuessGridView.setLables(guesses);
            mGuessView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isActive() {
        return isAdded();
    }

    /**
     * Returns true while the search box has focus, so the first back press closes the search panel
     * and a second one goes to the base handling.
     */
    @Override
    public boolean onBackPressed() {
        if (!mIsDirectQuit) {
            if (mSearchView.hasFocus()) {
                mSearchView.clearFocus();
                return true;
            }
        }

        return super.onBackPressed();
    }

    private void showToast(int msgId) {
        // The application context keeps the toast independent of whether the fragment is still
        // attached.
        Toast.makeText(MyApplication.getApplication(), msgId, Toast.LENGTH_SHORT).show();
    }
}
