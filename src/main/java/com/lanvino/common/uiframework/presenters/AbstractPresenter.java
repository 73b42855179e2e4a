package com.lanvino.common.uiframework.presenters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.StringRes;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen's logic. The screen creates it, subscribes while it is started and gets the events
 * the presenter fires through {@link AbstractScreen#onPresenterEvent}.
 */
public abstract class AbstractPresenter {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final List<AbstractScreen<?, ?>> mSubscribers = new ArrayList<>();

    public void onCreate() {
    }

    public void onDestroy() {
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
        if (mSubscribers.contains(screen)) {
            return;
        }
        mSubscribers.add(screen);
        if (mSubscribers.size() == 1) {
            onSubscribe();
        }
    }

    public void unsubscribe(AbstractScreen<?, ?> screen) {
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
            for (AbstractScreen<?, ?> screen : new ArrayList<>(mSubscribers)) {
                screen.onPresenterEvent(event);
            }
        });
    }

    public void post(Runnable runnable) {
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
