package solvelor;

import com.objy.db.DatabaseNotFoundException;
import com.objy.db.DatabaseOpenException;
import com.objy.db.app.Session;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.xml.DOMConfigurator;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;

/**
 * <p>The starting point for using the Solvelor API.</p>
 */
public class Solvelor {

    /**
     * <p>Connects to the given Solvelor database.</p>
     *
     * <p>Uses the Solvelor database specified in the given XML connection file to
     * connect to the database and retrieve a data context.</p>
     *
     * @param connectionFile
     *            path to the XML database connection file.
     * @return the data context
     */
    public static DataContext connect(String connectionFile)
            throws UserAuthenticationException, SolvelorException {
        return connect(connectionFile, null, null);
    }

    /**
     * <p>
     * Connects to the given Solvelor database as the given user.
     * </p>
     *
     * <p>
     * Uses the Solvelor database specified in the given XML connection file to
     * connect to the database and retrieve a data context. Then tries to
     * authenticate with the given username and password. If the authentication
     * fails then the data context is closed and an UserAuthenticationException
     * is thrown.
     * </p>
     *
     * @param connectionFilePath
     *            path to the XML database connection file
     * @return the data context
     * @throws UserAuthenticationException
     */
    public static DataContext connect(String connectionFilePath,
                                      String username, String password) throws UserAuthenticationException,
            SolvelorException {
        // Every connect resets the console logger to INFO, overwriting any level set earlier.
        enableLogging(LogLevel.INFO);

        DataStoreCoordinator coordinator;

        try
        {
            coordinator = DataStoreCoordinator.coordinatorWithConnectionFile(connectionFilePath);
        }
        catch (DatabaseOpenException openException)
        {
            // Checked database exceptions are wrapped with the path so the caller sees which file
            // failed.
            throw new SolvelorException("Unable to open Solvelor database at " + connectionFilePath, openException);
        }
        catch (DatabaseNotFoundException notFoundException)
        {
            throw new SolvelorException("Unable to find Solvelor database at " + connectionFilePath,
                    notFoundException);
        }

        final DataContext result = coordinator.getContext();


        // Authentication runs only when both username and password are non-null; otherwise the
        // context is returned unauthenticated.
        if (username != null && password != null) {
            boolean authenticationSucceeded = result.authenticateUser(username, password);
            if (!authenticationSucceeded) {
                // The context is closed before throwing, so a failed login never hands back an
                // open context.
                result.close();
                throw new UserAuthenticationException(
                        "Unable to authenticate user " + username + " with given password.");
            } else {
                result.currentAuthenticatedUser().getUserDB();
            }

        }

        return result;
    }

    /**
     * Opens a data context for the given connection file and returns its session.
     *
     * @param connectionFilePath
     * @return Session
     */
    protected Session createSession(String connectionFilePath)
    {
        DataStoreCoordinator coordinator;
        try
        {
            coordinator = DataStoreCoordinator.coordinatorWithConnectionFile(connectionFilePath);
        }
        catch (DatabaseOpenException openException)
        {
            throw new SolvelorException("Unable to open Solvelor database at " + connectionFilePath, openException);
        }
        catch (DatabaseNotFoundException notFoundException)
        {
            throw new SolvelorException("Unable to find Solvelor database at " + connectionFilePath,
                    notFoundException);
        }

        final DataContext result = coordinator.getContext();
        // The context is not closed here; the returned session stays tied to it.
        return result.getSession();
    }

    /**
     * <p>
     * Sets the central partition for an Solvelor federated DB.
     * </p>
     *
     * @param connectionFilePath
     *            the path of the xml connection file
     * @param name
     *            the name of the central partition
     */
    public static void setCentralPartition(String connectionFilePath, String name)
    {

        DataStoreCoordinator coordinator;
        try
        {
            coordinator = DataStoreCoordinator.coordinatorWithConnectionFile(connectionFilePath);
        }
        catch (DatabaseOpenException openException)
        {
            throw new SolvelorException("Unable to open Solvelor database at " + connectionFilePath, openException);
        }
        catch (DatabaseNotFoundException notFoundException)
        {
            throw new SolvelorException("Unable to find Solvelor database at " + connectionFilePath,
                    notFoundException);
        }
        DataContext result = coordinator.getContext();        

        // The context is opened only for this call and closed right after.
        result.setCentralPartition(name);
        result.close();
    }

    /**
     * <p>
     * Sets the central partition for an Solvelor federated DB.
     * </p>
     *
     * @param connectionFilePath
     *            the path of the xml connection file
     * @param number
     *            the oid number of the central partition
     */
    public static void setCentralPartition(String connectionFilePath, long number)
    {
        DataStoreCoordinator coordinator;
        try
        {
            coordinator = DataStoreCoordinator.coordinatorWithConnectionFile(connectionFilePath);
        }
        catch (DatabaseOpenException openException)
        {
            throw new SolvelorException("Unable to open Solvelor database at " + connectionFilePath, openException);
        }
        catch (DatabaseNotFoundException notFoundException)
        {
            throw new SolvelorException("Unable to find Solvelor database at " + connectionFilePath,
                    notFoundException);
        }
        final DataContext result = coordinator.getContext();

        result.setCentralPartition(number);
        result.close();
    }

    static DateFormat PQLDateFormat()
    {
        // "hh" is a 12-hour clock paired with the "a" AM/PM marker. The UTC calendar makes output
        // independent of the JVM default zone. A new instance is returned on every call because
        // SimpleDateFormat keeps mutable state.
        final DateFormat result = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss:SSS a");
        result.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
        return result;
    }

    static String formatDate(DateTime date)
    {
        // The short style follows the default locale. The zone ID is appended because the short
        // style omits the zone.
        return date.toString(DateTimeFormat.shortDateTime()) + " " + date.getZone().getID();
    }

    static String getDurationString(Duration d)
    {
        String s = "";
        // The sign is dropped, so negative durations print like positive ones. Fields are not
        // zero-padded: 3725 s gives "1:2:5". Exactly 3600 s takes the else branch and gives
        // "60:0".
        long duration = Math.abs(d.getStandardSeconds());
        long minuteRemainder = duration % 3600;

        if (duration > 3600)
        {
            s += duration / 3600 + ":" + (minuteRemainder / 60) + ":" + (minuteRemainder % 60);
        }
        else
        {
            s += (duration / 60) + ":" + (duration % 60);
        }

        return s;
    }

    /**
     * The argument is in seconds and its sign is kept, so a negative value yields negative fields,
     * e.g. -75 gives "-1:-15".
     */
    static String getDurationString(long duration)
    {
        String s = "";
        long minuteRemainder = duration % 3600;

        if (duration > 3600)
        {
            s += (duration / 3600) + ":" + (minuteRemainder / 60) + ":" + (minuteRemainder % 60);
        }
        else
        {
            s += (duration / 60) + ":" + (duration % 60);
        }

        return s;
    }

    public static void enableLoggingFromXmlFile(String xmlPath) {
        DOMConfigurator.configure(xmlPath);
    }

    /**
     * Helper to initialize console logger if necessary.
     *
     * Calls {@link #enableLogging(LogLevel)} with
     * {@link LogLevel#INFO}. If the console appender is
     * already set up, this does nothing.
     *
     * @deprecated Use {@link #enableLogging(LogLevel)} instead.
     */
    @Deprecated
    public static void enableLogging() {
        final Logger logger = getLogger();
        // Unlike enableLogging(LogLevel), an existing setup keeps its current level.
        if (logger.getAppender(SOLVELOR_CONSOLE_APPENDER_NAME) == null) {
            enableLogging(LogLevel.INFO);
        }
    }

    /**
     * Helper to enable logging to console appender.
     *
     * @param level Will be used for the log level. If a log level
     * was previously set this will overwrite it.
     */
    public static void enableLogging(LogLevel level) {
        enableLogging(level, null);
    }

    /**
     * Helper to enable logging to a file appender, or to the
     * console appender if filename is null.
     *
     * @param level Will be used for the log level. If a log level
     * was previously set this will overwrite it.
     */
    public static void enableLogging(LogLevel level, String filename) {
        // Each filename gets its own logger and appender, both named after the file. The name
        // check below keeps repeated calls from attaching duplicate appenders and writing each
        // line twice.
        final Logger logger = getLogger(filename);
        if (filename == null) {
            if (logger.getAppender(SOLVELOR_CONSOLE_APPENDER_NAME) == null) {
                logger.addAppender(getConsoleAppender());
            }
        }
        else if (logger.getAppender(filename) == null) {
            logger.addAppender(getFileAppender(filename));
        }
        // The level is applied on every call, even when the appender already existed.
        logger.setLevel(getLevel(level));
    }

    /**
     * Helper to disables logging to a file appender.
     *
     * Sets the level to {@link Level#OFF}
     *
     */
    public static void disableLoggingToFile(String filename) {
        final Logger logger = getLogger(filename);
        // Only the level changes; the appender stays attached. A later enableLogging with the same
        // filename restores output without adding a second appender.
        logger.setLevel(Level.OFF);
    }

    /**
     * Helper to disables logging to console appender.
     *
     * Sets the level to {@link Level#OFF}
     *
     */
    public static void disableLoggingToConsole() {
        final Logger logger = getLogger(null);
        logger.setLevel(Level.OFF);
    }

    /**
     * Helper to get the log4j logger configured by
     * {@link Solvelor#connect(String)} and other methods.
     *
     * @return the Solvelor log4j logger.
     *
     * @see #getLogger(String)
     */
    public static Logger getLogger() {
        return getLogger(null);
    }

    /**
     * Helper to get the log4j logger configured by
     * {@link Solvelor#connect(String)} and other methods.
     *
     * @return the Solvelor log4j logger.
     * @param filename optional filename for logging. If valid, log will output to file.
     * 
     */
    public static Logger getLogger(String filename) {
        // A null filename selects the shared console logger.
        if (filename == null) { return Logger.getLogger(SOLVELOR_CONSOLE_LOGGER_NAME); }
        return Logger.getLogger(filename);

    }

    /**
     * Names of the console logger and of its appender.
     *
     */
    static String SOLVELOR_CONSOLE_LOGGER_NAME = "SOLVELOR_CONSOLE_LOGGER";
    static String SOLVELOR_CONSOLE_APPENDER_NAME = "SOLVELOR_CONSOLE_APPENDER";

    static ConsoleAppender consoleAppender;

    /**
     * The appender is created once and reused, so every logger that attaches it shares one
     * instance.
     */
    protected static ConsoleAppender getConsoleAppender() {
        if (consoleAppender == null) {
            consoleAppender = new ConsoleAppender(new SimpleLayout(), "System.out");
            consoleAppender.setName(SOLVELOR_CONSOLE_APPENDER_NAME);
        }
        return consoleAppender;
    }

    protected static FileAppender getFileAppender(String filename) {
    	File f = new File(filename);
    	
    	try {
			// An existing file is not truncated; createNewFile simply returns false.
			f.createNewFile();
		} catch (IOException e) {
			
			throw new SolvelorException("Error creating file", e);
		}
    	FileAppender fileAppender;
		try {
			// Append mode keeps earlier log contents.
			fileAppender = new FileAppender(new PatternLayout(),filename,true);
			
		} catch (IOException e) {
			throw new SolvelorException("File " + filename + " doesn't exist", e);
		}
    	fileAppender.setName(filename);
    	return fileAppender;
    }

    protected static Level getLevel(LogLevel l) {
        switch (l) {
            case OFF:
                return Level.OFF;
            case FATAL:
                return Level.FATAL;
            case ERROR:
                return Level.ERROR;
            case WARN:
                return Level.WARN;
            case INFO:
                return Level.INFO;
            case DEBUG:
                return Level.DEBUG;
            case ALL:
                return Level.ALL;
            default:
                // This is reached only for a constant not listed above. In log4j a null level
                // makes the logger inherit its parent's level. A null argument throws
                // NullPointerException at the switch.
                return null;
        }
    }

    /**
     * <p>
     * Gets the version of the Solvelor API.
     * </p>
     *
     * @return the version of the Solvelor API
     */
    public static String getVersion() {
        // This is read from the Specification-Version manifest entry, and is null when that entry
        // is absent.
        return Solvelor.class.getPackage().getSpecificationVersion();
    }

    /**
     * <p>
     * Gets the build number of the Solvelor API.
     * </p>
     *
     * @return the current build number, or null
     */
    public static String getBuildNumber() {
        printMyName();
        // This is read from the Implementation-Version manifest entry.
        return Solvelor.class.getPackage().getImplementationVersion();
    }

    /**
     * <p>
     * Gets the schema version of the Solvelor API.
     * </p>
     *
     * @return the schema version, or null
     */
    public static String getSchemaVersion() {
		JarFile f = null;

		if (System.getProperty("os.name").toLowerCase().contains("windows"))
		{
			final String path = Solvelor.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			try
			{
				// The code source path is URL-encoded, so "My%20Libs/api.jar" must become "My
				// Libs/api.jar" before it can be opened as a file.
				final String decodedPath = URLDecoder.decode(path, "UTF-8");
				f = new JarFile(new File(decodedPath));
			}
			catch (Exception e)
			{
				getLogger().error("Unable to retrieve API schema version: " + e.getLocalizedMessage());
				return null;
			}
		}
		else
		{
			URL location = Solvelor.class.getResource('/'+Solvelor.class.getName().replace(".", "/")+".class");

			String jarPath = location.getPath();

			try {
				// A class loaded from a jar has a URL path like
				// "file:/opt/lib/api.jar!/solvelor/Solvelor.class". Cutting off "file:" and
				// everything from the last "!" leaves "/opt/lib/api.jar". If the class was not
				// loaded from a jar there is no "!", so substring throws and null is returned.
				f = new JarFile(jarPath.substring("file:".length(),jarPath.lastIndexOf("!")));

			} catch (Exception e) {
				getLogger().error("Unable to retrieve API schema version: " + e.getLocalizedMessage());
				return null;
			}
		}

        Attributes attr;

        try {
            // A jar without a manifest makes getManifest return null. The resulting exception is
            // caught, and null is returned.
            attr = f.getManifest().getMainAttributes();

        } catch (Exception e) {
            getLogger().error("Unable to retrieve API schema version: " + e.getLocalizedMessage());
            return null;
        }


        // This is null when the manifest has no Schema-Version attribute.
        return attr.getValue("Schema-Version");
    }

    /**
     * Helper for ClassLoader troubles.
     */
    public static void configureMatlabClassLoaderForThread(Thread t) {
        // Class lookups through the thread's context loader then find the API classes loaded with
        // Solvelor.
        t.setContextClassLoader(Solvelor.class.getClassLoader());
    }

    protected static String readFile(String licenseFile) throws IOException {
        RandomAccessFile f = new RandomAccessFile(licenseFile, "r");
        byte[] buf = null;
        try {
            // The whole file is read into one array, so its length must fit in an int.
            buf = new byte[(int) f.length()];
            f.readFully(buf);
        } finally {
            f.close();
        }
        // The bytes are decoded as UTF-8 regardless of the platform default charset.
        return new String(buf, Charset.forName("Utf-8"));
    }

    public static void printMyName() {
    	System.out.println("My name is Robin");
    }    

}
