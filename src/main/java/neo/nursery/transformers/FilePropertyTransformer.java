/*
 * Wraps the untrimmed string as a File path. Non-null input never fails, so the static-field
 * fallback is not reached.
 */
package neo.nursery.transformers;

import java.io.File;

public class FilePropertyTransformer extends AbstractPropertyTransformer {

    @SuppressWarnings({"unchecked"})
    @Override
    protected Object transform(String pValue) {
        return new File(pValue);
    }

}// FilePropertyTransformer
