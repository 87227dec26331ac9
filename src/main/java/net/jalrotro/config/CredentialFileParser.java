package net.jalrotro.config;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Reads the sign-in email and password from a 2-line credentials file, or asks for them.
 */
public class CredentialFileParser {
    private final Console console;
    /**
     * Both stay null until one of the two reads succeeds.
     */
    private String email;
    private String password;

    /**
     * @param console where to ask for credentials; null to read them from standard input
     */
    public CredentialFileParser(Console console) {
        this.console = console;
    }

    /**
     * The first line is the email, the second the password.
     */
    public void parseCredentialFile(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // Fewer than two lines is an error; any lines after the second are ignored.
        if (lines.size() < 2) {
            throw new IOException("Credentials file " + file.getAbsolutePath()
                    + " must hold the email on the first line and the password on the second");
        }
        // Both lines are stripped, so whitespace at either end of the password in the file is not
        // kept.
        email = lines.get(0).strip();
        password = lines.get(1).strip();
    }

    /**
     * Asks for the credentials that the missing file would have held.
     */
    public void getCredentialsFromStdin(File file) throws IOException {
        String prompt = "No credentials file at " + file.getAbsolutePath() + "; enter your credentials.";
        if (console != null) {
            console.printf("%s%n", prompt);
            email = console.readLine("Email: ");
            password = new String(console.readPassword("Password: "));
        } else {
            System.out.println(prompt);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            System.out.print("Email: ");
            // readLine gives null when input ends before a line; that case is checked below.
            email = in.readLine();
            System.out.print("Password: ");
            password = in.readLine();
        }
        // Null means input ended before an answer was given.
        if (email == null || password == null) {
            throw new IOException("No credentials given");
        }
        // Only the email is stripped; a typed password is kept exactly as entered.
        email = email.strip();
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }
}
