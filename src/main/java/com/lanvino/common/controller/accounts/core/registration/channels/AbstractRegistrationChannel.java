/*
 * Base of every registration channel. Public calls such as register() only queue a
 * RegistrationAction, and a daemon worker thread started in the constructor takes them one by one
 * and runs the matching abstract method. State is written through setState(), from the worker, an
 * engine callback or the shared timer thread. Each call tells the observer and re-arms or cancels
 * the 30 second Registering timeout. Destroy must be the last action: it stops the loop, empties
 * the queue and makes later calls drop their actions.
 */
package com.lanvino.common.controller.accounts.core.registration.channels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.counterpath.sdk.android.SipPhoneAndroid;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext;
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One way an account registers (SIP, XMPP, XMPP push, remote sync). Actions are queued and run in
 * order on the channel's own thread, which ends with the Destroy action. Each state change is told
 * to the observer on the thread that made it. A state whose {@link IRegistrationChannelState#getState()}
 * is Registering arms a timer that calls {@link #stateChangeTimeout()} unless the state changes first.
 * Written in Java because subclasses override getChannel() while callers read {@code channel}.
 */
public abstract class AbstractRegistrationChannel {
    private static final String TAG = "AbstractRegistrationChannel";
    /**
     * 30 000 ms, so a channel left in a Registering state for 30 seconds gets
     * stateChangeTimeout().
     */
    private static final long STATE_CHANGE_TIMEOUT_MS = 30000;
    /**
     * One timer thread shared by all channels. It is a daemon, so it never keeps the process
     * alive, and stateChangeTimeout() runs on it rather than on the channel's worker.
     */
    private static final ScheduledExecutorService sTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "RegistrationChannelTimer");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Held weakly, so get() can return null and subclasses must check before use.
     */
    protected final WeakReference<Context> mContextRef;
    protected final WeakReference<AccountData> mAccountDataRef;
    protected final SipPhoneAndroid mSipPhoneAndroid;
    protected final IRegistrationChannelObserver mObserver;
    protected final String mId;
    /**
     * Volatile because the worker, engine callbacks and the timer all read and write it. Each
     * subclass sets its first value in its init block.
     */
    protected volatile IRegistrationChannelState mState;
    @Nullable
    private volatile IRegistrationChannelError mError;
    /**
     * Unbounded, so adding never blocks the caller; the worker blocks in take() while the queue is
     * empty.
     */
    private final LinkedBlockingDeque<RegistrationAction> mActions = new LinkedBlockingDeque<>();
    /**
     * Set only by destroyAction(). It ends the worker loop and makes putOnThread() drop actions.
     */
    private volatile boolean mDestroyed;
    @Nullable
    private ScheduledFuture<?> mTimeout;

    public AbstractRegistrationChannel(@NonNull Context context, @NonNull SipPhoneAndroid sipPhoneAndroid,
                                       @NonNull AccountData accountData,
                                       @NonNull IRegistrationChannelObserver observer, @NonNull String id) {
        mContextRef = new WeakReference<>(context);
        mAccountDataRef = new WeakReference<>(accountData);
        mSipPhoneAndroid = sipPhoneAndroid;
        mObserver = observer;
        mId = id;
        // The worker is a daemon and is named after the subclass and the account's id, so each
        // channel has its own thread.
        Thread worker = new Thread(this::runActions, getClass().getSimpleName() + "-" + accountData.getId());
        worker.setDaemon(true);
        worker.start();
    }

    @NonNull
    public abstract ERegistrationChannel getChannel();

    /** The account settings whose change rebuilds the channel. */
    @NonNull
    public abstract Set<EAccountSetting> getAccountSettings();

    /** The global settings whose change rebuilds the channel. */
    @NonNull
    public abstract Set<ESetting> getGlobalSettings();

    protected abstract void createAction(@NonNull RegistrationAction action);

    protected abstract void registerAction(@NonNull RegistrationAction action);

    protected abstract void unregisterAction(@NonNull RegistrationAction action);

    protected abstract void deleteAction(@NonNull RegistrationAction action);

    protected abstract void stateChangeAction(@NonNull RegistrationAction action);

    protected abstract void stateChangeTimeout();

    @NonNull
    public String getId() {
        return mId;
    }

    @NonNull
    public IRegistrationChannelState getState() {
        return mState;
    }

    @Nullable
    public IRegistrationChannelError getError() {
        return mError;
    }

    /** What the channel holds, for other parts of the program; a new map on each call. */
    @NonNull
    public Map<ERegistrationChannelData, Object> getData() {
        // Empty here; subclasses put their entries into this fresh map.
        return new EnumMap<>(ERegistrationChannelData.class);
    }

    /** An event from outside the channel (another channel's engine objects); ignored here. */
    public void handleExternalEvent(@Nullable RegistrationRequestContext requestContext, @Nullable String event,
                                    @Nullable Object data) {
        Log.d(TAG, getChannel() + ": ignoring external event " + event);
    }

    public void create(@NonNull RegistrationRequestContext requestContext) {
        putOnThread(new RegistrationAction(ERegistrationAction.Create, requestContext));
    }

    public void register(@NonNull RegistrationRequestContext requestContext) {
        putOnThread(new RegistrationAction(ERegistrationAction.Register, requestContext));
    }

    public void unregister(@NonNull RegistrationRequestContext requestContext) {
        putOnThread(new RegistrationAction(ERegistrationAction.Unregister, requestContext));
    }

    public void delete(@NonNull RegistrationRequestContext requestContext) {
        putOnThread(new RegistrationAction(ERegistrationAction.Delete, requestContext));
    }

    public void destroy(@NonNull RegistrationRequestContext requestContext) {
        putOnThread(new RegistrationAction(ERegistrationAction.Destroy, requestContext));
    }

    /** The action that runs next, if any; the running one has already left the queue. */
    @Nullable
    public ERegistrationAction peekNextAction() {
        // Reads without removing, so the worker still takes this action next.
        RegistrationAction next = mActions.peek();
        return next == null ? null : next.getAction();
    }

    protected void putOnThread(@NonNull RegistrationAction action) {
        // After Destroy has run the thread is gone, so a queued action would never run.
        if (mDestroyed) {
            Log.w(TAG, getChannel() + ": destroyed, dropping " + action);
            return;
        }
        mActions.add(action);
    }

    /** Ends the channel's thread and tells the observer. */
    protected void destroyAction(@NonNull RegistrationAction action) {
        mDestroyed = true;
        // Drops any actions queued behind Destroy; the loop then ends when this method returns.
        mActions.clear();
        cancelTimeout();
        // Called on the worker thread, as the last thing it does.
        mObserver.onDestroyed(this, action.getRequestContext());
    }

    protected void setState(@NonNull IRegistrationChannelState state, @Nullable IRegistrationChannelError error,
                            @Nullable RegistrationRequestContext requestContext) {
        Log.d(TAG, getChannel() + ": " + mState + " -> " + state + (error == null ? "" : " " + error));
        // Error and state are written before the observer hears, so its getState() and getError()
        // calls see the new values.
        mError = error;
        mState = state;
        // Cancel and schedule happen under the same lock as cancelTimeout(), so two threads
        // setting state at once leave at most one timer.
        synchronized (this) {
            cancelTimeout();
            // Every new state cancels the old timer, and a Registering state starts a fresh 30 s
            // one. For example, Registering at 0 s followed by Registered at 5 s cancels it, while
            // no change by 30 s runs stateChangeTimeout(). A null meaning, as for Deleted, arms
            // nothing.
            if (state.getState() == ERegistrationState.Registering) {
                mTimeout = sTimer.schedule(this::stateChangeTimeout, STATE_CHANGE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            }
        }
        // A null context becomes one with origin Unknown, so the observer always gets a non-null
        // one.
        mObserver.onChannelStateChanged(this, requestContext != null ? requestContext
                : new RegistrationRequestContext(new RegistrationRequestContext.Origin("Unknown")));
    }

    private synchronized void cancelTimeout() {
        if (mTimeout != null) {
            // With false, a timeout that is already running is not interrupted, so the subclasses'
            // stateChangeTimeout() checks the state again.
            mTimeout.cancel(false);
            mTimeout = null;
        }
    }

    private void runActions() {
        // mDestroyed is checked after each action, so the loop ends right after Destroy.
        while (!mDestroyed) {
            RegistrationAction action;
            try {
                action = mActions.take();
            } catch (InterruptedException e) {
                // An interrupt ends the thread without running the rest of the queue.
                return;
            }
            try {
                switch (action.getAction()) {
                    case Create: createAction(action); break;
                    case Register: registerAction(action); break;
                    case Unregister: unregisterAction(action); break;
                    case Delete: deleteAction(action); break;
                    case Destroy: destroyAction(action); break;
                    case StateChange: stateChangeAction(action); break;
                }
            } catch (RuntimeException e) {
                // A RuntimeException from one action is logged, and the next action still runs.
                Log.fail(TAG, getChannel() + ": " + action + " failed", e);
            }
        }
    }
}
