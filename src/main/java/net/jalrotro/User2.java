package net.jalrotro;

import net.jalrotro.enums.AccountType;

/**
 * A user as the account services report it: the email and the plan of each asset class, with the
 * time it was last seen online (when this object was made).
 */
public class User2 {
    private final String email;
    private final AccountType stkPlan;
    private final AccountType optPlan;
    private final AccountType idxPlan;
    private final AccountType ratePlan;
    /**
     * Set once, when the object is made, and never updated.
     */
    private final long lastOnline = System.currentTimeMillis();

    /**
     * The plans are stored as given; nothing here checks them for null.
     */
    public User2(String email, AccountType stockPlan, AccountType optionPlan, AccountType indexPlan, AccountType ratePlan) {
        this.email = email;
        this.stkPlan = stockPlan;
        this.optPlan = optionPlan;
        this.idxPlan = indexPlan;
        this.ratePlan = ratePlan;
    }

    /**
     * Returns the same value as getEmail().
     */
    public String email() {
        return email;
    }

    public String getEmail() {
        return email;
    }

    /** Epoch milliseconds. */
    public long getLastOnline() {
        return lastOnline;
    }

    public AccountType getStkPlan() {
        return stkPlan;
    }

    public AccountType getOptPlan() {
        return optPlan;
    }

    public AccountType getIdxPlan() {
        return idxPlan;
    }

    public AccountType getRatePlan() {
        return ratePlan;
    }
}
