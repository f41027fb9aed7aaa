/*
 * Builds a Collection property from a comma-separated string. createPrototype instantiates the
 * configured collection class through its no-arg constructor. The inherited loop then hands each
 * token to transformToken, which converts it with the transformer for the first generic parameter
 * type (Object when there is none) and adds it. Tokens that fail with IllegalArgumentException are
 * logged and skipped rather than failing the whole property.
 */
package neo.nursery.transformers;

import java.util.Collection;
import java.util.Map;

import neo.nursery.BusException;
import neo.nursery.PropertyTransformer;

import org.apache.commons.lang.Validate;

public class CollectionPropertyTransformer extends CompositePropertyTransformer<Collection> {

    private Class mTheClass;

    @SuppressWarnings({"unchecked"})
    public CollectionPropertyTransformer(Class pTheCollectionClass, Map<Class, PropertyTransformer> pTransformers, PropertyTransformer pFallbackTransformer) {
        super(pTransformers, pFallbackTransformer);
        // Rejecting non-Collection classes here means the cast in createPrototype always holds.
        Validate.isTrue(Collection.class.isAssignableFrom(pTheCollectionClass), pTheCollectionClass + " is not assignable from " + Collection.class);
        mTheClass = pTheCollectionClass;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    protected void transformToken(Collection pValue, String pToken, PropertyDescriptor pDescriptor) throws BusException {
        PropertyTransformer transformer =
                getTransformerFor(pDescriptor.getGenericParameterTypes().size() == 0 ? Object.class : pDescriptor.getGenericParameterTypes().get(0));
        try {
            pValue.add(transformer.transform(pDescriptor, pToken));
        } catch (IllegalArgumentException t) {
            mLogger.warn("Adding component '" + pToken + "' for property '" + pDescriptor.getName() + "' to '" + pDescriptor.getComponentName() + " failed'." +
                         " Component will be ignored.", t);
        }
    }

    @Override
    protected Collection createPrototype() throws BusException {
        try {
            // Interfaces, abstract classes, or classes without an accessible no-arg constructor
            // fail here and become BusException.
            return (Collection)mTheClass.newInstance();
        } catch (Exception e) {
            throw new BusException("Could not create an instance of '" + mTheClass.getName() + "'", e);
        }
    }

}// CollectionPropertyTransformer
