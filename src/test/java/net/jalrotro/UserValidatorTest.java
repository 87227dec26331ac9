/*
 * Calls UserValidator's static sign-in and update methods against an AuthStandIn. Each test gets
 * its own copy of the accounts file in a temporary folder, with one extra account whose stock plan
 * is no AccountType. Every test starts its server and stops it in finally, so the next test can
 * start its own on the same address. The two sign-in calls fail in different ways: wixAuthenticate
 * throws, while nexusAuthenticate returns null.
 */
package net.jalrotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.jalrotro.enums.AccountType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AuthStandIn;

class UserValidatorTest {
    /**
     * JUnit gives each test a new folder, so a change one test makes to the accounts file never
     * reaches another test.
     */
    @TempDir
    Path dir;

    /** The stand-in on 127.0.0.3 with the stand-in accounts and one whose stock plan is unknown. */
    private AuthStandIn startStandIn() throws Exception {
        Path accounts = dir.resolve("accounts.csv");
        Files.writeString(accounts, Files.readString(Path.of("stubs", "data", "accounts.csv"))
                + "gold@example.com,gold-pass,GOLD,FREE,FREE,FREE,0\n");
        AuthStandIn standIn = new AuthStandIn(InetAddress.getByName("127.0.0.3"), accounts);
        standIn.start();
        return standIn;
    }

    private static List<AccountType> plans(User2 user) {
        // Always in the same order: stock, options, index, rate.
        return List.of(user.getStkPlan(), user.getOptPlan(), user.getIdxPlan(), user.getRatePlan());
    }

    @Test
    void wixAuthenticate() throws Exception {
        AuthStandIn standIn = startStandIn();
        try {
            User2 user = UserValidator.wixAuthenticate("pro@example.com", "pro-pass");
            assertEquals("pro@example.com", user.getEmail());
            assertEquals(List.of(AccountType.PRO, AccountType.PRO, AccountType.STANDARD, AccountType.VALUE), plans(user));

            // A wrong password makes wixAuthenticate throw an ExecutionException whose cause
            // reports that there was no email field.
            ExecutionException noEmail = assertThrows(ExecutionException.class,
                    () -> UserValidator.wixAuthenticate("pro@example.com", "wrong"));
            assertTrue(noEmail.getCause().getMessage().startsWith("no email field"));
            ExecutionException unknownPlan = assertThrows(ExecutionException.class,
                    () -> UserValidator.wixAuthenticate("gold@example.com", "gold-pass"));
            // An unknown plan name fails as an IllegalArgumentException, which arrives wrapped as
            // the cause.
            assertInstanceOf(IllegalArgumentException.class, unknownPlan.getCause());
        } finally {
            standIn.stop();
        }
    }

    @Test
    void nexusAuthenticate() throws Exception {
        AuthStandIn standIn = startStandIn();
        try {
            User2 user = UserValidator.nexusAuthenticate("value@example.com", "value-pass");
            assertEquals("value@example.com", user.getEmail());
            assertEquals(List.of(AccountType.VALUE, AccountType.FREE, AccountType.VALUE, AccountType.FREE), plans(user));
            // A wrong password gives null, not an exception.
            assertNull(UserValidator.nexusAuthenticate("value@example.com", "wrong"));
        } finally {
            standIn.stop();
        }
        // With the server stopped, correct credentials also give null.
        assertNull(UserValidator.nexusAuthenticate("value@example.com", "value-pass"));
    }

    @Test
    void nexusUpsertUserChangesStoredPlans() throws Exception {
        AuthStandIn standIn = startStandIn();
        try {
            // Writes new plans for an account that already exists; signing in again reads them
            // back from the file in the temporary folder.
            UserValidator.nexusUpsertUser(new User2("free@example.com", AccountType.STANDARD, AccountType.PRO,
                    AccountType.FREE, AccountType.VALUE), "free-pass");
            User2 user = UserValidator.nexusAuthenticate("free@example.com", "free-pass");
            assertEquals(List.of(AccountType.STANDARD, AccountType.PRO, AccountType.FREE, AccountType.VALUE), plans(user));
        } finally {
            standIn.stop();
        }
    }
}
