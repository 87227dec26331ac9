package net.jalrotro.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.nio.file.Path;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;

/**
 * The terminal's configuration: the shared options, --creds-file, and the keys of the config file
 * that the HTTP server reads.
 */
public class ConfigurationManager extends AbstractCredentialsConfigurationManager {
    /** The user's program folder, holding the default config file. */
    private static final Path PROGRAM_DIR = Path.of(System.getProperty("user.home"), "JalroTro");

    public ConfigurationManager(CredentialFileParser credentialFileParser) {
        super(credentialFileParser);
    }

    @Override
    protected void parseCommandLine(CommandLine commandLine) {
        // The terminal has no options beyond the shared ones and --creds-file.
    }

    @Override
    public void printUsage() {
        new HelpFormatter().printHelp("terminal", options, true);
    }

    @Override
    protected void handleHelp() {
        printUsage();
        // Usage was asked for, so the program ends with status 0 after printing it.
        System.exit(0);
    }

    @Override
    protected File getConfigFile(String configPath) {
        // With no path given this is config.toml in the program folder; a user.home of /home/a
        // gives /home/a/JalroTro/config.toml.
        return configPath == null ? PROGRAM_DIR.resolve("config.toml").toFile() : new File(configPath);
    }

    @Override
    protected boolean allowWriteConfig() {
        return true;
    }

    @Override
    protected File getCredentialsFile(String credentialsPath) {
        // The default "creds.txt" is relative, so it resolves against the working directory, not
        // the program folder.
        return new File(credentialsPath == null ? "creds.txt" : credentialsPath);
    }

    /**
     * The config file in use, or a note that the built-in default is.
     */
    public String getConfigurationFilePath() {
        try {
            return getConfigFilePath().toString();
        } catch (FileNotFoundException e) {
            // With no config file, the exception's message is returned in place of a path.
            return e.getMessage();
        }
    }

    /**
     * Where the terminal serves its HTTP API: this machine, on the port of "http.port".
     */
    public URI getLocalHostURI() {
        return URI.create("http://127.0.0.1:" + getInt("http.port") + "/");
    }

    /**
     * How many requests may wait for a free slot ("http.request_queue_length").
     */
    public int getRequestQueueLength() {
        return getInt("http.request_queue_length");
    }
}
