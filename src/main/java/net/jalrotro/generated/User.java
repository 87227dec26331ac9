package net.jalrotro.generated;

import net.jalrotro.enums.AccountType;

/**
 * A signed-in user with the subscription tier of each asset class.
 */
public class User {
    public String email;
    /**
     * A tier absent from the JSON stays null.
     */
    public AccountType stockSubscription;
    public AccountType optionsSubscription;
    public AccountType indicesSubscription;
    public AccountType interestRateSubscription;
    /** When the account was created, in epoch milliseconds. */
    public long created;
}
