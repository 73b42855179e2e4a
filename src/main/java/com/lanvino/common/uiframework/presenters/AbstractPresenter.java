/*
 * Base of the screens' logic. Each presenter registers itself with PresentersFactory when it is
 * made. It counts the screens subscribed to it so that onSubscribe and onUnsubscribe fire at the
 * edges, and it sends PresenterEvents to those screens on the main thread. It owns a coroutine
 * scope on the default dispatcher, which onDestroy cancels, and it reaches resources through the
 * application context.
 */
package com.lanvino.common.uiframework.presenters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.StringRes;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.schedulers.Schedulers;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/**
 * A screen's logic. The screen creates it, subscribes while it is started and gets the events
 * the presenter fires through {@link AbstractScreen#onPresenterEvent}.
 */
public abstract class AbstractPresenter {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * The screens that events go to, each listed once; its size decides when onSubscribe and
     * onUnsubscribe fire.
     */
    private final List<AbstractScreen<?, ?>> mSubscribers = new ArrayList<>();
    /** Cancelled in {@link #onDestroy}. */
    private final CoroutineScope mScope =
            CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));
    protected final PresenterLazyDependencies mLazy = new PresenterLazyDependencies();

    public AbstractPresenter() {
        PresentersFactory.register(this);
    }

    public void onCreate() {
    }

    public void onDestroy() {
        // Stops all coroutines launched on getScope(); the scope's SupervisorJob keeps one failing
        // child from cancelling the rest.
        CoroutineScopeKt.cancel(mScope, null);
    }

    /** The screen's view was created. */
    public void onViewCreate(View view, Bundle savedInstanceState) {
    }

    /** The screen's view, {@code viewKey}, was destroyed. */
    public void onViewDestroyed(String viewKey) {
    }

    public CoroutineScope getScope() {
        return mScope;
    }

    /** Runs {@code work} off the main thread. */
    public void offloadLightWork(Runnable work) {
        Schedulers.computation().scheduleDirect(work);
    }

    /** The first screen subscribed. */
    public void onSubscribe() {
    }

    /** The last screen unsubscribed. */
    public void onUnsubscribe() {
    }

    public Context getContext() {
        return BriaApplication.getInstance();
    }

    public Resources getResources() {
        return getContext().getResources();
    }

    public String getString(@StringRes int resId, Object... formatArgs) {
        return getContext().getString(resId, formatArgs);
    }

    public void subscribe(AbstractScreen<?, ?> screen) {
        // A screen subscribing twice is ignored, so onSubscribe fires once, when the count goes
        // from 0 to 1.
        if (mSubscribers.contains(screen)) {
            return;
        }
        mSubscribers.add(screen);
        if (mSubscribers.size() == 1) {
            onSubscribe();
        }
    }

    public void unsubscribe(AbstractScreen<?, ?> screen) {
        // Fires onUnsubscribe only when the screen was subscribed and was the last one, so the
        // count went from 1 to 0.
        if (mSubscribers.remove(screen) && mSubscribers.isEmpty()) {
            onUnsubscribe();
        }
    }

    public void firePresenterEvent(IPresenterEventTypeEnum type) {
        firePresenterEvent(type, null);
    }

    /** Delivers the event to the subscribed screens on the main thread. */
    public void firePresenterEvent(IPresenterEventTypeEnum type, Object data) {
        PresenterEvent event = new PresenterEvent(type, data);
        post(() -> {
            // Iterates over a copy, so a screen may subscribe or unsubscribe while it handles the
            // event.
            for (AbstractScreen<?, ?> screen : new ArrayList<>(mSubscribers)) {
                screen.onPresenterEvent(event);
            }
        });
    }

    /** Delivers the values together, as an {@code Object[]}. */
    public void firePresenterEvent(IPresenterEventTypeEnum type, Object data, Object... moreData) {
        // For example, firePresenterEvent(T, a, b, c) sends as its data new Object[]{a, b, c},
        // whose length is moreData.length + 1 = 3.
        Object[] all = new Object[moreData.length + 1];
        all[0] = data;
        System.arraycopy(moreData, 0, all, 1, moreData.length);
        // The cast picks the two-argument overload, so the array arrives as one data value.
        firePresenterEvent(type, (Object) all);
    }

    public void post(Runnable runnable) {
        // On the main thread the work runs before post returns, so events fired there reach the
        // screens at once; from other threads it is queued on sMainHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sMainHandler.post(runnable);
        }
    }

    public void debug(String msg) {
        Log.d(getClass().getSimpleName(), msg);
    }
}
