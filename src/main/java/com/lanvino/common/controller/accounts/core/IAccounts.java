package com.lanvino.common.controller.accounts.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.settings.branding.AccountTemplate;

import java.util.List;

/** The accounts of the app, in the order they were created. */
public interface IAccounts {
    /** A copy of the list of accounts. */
    @NonNull
    List<Account> getAccounts();

    @NonNull
    List<Account> getAccounts(@NonNull AccountsFilter filter);

    /** The account whose identifier is {@code identifier}, if any. */
    @Nullable
    Account getAccount(@Nullable String identifier);

    @Nullable
    Account getAccount(int id);

    /** The first account {@code filter} accepts, if any. */
    @Nullable
    Account getAccount(@NonNull AccountsFilter filter);

    /** The default account for calls: the first enabled SIP account. */
    @Nullable
    Account getPrimaryAccount();

    /** Adds an account made from {@code template}, kept across restarts. */
    @NonNull
    AccountCreationResult createAccount(@NonNull AccountTemplate template);

    /** Adds an account made from {@code template}, forgotten when the app stops. */
    @NonNull
    AccountCreationResult createTemporaryAccount(@NonNull AccountTemplate template);

    /** Applies {@code transaction} (from {@code account.getData().getTransaction()}) to the account. */
    void updateAccount(@NonNull Account account, @NonNull AccountData.Transaction transaction);

    /** Sets the account's Enabled setting; nothing happens for null. */
    void enableAccount(@Nullable Account account);

    void deleteAccount(@NonNull Account account);

    /**
     * Hands each account's registration over for the app's end (to push where the account uses it)
     * and waits until every account is ready, for a few seconds at most.
     */
    void shutdown();

    /** Held weakly: the caller keeps the observer in a field. */
    void attachStateObserver(@NonNull IAccountsStateObserver observer);

    void detachStateObserver(@NonNull IAccountsStateObserver observer);
}
