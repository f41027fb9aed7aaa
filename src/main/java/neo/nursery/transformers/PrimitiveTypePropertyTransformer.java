package neo.nursery.transformers;

import org.apache.commons.lang.ClassUtils;

/**
 * Abstract base class for primitive type transformers. Primitive types are treated "specially" compared to others by the reflection api in Java and the transformers
 * got to cooperate with the jvm.
 */
public abstract class PrimitiveTypePropertyTransformer extends AbstractPropertyTransformer {

    private Class mPrimitiveType;

    /**
     * The primitive type, for example Integer.TYPE, is used as the array component type whenever
     * the property's component type is primitive.
     */
    public PrimitiveTypePropertyTransformer(Class pPrimitiveType) {
        mPrimitiveType = pPrimitiveType;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    protected Object createArray(Class pComponentType, int pLength) {
        // Array.set unwraps the boxed values into a primitive array, so an int[] property receives
        // an int[].
        return super.createArray(pComponentType.isPrimitive() ? mPrimitiveType : pComponentType, pLength);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    protected Object readStaticField(String pValue, Class pPropertyType) throws IllegalAccessException {
        // Static fields of primitives are looked up on their wrapper class
        return super.readStaticField(pValue, ClassUtils.primitiveToWrapper(pPropertyType));
    }

}// PrimitiveTypePropertyTransformer
