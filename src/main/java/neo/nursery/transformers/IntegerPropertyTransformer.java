/*
 * Parses the trimmed decimal string into an int, so " 42 " gives 42. "4.2" throws, and the
 * static-field lookup is tried instead.
 */
package neo.nursery.transformers;

public class IntegerPropertyTransformer extends PrimitiveTypePropertyTransformer {

    public IntegerPropertyTransformer() {
        super(Integer.TYPE);
    }

    @Override
    protected Object transform(String pValue) {
        return Integer.parseInt(pValue.trim());
    }

}// IntegerPropertyTransformer
