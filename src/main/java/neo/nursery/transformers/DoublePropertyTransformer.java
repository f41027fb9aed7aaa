/*
 * Parses the trimmed string into a Double for a primitive double property, so " 2.5 " gives 2.5.
 */
package neo.nursery.transformers;

public class DoublePropertyTransformer extends PrimitiveTypePropertyTransformer {

    public DoublePropertyTransformer() {
        super(Double.TYPE);
    }

    @Override
    protected Object transform(String pValue) {
        return new Double(pValue.trim());
    }

}// DoublePropertyTransformer
