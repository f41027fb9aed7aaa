package neo.nursery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Category;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RepositorySelector;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * The {@link Log4j} class takes care of initializing log4j.
 * 
 * <ol>
 *   <li>If the <code>log4j.configuration</code> system property is set,
 *       the file it names is loaded, first as a resource from the
 *       class loader, then from the file system.</li>
 *   <li>Otherwise, if the class loader provides any of the files
 *       <code>trace.properties</code> or <code>trace.xml</code>,
 *       those will be used to initialize the logging.</li>
 *   <li>If no files were found, a set of <i>hard coded</i>
 *       default values will be used.</li>
 * </ol>
 *
 * <p>
 * Call {@link Log4j#initialize}, {@link Log4j#initialize(ClassLoader)},
 * or {@link Log4j#initializeClean} before any threads are started,
 * typically in your main() method.
 * </p>
 */
public class Log4j {
  
  /** Keeps track of whether we have been initialized or not. */
  private static boolean isInitialized;
  
  // Prevent instantiation
  private Log4j() {
  }
  
  /**
   * Returns false when there is no class loader or it has no such resource, since the null stream
   * is passed on.
   */
  private static boolean tryToLoadFromProperties(String pFileName, ClassLoader pClassLoader) {
    return tryToLoadFromProperties(pClassLoader == null ? null : pClassLoader.getResourceAsStream(pFileName));
  }
  
  /**
   * Any failure while reading or applying the properties yields false; the stream is always closed
   * here.
   */
  private static boolean tryToLoadFromProperties(InputStream pInputStream) {
    try {
      if (pInputStream == null) {
        return false;
      }
      Properties props = new Properties();
      props.load(pInputStream);
      PropertyConfigurator configurator = new PropertyConfigurator();
      configurator.doConfigure(props, LogManager.getLoggerRepository());
      return true;
    } catch (Exception pCaught) {
      return false;
    } finally {
      try {
        if (pInputStream != null) {
          pInputStream.close();
        }
      } catch (Exception pCaught) {
        // do nothing
      }
    }
  }
  
  /**
   * Like the properties variant, this closes the stream; unlike it, it prints the failure to
   * standard error.
   */
  private static boolean tryToLoadFromXml(InputStream is) {
    try {
      if (is == null) {
        return false;
      }
      DOMConfigurator configurator = new DOMConfigurator();
      configurator.doConfigure(is, Category.getDefaultHierarchy());
      return true;
    } catch (Exception pCaught) {
      System.err.println(pCaught);
      return false;
    } finally {
      IOUtils.closeQuietly(is);
    }
  }
  
  private static boolean tryToLoadFromXml(String pFileName, ClassLoader pClassLoader) {
    return tryToLoadFromXml(pClassLoader == null ? null : pClassLoader.getResourceAsStream(pFileName));
  }
  
  /**
   * Fallback: ERROR and above to the console with timestamps.
   */
  private static boolean tryToLoadDefaults() {
    Properties props = new Properties();
  
    props.put("log4j.rootCategory", "ERROR,A1");
    props.put("log4j.appender.A1", "org.apache.log4j.ConsoleAppender");
    props.put("log4j.appender.A1.layout", "org.apache.log4j.PatternLayout");
    props.put("log4j.appender.A1.layout.ConversionPattern",
      "%d %-5p [%t] %c %x - %m%n");
  
    PropertyConfigurator configurator = new PropertyConfigurator();
    configurator.doConfigure(props, Category.getDefaultHierarchy());
    
    
    return true;
  }
  
  /**
   * Used when no class loader is given: only FATAL messages reach the console.
   */
  private static boolean tryToLoadClean() {
    Properties props = new Properties();
  
    props.put("log4j.rootCategory", "FATAL,A1");
    props.put("log4j.appender.A1", "org.apache.log4j.ConsoleAppender");
    props.put("log4j.appender.A1.layout", "org.apache.log4j.PatternLayout");
    props.put("log4j.appender.A1.layout.ConversionPattern",
      "%-4r [%t] %-5p %c %x - %m%n");
  
    PropertyConfigurator configurator = new PropertyConfigurator();
    configurator.doConfigure(props, Category.getDefaultHierarchy());
    
    
    return true;
  }
  
  /**
   * provide guaranteed initialization of the the log4j system.
   * This method will initialize the log4j system using either<ol>
   * <li>the value set in the <code>log4j.configuration</code> system property,
   * <li>the <tt>trace.properties</tt> file from the class loader of
   *   this class,
   * <li>the <tt>trace.xml</tt> file from the class loader of
   *   this class,
   * <li>or the default values, if nothing else works.
   * </ol>
   */
  public static void initialize() {
    // Checked unsynchronized as a fast path; the synchronized method does the real initialization.
    if (isInitialized) {
      return;
    }
    initializeSynchronized(Log4j.class.getClassLoader());
  }
  
  /**
   * provides a way of initializing the the log4j system and make sure
   * that only fatal messages are logged.
   * 
   * @see #initialize
   */
  public static void initializeClean() {
    if (isInitialized) {
      return;
    }
    // A null loader makes initializeSynchronized skip the class loader files and configure
    // FATAL-only logging.
    initializeSynchronized(null);

  }
  
  /**
   * Initializes the Log4j framework, using a classloader for resolving
   * file locations as resources.
   * 
   * @param loader the classloader used for locating log4j initialization files.
   */
  public static void initialize(ClassLoader loader) {
    if (isInitialized) {
      return;
    }
    initializeSynchronized(loader);
  }
  
  
  
  /**
   * Order: system property as a resource (properties, then XML), then as a file (properties, then
   * XML), then trace.properties, trace.xml, and finally the defaults. The finally block logs which
   * source won.
   */
  private static synchronized void initializeSynchronized(ClassLoader loader) {
    String source = "(already initialized)";
    try {
      // Setting this property turns initialization off entirely while still marking it done.
      if (System.getProperty("com.drasatia.log4j.noinit") != null) {
        isInitialized = true;
        return;
      }
      
      // The wrapped repository is installed before any configuration, so every later configuration
      // goes through it.
      final LoggerRepository repository = new CachingLoggerRepository(LogManager.getLoggerRepository());
      LogManager.setRepositorySelector(new RepositorySelector() {
        public LoggerRepository getLoggerRepository() {
          return repository;
        }
      }, Log4j.class);
  
      String config = System.getProperty("log4j.configuration");
      source = "using '" + config + "' from '" + loader + "'";
      if (config != null) {
        isInitialized = tryToLoadFromProperties(config, loader);
        if (isInitialized) {
          return;
        }
  
        // The result of the XML attempt is overwritten by the file attempt below; only the file
        // result counts here.
        isInitialized = tryToLoadFromXml(config, loader);
        File file = new File(config);
        try {
          isInitialized = tryToLoadFromProperties(new FileInputStream(file));
          if (isInitialized) {
            source = "using '" + file.getAbsolutePath() + "'";
            return;
          }
          isInitialized = tryToLoadFromXml(new FileInputStream(file));
        } catch (FileNotFoundException pCaught) {
          // No such file; fall back to the other sources
        }
      }
      
      if (isInitialized) {
        return;
      }
      
      // Without a class loader, only fatal messages are logged
      if (loader == null) {
        isInitialized = tryToLoadClean();
        return;
      }
      
      isInitialized = tryToLoadFromProperties("trace.properties", loader);
      source = "using trace.properties";
      if (isInitialized) {
        return;
      }
      isInitialized = tryToLoadFromXml("trace.xml", loader);
      source = "using trace.xml";
      if (isInitialized) {
        return;
      }
      isInitialized = tryToLoadDefaults();
      source = "using internal default values";
    } catch (NoSuchMethodError e) {
      System.err.println("*** WARNING: Failed to initialize log4j subsystem, due to incompatible");
      System.err.println("             class libraries. Logging might not be initialized correctly.");
      isInitialized = true;
    } finally {
      Category.getInstance(Log4j.class).info("Log4Java initialized " + source);
    }
  }

  /**
   * Gets the service revision information.
   * 
   * @return the revision.
   */
  public static String getRevision() {
    return "$Revision: #1 $";
  }
}
