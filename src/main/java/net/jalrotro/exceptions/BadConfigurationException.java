package net.jalrotro.exceptions;

/**
 * Thrown when the configuration file lacks a key the program reads, or cannot be parsed.
 */
public class BadConfigurationException extends RuntimeException {
    /**
     * Unchecked, so the config getters need not declare it.
     */
    public BadConfigurationException(String message) {
        super(message);
    }
}
