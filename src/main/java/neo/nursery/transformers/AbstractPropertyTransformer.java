/*
 * Turns a configuration string into a property value. For array properties, it splits the string
 * on commas and stores each converted token in a new array created for
 * pDescriptor.getPropertyType(). Each token, or the single value, goes through the subclass
 * transform(String). If that throws, the string is tried as the name of a static field on the
 * property type, and if that also fails the original exception is rethrown. Subclasses override
 * createArray and readStaticField to handle primitives.
 */
package neo.nursery.transformers;

import java.lang.reflect.Array;
import java.util.StringTokenizer;

import neo.nursery.BusException;
import neo.nursery.PropertyTransformer;

import org.apache.commons.lang.reflect.FieldUtils;

/**
 * Abstract base class for property transformers.
 */
public abstract class AbstractPropertyTransformer implements PropertyTransformer {

    @Override
    @SuppressWarnings({"unchecked"})
    public Object transform(PropertyDescriptor pDescriptor, String pValue) throws IllegalArgumentException, BusException {
        if (pDescriptor.isArrayProperty()) {
            // Tokens are not trimmed, and empty tokens are skipped. "a,,b" yields two elements, "
            // a, b" keeps the leading spaces, and "" yields a zero-length array.
            StringTokenizer values = new StringTokenizer(pValue, ",", false);
            int size = values.countTokens();
            Object array = createArray(pDescriptor.getPropertyType(), size);
            for (int i = 0; i < size; i++) {
                Object value = transformWithFallbackToStaticFieldIfTransformationFails(values.nextToken(), pDescriptor.getPropertyType());
                Array.set(array, i, value);
            }
            return array;
        } else {
            return transformWithFallbackToStaticFieldIfTransformationFails(pValue, pDescriptor.getPropertyType());
        }
    }

    @SuppressWarnings({"unchecked"})
    protected Object transformWithFallbackToStaticFieldIfTransformationFails(String pValue, Class pPropertyType) throws IllegalArgumentException, BusException {
        try {
            // For an int property given "MAX_VALUE", parsing fails, and the fallback then reads
            // the static field MAX_VALUE.
            return transform(pValue);
        } catch (Exception e) {
            try {
                return readStaticField(pValue, pPropertyType);
            } catch (IllegalAccessException | IllegalArgumentException t) {
                // The original exception is rethrown and the lookup failure t is dropped.
                // FieldUtils.readStaticField signals a missing field with
                // IllegalArgumentException.
                throw e;
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected Object readStaticField(String pValue, Class pPropertyType) throws IllegalAccessException {
        return FieldUtils.readStaticField(pPropertyType, pValue);
    }

    @SuppressWarnings({"unchecked"})
    protected Object createArray(Class pComponentType, int pLength) {
        return Array.newInstance(pComponentType, pLength);
    }

    protected abstract Object transform(String pValue) throws IllegalArgumentException, BusException;

}
