package com.lanvino.common.controller.accounts.core;

import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.settings.branding.AccountTemplate;

import java.util.List;

/** The app's accounts. Change observers hear of added, removed and changed accounts; observers are held weakly. */
public interface IAccounts {
    /** All accounts, in the order they were made. */
    List<Account> getAccounts();

    List<Account> getAccounts(IAccountsFilter filter);

    /** The first account the filter accepts, or null. */
    Account getAccount(IAccountsFilter filter);

    Account getAccount(int id);

    Account getAccount(String identifier);

    /** The account calls go out on by default: the one chosen, while it is an enabled SIP account; else the first such. */
    Account getPrimaryAccount();

    void setPrimaryAccount(Account account);

    boolean isPrimaryAccount(Account account);

    /** A new, stored and disabled account with a copy of the template's settings. */
    AccountCreateResult createAccount(AccountTemplate template);

    /** As createAccount, but not stored. */
    AccountCreateResult createTemporaryAccount(AccountTemplate template);

    /** Enables the account and registers it, as far as the licence check allows. */
    void enableAccount(Account account);

    void disableAccount(Account account);

    /** Makes the transaction's changes and stores them; an enabled account registers again when its SIP login changed. */
    void updateAccount(Account account, AccountData.Transaction transaction);

    void deleteAccount(Account account);

    void attachChangeObserver(IAccountsChangeObserver observer);

    void detachChangeObserver(IAccountsChangeObserver observer);

    /** An IAccountObserver also hears onUpdateRequested. */
    void attachStateObserver(IAccountsStateObserver observer);

    void detachStateObserver(IAccountsStateObserver observer);
}
