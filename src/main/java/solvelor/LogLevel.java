package solvelor;

/**
 * <p>Levels of the Solvelor loggers; see {@link Solvelor#enableLogging(LogLevel)}.</p>
 */
public enum LogLevel {
    OFF, FATAL, ERROR, WARN, INFO, DEBUG, ALL
}
