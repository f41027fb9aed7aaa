/*
 * Parses the trimmed string into a long. Failures go on to the inherited static-field lookup.
 */
package neo.nursery.transformers;

public class LongPropertyTransformer extends PrimitiveTypePropertyTransformer {

    public LongPropertyTransformer() {
        super(Long.TYPE);
    }

    protected Object transform(String pSpec) {
        return Long.parseLong(pSpec.trim());
    }

}// LongPropertyTransformer
