/*
 * Parses the trimmed string as a URI. A syntax error becomes IllegalArgumentException, so the base
 * class can try a static field of that name.
 */
package neo.nursery.transformers;

import java.net.URI;
import java.net.URISyntaxException;

public class URIPropertyTransformer extends AbstractPropertyTransformer {

    @Override
    protected Object transform(String pValue) {
        try {
            return new URI(pValue.trim());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("'" + pValue + "' is not a valid URI", e);
        }
    }

}// URIPropertyTransformer
