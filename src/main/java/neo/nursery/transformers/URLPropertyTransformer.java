/*
 * Parses the trimmed string as a URL. A malformed URL or unknown protocol becomes
 * IllegalArgumentException, which triggers the static-field fallback.
 */
package neo.nursery.transformers;

import java.net.MalformedURLException;
import java.net.URL;

public class URLPropertyTransformer extends AbstractPropertyTransformer {

    @Override
    protected Object transform(String pValue) {
        try {
            return new URL(pValue.trim());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("'" + pValue + "' is not a valid URL", e);
        }
    }

}// URLPropertyTransformer
