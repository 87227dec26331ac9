package net.jalrotro.enums;

/**
 * Subscription tiers, lowest first; the ordinal is the tier number.
 */
public enum AccountType {
    /**
     * Order matters: the ordinal is the tier, so moving a constant changes the tier numbers.
     */
    FREE("Free"),
    VALUE("Value"),
    STANDARD("Standard"),
    PRO("Professional");

    private final String fullName;

    AccountType(String fullName) {
        this.fullName = fullName;
    }

    /**
     * Accepts the name or the full name, in any case.
     * @throws IllegalArgumentException for any other text
     */
    public static AccountType from(String name) {
        for (AccountType type : values()) {
            // "pro", "PRO" and "professional" all give PRO.
            if (type.name().equalsIgnoreCase(name) || type.fullName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown account type: " + name);
    }

    /**
     * @throws IllegalArgumentException for a number that is no tier
     */
    public static AccountType from(int tier) {
        // Tiers run from 0 to 3; for example, 4 or -1 throws.
        if (tier < 0 || tier >= values().length) {
            throw new IllegalArgumentException("Unknown account type: " + tier);
        }
        return values()[tier];
    }

    public String toFullString() {
        return fullName;
    }
}
