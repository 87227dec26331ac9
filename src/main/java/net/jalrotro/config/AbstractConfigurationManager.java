/*
 * Builds a shared set of command-line options (help, config, log directory, debug), parses the
 * arguments, chooses a configuration source, fixes the log directory and reloads log4j, then hands
 * the parsed command line to the subclass hook. The typed getters read from the chosen ConfigFile
 * and turn a missing key into a BadConfigurationException. parseArgs or alternateConfigFile must
 * run before any getter, because configFile starts as null. Subclasses supply help handling, the
 * config file location and whether a default file may be used.
 */
package net.jalrotro.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.jalrotro.exceptions.BadConfigurationException;
import net.jalrotro.provider.ConfigFile;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

/* Configuration Manager:
 * Class extended by specific application-level Configuration Managers to provide common
 *  configuration tools:
 *  1. Reading CLI args
 *   -parameter for passing in a config file
 *   -optional param for log directory
 *  2. Parsing the master configuration file provided,
 *   and setting parameters to be loaded by the rest of program
 */
public abstract class AbstractConfigurationManager {
    private static final Logger logger = LogManager.getLogger(AbstractConfigurationManager.class);
    /**
     * Protected so subclass constructors can add their own options; parseArgs parses against
     * whatever set exists when it is called.
     */
    protected final Options options;
    /**
     * Stays null until parseArgs or alternateConfigFile assigns it, and every getter dereferences
     * it.
     */
    private ConfigFile configFile = null;
    /**
     * Assigned only in parseArgs, so getLogDirectory needs parseArgs to have run first.
     */
    private File logDirectory;
    public AbstractConfigurationManager() {
        this.options = new Options();
        Option help = Option.builder("h")
                .required(false)
                .hasArg(false)
                .desc("Print usage")
                .longOpt("help")
                .build();
        Option config = Option.builder()
                .longOpt("config")
                .required(false)
                .hasArg(true)
                .argName("config.toml")
                .desc("Alternate configuration file; will use build-in if not set")
                .build();
        Option logDir = Option.builder()
                .required(false)
                .hasArg()
                .argName("log_directory")
                .desc("Directory to store log files; defaults to JalroTro directory")
                .longOpt("log-directory")
                .build();
        Option debug = Option.builder()
                .longOpt("debug")
                .required(false)
                .hasArg(false)
                .build();
        options.addOption(help);
        options.addOption(config);
        options.addOption(logDir);
        options.addOption(debug);
    }
    // Handler for definition of custom class options from subclasses
    protected abstract void parseCommandLine(CommandLine commandLine) throws Exception;

    /**
     * The flag goes to DefaultParser as stopAtNonOption: when true, the first unrecognised token
     * ends option parsing and it and the rest become plain arguments instead of raising a
     * ParseException.
     */
    public void parseArgs(String[] args, boolean ignoreUnknown) throws Exception {
        CommandLineParser cmdParser = new DefaultParser();
        CommandLine commandLine = cmdParser.parse(options, args, ignoreUnknown);

        // Parsing carries on after handleHelp returns unless the subclass exits or throws there.
        if (commandLine.hasOption("h")) {
            handleHelp();
        }

        if (commandLine.hasOption("debug")) {
            // Set before the reconfigure further down, so a logging configuration that looks up
            // this property sees it.
            System.setProperty("debug_logging", "ENABLE");
            logger.debug("Debug logging enabled");
        }

        // An explicit path must exist or parsing stops; without one, a subclass that allows
        // writing gets its default file from getConfigFile(null) with no existence check;
        // otherwise the no-argument ConfigFile is used.
        if (commandLine.hasOption("config")) {
            File file = getConfigFile(commandLine.getOptionValue("config"));
            if (!file.exists()) {
                throw new FileNotFoundException("Config file not found. Attempted to read: " +
                        file.getAbsolutePath());
            }
            this.configFile = new ConfigFile(file);
        }
        else if (allowWriteConfig()) {
            File file = getConfigFile(null);
            this.configFile = new ConfigFile(file);
        }
        else {
            this.configFile = new ConfigFile();
        }

        // Log directory: command line first, then config file, then /tmp
        if (commandLine.hasOption("log-directory")) {
            logDirectory = new File(commandLine.getOptionValue("log-directory"));
        }
        else if (configFile.getString("log_directory") != null) {
            logDirectory = new File(configFile.getString("log_directory"));
        }
        else {
            logDirectory = new File("/tmp");
        }

        // Stores the absolute path, then makes log4j reload its configuration so lookups of this
        // property take effect; anything logged earlier used the previous configuration.
        System.setProperty("td.logDir", logDirectory.getAbsolutePath());
        ((LoggerContext) LogManager.getContext(false)).reconfigure();

        // Runs last, so the subclass can already read config values and the log directory.
        parseCommandLine(commandLine);
    }
    /**
     * Each getter treats null from ConfigFile as a missing key; BadConfigurationException must be
     * unchecked, since no throws clause is declared.
     */
    public String getString(String key) {
        String ret;
        if ((ret = configFile.getString(key)) == null) {
            throw new BadConfigurationException("Key (" + key + ") not found in config file");
        }
        return ret;
    }
    public Long getLong(String key) {
        Long ret;
        if ((ret = configFile.getLong(key)) == null) {
            throw new BadConfigurationException("Key (" + key + ") not found in config file");
        }
        return ret;
    }
    public int getInt(String key) {
        // Math.toIntExact throws ArithmeticException outside the int range, e.g. for a stored
        // 3000000000.
        return Math.toIntExact(this.getLong(key));
    }

    public double getDouble(String key) {
        Double ret;
        if ((ret = configFile.getDouble(key)) == null) {
            throw new BadConfigurationException("Key (" + key + ") not found in config file");
        }
        return ret;
    }

    public boolean getBoolean(String key) {
        Boolean ret;
        if ((ret = configFile.getBoolean(key)) == null) {
            throw new BadConfigurationException("Key (" + key + ") not found in config file");
        }
        return ret;
    }
    public List<String> getStringList(String key) {
        List<String> list;
        if ((list = configFile.getStringList(key)) == null) {
            throw new BadConfigurationException("Key (" + key + ") not found in config file");
        }
        return list;
    }

    public Path getConfigFilePath() throws FileNotFoundException {
        return configFile.getConfigFilePath();
    }

    /**
     * A relative setting such as "logs" is resolved against the working directory at the time of
     * the call.
     */
    public Path getLogDirectory() {
        return logDirectory.toPath().toAbsolutePath();
    }

    protected abstract void printUsage();
    protected abstract void handleHelp();
    protected abstract File getConfigFile(String configPath) throws FileNotFoundException;
    protected abstract boolean allowWriteConfig();

    /**
     * Replaces the source for all later getters but leaves the log directory unchanged.
     */
    public void alternateConfigFile(ConfigFile configFile) {
        this.configFile = configFile;
    }
    public Map<String, Object> getConfigValues() {
        return configFile.getConfigValues();
    }
}
