/*
 * Converts a string to a constant of the descriptor's enum type by exact, case-sensitive name. For
 * array properties it splits on commas and fills an array of that enum type. There is no
 * static-field fallback, so an unknown name propagates the IllegalArgumentException from
 * Enum.valueOf.
 */
package neo.nursery.transformers;

import java.lang.reflect.Array;
import java.util.StringTokenizer;

import neo.nursery.BusException;
import neo.nursery.PropertyTransformer;

/**
 * Property transformer for Enum properties. The string value of the Enum must match enum literal identifier (i.e. "VALUE1")
 */
public class EnumPropertyTransformer implements PropertyTransformer {

    @Override
    public Object transform(PropertyDescriptor pDescriptor, String pValue) throws IllegalArgumentException, BusException {
        if (pDescriptor.isArrayProperty()) {
            // Tokens are not trimmed, so in "A, B" the token " B" fails valueOf.
            StringTokenizer values = new StringTokenizer(pValue, ",", false);
            int size = values.countTokens();
            Object array = createArray(pDescriptor.getEnumType(), size);
            for (int i = 0; i < size; i++) {
                Object value = transform(values.nextToken(), pDescriptor.getEnumType());
                Array.set(array, i, value);
            }
            return array;
        } else {
            return transform(pValue, pDescriptor.getEnumType());
        }
    }

    private Object createArray(Class pComponentType, int pLength) {
        return Array.newInstance(pComponentType, pLength);
    }

    private Object transform(String pValue, Class pEnumType) {
        return Enum.valueOf(pEnumType, pValue);
    }

}//EnumPropertyTransformer
