/*
 * Turns an absolute URI string ending in .jar into a depot, and when the jar is needed as a file,
 * copies it through the URI's URL connection into a local temporary file that is deleted when the
 * JVM exits. getDepot filters and wraps the string; toFile does the download.
 */
package neo.nursery;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Retrieves jar files using a {@link URI}.
 */
public class JarURIDepot extends AbstractJarDepot<URI> {
  @Override
  public Depot getDepot(String pURI) throws BusException {
    // The check ignores case, so "LIB.JAR" is accepted; any other string gives null rather than an
    // error.
    if (pURI.toLowerCase().endsWith(".jar")) {
      try {
        URI uri = new URI(pURI);
        // A relative URI such as "lib/a.jar" gives null, since it cannot be opened as a URL.
        if (!uri.isAbsolute()) {
          return null;
        }
        JarURIDepot depot = new JarURIDepot();
        depot.setJarFile(uri);
        return depot;
      } catch (URISyntaxException ignore) {
        return null;
      }
    }
    return null;  
  }

  @Override
  protected File toFile(URI pJarFile) throws BusException {
    if (!pJarFile.isAbsolute()) {
      mLogger.warn("Jar file URI is not absolute: {}", pJarFile);
      return null;
    }
    String baseName = FilenameUtils.getBaseName(pJarFile.toString());
    String extension = FilenameUtils.getExtension(pJarFile.toString());
    File localFile;
    try {
      // File.createTempFile needs a prefix of at least three characters, so the base name "a" is
      // padded to "a__".
      localFile = File.createTempFile(StringUtils.rightPad(baseName, 3, '_'), extension);
      localFile.deleteOnExit();
      // Copy the remote jar into a local temporary file
      try (InputStream inputStream = pJarFile.toURL().openConnection().getInputStream();
                  OutputStream outputStream = FileUtils.openOutputStream(localFile)) {
        
        IOUtils.copy(inputStream, outputStream);
      }
      return localFile;
    } catch (FileNotFoundException e) {
      mLogger.warn("Jar file not found: {}", pJarFile);
      return null;
    } catch (MalformedURLException e) {
      throw new BusException(String.format("Invalid jar file URI: %s", pJarFile), e);
    } catch (IOException e) {
      throw new BusException(String.format("IO error while getting jar file from URI: %s", pJarFile), e);
    }
  }
}
