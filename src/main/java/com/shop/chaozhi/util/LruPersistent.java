/*
 * Keeps a per-type list of strings in ACache as a JSON array, with no duplicates and a maximum
 * length. get reads the array on a new thread and hands it to a LoadListener on the Android main
 * thread. add builds the new list inside that callback and passes it to put, which trims and
 * writes it on another new thread. So every call returns before its read or write has happened.
 * One instance is shared through getInstance().
 */
package com.shop.chaozhi.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LruPersistent {
    private static final String TAG = "LruPersistent";

    private static volatile LruPersistent sInstance;

    private LruPersistent() {}

    /**
     * The volatile field lets this unlocked read return once the instance exists; the second check
     * inside the lock stops two racing threads from each building one.
     */
    public static LruPersistent getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (LruPersistent.class) {
            if (sInstance == null) {
                sInstance = new LruPersistent();
            }
        }
        return sInstance;
    }

    public void get(@NonNull final Context ctx, @NonNull final String type,
                    @NonNull final LoadListener listener) {
        Observable<JSONArray> observable = Observable.create(new ObservableOnSubscribe<JSONArray>() {
            @Override
            public void subscribe(ObservableEmitter<JSONArray> emitter) throws Exception {
                Log.d(TAG, "get Observable thread is : " + Thread.currentThread().getName());
                JSONArray a = ACache.get(ctx, type).getAsJSONArray(type);
                // A missing entry becomes an empty array, so a stored value that is absent reaches
                // the listener as empty rather than null.
                if (a == null) {
                    a = new JSONArray(); // 创建一个空对象，保证所有的数据都可用
                }
                emitter.onNext(a);
            }
        });
        Consumer<JSONArray> consumer = new Consumer<JSONArray>() {
            @Override
            public void accept(JSONArray a) throws Exception {
                Log.d(TAG, "get Observer thread is :" + Thread.currentThread().getName());
                listener.onLoaded(a);
            }
        };
        // The cache read runs on a fresh thread and the listener runs on the main thread, so get
        // returns at once and the data arrives later.
        observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer);
    }

    public void add(@NonNull final Context ctx, @NonNull final String type,
                    @NonNull final String value, final int maxCount, final boolean addBefore) {
        // A null or empty value returns here and nothing is read or written.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        get(ctx, type, new LoadListener() {
            @Override
            public void onLoaded(JSONArray a) {
                try {
                    List<String> list = new ArrayList<>(a.length() + 1);
                    // For stored [b, a, c] and value a, addBefore true gives [a, b, c]; addBefore
                    // false gives [b, c, a].
                    if (addBefore) {
                        list.add(value);
                    }
                    for (int i = 0; i < a.length(); i++) {
                        // Skipping the old copy moves value to its new place instead of storing it
                        // twice.
                        if (value.equals(a.getString(i))) { // 去除重复的
                            continue;
                        }
                        list.add(a.getString(i));
                    }
                    if (!addBefore) {
                        list.add(value);
                    }
                    JSONArray newArray = new JSONArray(list);
                    put(ctx, type, newArray, maxCount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void put(@NonNull final Context ctx, @NonNull final String type,
                    @NonNull final JSONArray data, final int maxCount) {
        Observable<JSONArray> observable = Observable.create(new ObservableOnSubscribe<JSONArray>() {
            @Override
            public void subscribe(ObservableEmitter<JSONArray> emitter) throws Exception {
                Log.d(TAG, "put Observable thread is : " + Thread.currentThread().getName());
                // keep shortens data in place, so the caller's array is trimmed as well as the
                // stored copy.
                keep(data, maxCount);
                ACache.get(ctx, type).put(type, data);
                emitter.onNext(data);
            }
        });
        Consumer<JSONArray> consumer = new Consumer<JSONArray>() {
            @Override
            public void accept(JSONArray array) throws Exception {
                Log.d(TAG, "put Observer thread is :" + Thread.currentThread().getName());

            }
        };
        // The consumer only logs, so put gives its caller no signal when the write is done.
        observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer);
    }

    private static void keep(JSONArray a, int maxCount) {
        // Removes indices from the end down to maxCount and keeps the first maxCount entries. For
        // example, length 5 and maxCount 3 removes indices 4 and 3. Zero or less empties the
        // array, and a count at or above the length changes nothing.
        for (int i = a.length() - 1; i >= maxCount; i--) {
            a.remove(i);
        }
    }

    /**
     * Receives the array loaded by get on the main thread, or an empty array when nothing is
     * stored.
     */
    public interface LoadListener {
        void onLoaded(JSONArray a);
    }
}
