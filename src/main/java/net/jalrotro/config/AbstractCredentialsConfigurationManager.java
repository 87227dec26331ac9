/*
 * Adds a creds-file option to the base manager and, once base parsing is done, loads an email and
 * password through a CredentialFileParser, from the file when it exists and from standard input
 * otherwise. The stored values then feed getEmail and getAuthRequest.
 */
package net.jalrotro.config;

import java.io.File;
import java.io.FileNotFoundException;

import net.jalrotro.generated.AuthRequest;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractCredentialsConfigurationManager extends AbstractConfigurationManager {
    private static final Logger logger = LogManager.getLogger(AbstractCredentialsConfigurationManager.class);
    private final CredentialFileParser credentialFileParser;
    /**
     * Both stay null until parseArgs finishes.
     */
    private String email;
    private String password;

    // Credentials are stored in a separate credentials text file
    protected final Option credsFileOption;
    /**
     * The base constructor runs first, so options already exists when the creds-file option is
     * added.
     */
    public AbstractCredentialsConfigurationManager(CredentialFileParser credentialFileParser) {
        this.credentialFileParser = credentialFileParser;
        credsFileOption = Option.builder()
                .longOpt("creds-file")
                .required(false)
                .hasArg()
                .argName("creds.txt")
                .desc("A 2-line text file containing username and password, each on their own line")
                .build();
        this.options.addOption(credsFileOption);
    }
    @Override
    protected abstract void parseCommandLine(CommandLine commandLine) throws Exception;

    @Override
    public void parseArgs(String[] args, boolean ignoreUnknown) throws Exception {
        CommandLineParser cmdParser = new DefaultParser();
        // This parse is only used to read creds-file; super.parseArgs parses again and runs the
        // subclass hook, so credentials load after parseCommandLine.
        CommandLine commandLine = cmdParser.parse(options, args, ignoreUnknown);

        super.parseArgs(args, ignoreUnknown);

        String credentialFileOption = commandLine.getOptionValue("creds-file");
        // The option value is null when creds-file is absent, leaving the default path to the
        // subclass.
        File credentialFile = getCredentialsFile(credentialFileOption);

        if (!credentialFile.exists()) {
            logger.error("Credentials file not found, attempted to read: {}",
                    credentialFile.getAbsolutePath());
            // Allow manual entry for credentials in case file is not found
            credentialFileParser.getCredentialsFromStdin(credentialFile);
        }
        else {
            logger.debug("Attempting to read config file: {}",
                    credentialFile.getAbsolutePath());
            credentialFileParser.parseCredentialFile(credentialFile);
        }

        // Read after either branch, since both fill the same parser.
        this.email = credentialFileParser.getEmail();
        this.password = credentialFileParser.getPassword();

    }

    /**
     * Builds a new request on each call from the current email and password.
     */
    public AuthRequest getAuthRequest() {
        AuthRequest ret = new AuthRequest();
        ret.email = email;
        ret.password = password;
        return ret;
    }

    public String getEmail() {return email; }

    protected abstract File getCredentialsFile(String credentialsPath) throws FileNotFoundException;

}
