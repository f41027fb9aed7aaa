/*
 * Parses the trimmed string into a Float for a primitive float property, so " 1.5 " gives 1.5.
 */
package neo.nursery.transformers;

public class FloatPropertyTransformer extends PrimitiveTypePropertyTransformer {

    public FloatPropertyTransformer() {
        super(Float.TYPE);
    }

    @Override
    protected Object transform(String pValue) {
        return new Float(pValue.trim());
    }

}// FloatPropertyTransformer
