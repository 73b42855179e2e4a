package com.lanvino.common.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lanvino.common.util.Log;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Android's connectivity: the current state as {@link #getActiveNetworkEvent()}, and each change
 * of it as a {@link NetworkEvent} on {@link #getNetworkEventFlowable()} and
 * {@link #getNetworkEventPublisher()}. The streams carry changes only; a subscriber reads the
 * current state first if it needs it.
 *
 * <p>The receiver registers itself for Android's connectivity broadcast when it is built. On each
 * broadcast it reads the active network again and publishes the new state if it differs.
 * Written in Java because callers read it both as properties and as getters.
 */
@SuppressWarnings("deprecation") // The connectivity broadcast and NetworkInfo are still delivered.
public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkStateReceiver";

    public enum ENetworkType {
        NONE,
        WIFI,
        MOBILE,
        OTHER
    }

    /** One connectivity state: whether any network is connected, and of which kind. */
    public static final class NetworkEvent {
        private final boolean mHasNetwork;
        @NonNull
        private final ENetworkType mNetworkType;

        public NetworkEvent(boolean hasNetwork, @NonNull ENetworkType networkType) {
            mHasNetwork = hasNetwork;
            mNetworkType = networkType;
        }

        public boolean getHasNetwork() {
            return mHasNetwork;
        }

        @NonNull
        public ENetworkType getNetworkType() {
            return mNetworkType;
        }

        /** Destructuring in Kotlin: {@code (hasNetwork)}. */
        public boolean component1() {
            return mHasNetwork;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof NetworkEvent)) return false;
            NetworkEvent other = (NetworkEvent) o;
            return mHasNetwork == other.mHasNetwork && mNetworkType == other.mNetworkType;
        }

        @Override
        public int hashCode() {
            return 31 * (mHasNetwork ? 1 : 0) + mNetworkType.hashCode();
        }

        @NonNull
        @Override
        public String toString() {
            return "NetworkEvent{hasNetwork=" + mHasNetwork + ", networkType=" + mNetworkType + "}";
        }
    }

    @NonNull
    private final ConnectivityManager mConnectivityManager;
    @NonNull
    private final Subject<NetworkEvent> mNetworkEventSubject =
            PublishSubject.<NetworkEvent>create().toSerialized();
    @NonNull
    private volatile NetworkEvent mActiveNetworkEvent;

    public NetworkStateReceiver(@NonNull Context context) {
        Context appContext = context.getApplicationContext();
        mConnectivityManager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mActiveNetworkEvent = readActiveNetwork();
        Log.d(TAG, "Initial state: " + mActiveNetworkEvent);
        ContextCompat.registerReceiver(appContext, this,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** The connectivity state now. */
    @NonNull
    public NetworkEvent getActiveNetworkEvent() {
        return mActiveNetworkEvent;
    }

    /** Each change of the connectivity state; on backpressure only the latest state is kept. */
    @NonNull
    public Flowable<NetworkEvent> getNetworkEventFlowable() {
        return mNetworkEventSubject.toFlowable(BackpressureStrategy.LATEST);
    }

    /** Each change of the connectivity state. */
    @NonNull
    public Observable<NetworkEvent> getNetworkEventPublisher() {
        return mNetworkEventSubject.hide();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        NetworkEvent event = readActiveNetwork();
        synchronized (this) {
            if (event.equals(mActiveNetworkEvent)) {
                return;
            }
            mActiveNetworkEvent = event;
        }
        Log.i(TAG, "Connectivity changed: " + event);
        mNetworkEventSubject.onNext(event);
    }

    @NonNull
    private NetworkEvent readActiveNetwork() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return new NetworkEvent(false, ENetworkType.NONE);
        }
        return new NetworkEvent(true, typeOf(info));
    }

    @NonNull
    private static ENetworkType typeOf(@NonNull NetworkInfo info) {
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return ENetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return ENetworkType.MOBILE;
            default:
                return ENetworkType.OTHER;
        }
    }
}
