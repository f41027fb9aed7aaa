/*
 * Builds a Map property from comma-separated "key=value" tokens. createPrototype instantiates the
 * configured map class. For each token, the key and value are converted with the transformers for
 * the first and second generic parameter types (Object for both when there are none), then put
 * into the map. Malformed tokens are logged as errors and failed conversions as warnings. Both are
 * skipped, so one bad entry does not fail the property.
 */
package neo.nursery.transformers;

import java.util.Map;

import neo.nursery.BusException;
import neo.nursery.PropertyTransformer;

import org.apache.commons.lang.Validate;

public class MapPropertyTransformer extends CompositePropertyTransformer<Map> {

    private Class mTheClass;

    @SuppressWarnings({"unchecked"})
    public MapPropertyTransformer(Class pTheMapClass, Map<Class, PropertyTransformer> pTransformers, PropertyTransformer pFallbackTransformer) {
        super(pTransformers, pFallbackTransformer);
        // Rejecting non-Map classes here means the cast in createPrototype always holds.
        Validate.isTrue(Map.class.isAssignableFrom(pTheMapClass), pTheMapClass + " is not assignable from " + Map.class);
        mTheClass = pTheMapClass;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    protected void transformToken(Map pValue, String pToken, PropertyDescriptor pDescriptor) throws BusException {
        PropertyTransformer keyTransformer =
                getTransformerFor(pDescriptor.getGenericParameterTypes().size() == 0 ? Object.class : pDescriptor.getGenericParameterTypes().get(0));
        PropertyTransformer valueTransformer =
                getTransformerFor(pDescriptor.getGenericParameterTypes().size() == 0 ? Object.class : pDescriptor.getGenericParameterTypes().get(1));
        // The split is at the first "=", so "a=b=c" gives key "a" and value "b=c", and "a=" gives
        // an empty value. Keys and values cannot contain commas, since tokens were split on commas
        // first.
        int index = pToken.indexOf("=");
        if (index <= 0) {
            // No equal sign found, or the key is empty
            mLogger.error("'" + pToken + "' is not a valid token. Tokens should be on the format: 'name=value'");
        } else {
            String key = pToken.substring(0, index);
            String value = pToken.substring(index + 1);
            try {
                // Key and value transformers both receive the whole descriptor. Under Map's put
                // contract, a repeated key keeps the last value.
                pValue.put(keyTransformer.transform(pDescriptor, key), valueTransformer.transform(pDescriptor, value));
            } catch (IllegalArgumentException t) {
                mLogger.warn("Adding value '" + value + "' for property '" + pDescriptor.getName() + "' to '" + pDescriptor.getComponentName() + " failed'." +
                             " Value will be ignored.", t);
            }
        }
    }

    @Override
    @SuppressWarnings({"unchecked"})
    protected Map createPrototype() throws BusException {
        try {
            // Classes that cannot be instantiated through a no-arg constructor end up as
            // BusException.
            return (Map)mTheClass.newInstance();
        } catch (Exception e) {
            throw new BusException("Could not create an instance of '" + mTheClass.getName() + "'", e);
        }
    }

}// MapPropertyTransformer
