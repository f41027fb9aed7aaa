/*
 * A template for properties built from several comma-separated tokens. The final transform creates
 * an empty container through createPrototype, then passes each token in order to transformToken,
 * which subclasses implement to convert the token and insert it. getTransformerFor picks an
 * element transformer from the shared map by type, using the fallback transformer when a type has
 * no entry.
 */
package neo.nursery.transformers;

import java.util.Map;
import java.util.StringTokenizer;

import neo.nursery.BusException;
import neo.nursery.PropertyTransformer;

import org.apache.log4j.Logger;

/**
 * Abstract base class for transformers that create composite objects.
 */
public abstract class CompositePropertyTransformer<V> implements PropertyTransformer {

    protected final Logger mLogger = Logger.getLogger(getClass());
    private Map<Class, PropertyTransformer> mTransformers;
    private PropertyTransformer mFallbackTransformer;

    public CompositePropertyTransformer(Map<Class, PropertyTransformer> pTransformers, PropertyTransformer pFallbackTransformer) {
        mTransformers = pTransformers;
        mFallbackTransformer = pFallbackTransformer;
    }

    @Override
    public final Object transform(PropertyDescriptor pDescriptor, String pValue) throws BusException {
        V value = createPrototype();
        // An empty string yields the empty prototype. Tokens keep surrounding spaces, and empty
        // tokens are skipped.
        StringTokenizer values = new StringTokenizer(pValue, ",", false);
        while (values.hasMoreTokens()) {
            transformToken(value, values.nextToken(), pDescriptor);
        }
        return value;
    }

    @SuppressWarnings({"unchecked"})
    protected PropertyTransformer getTransformerFor(Class<?> pClass) {
        // The lookup is an exact class match, so a subclass of a registered type gets the
        // fallback.
        PropertyTransformer transformer = mTransformers.get(pClass);
        if (transformer == null) {
            transformer = mFallbackTransformer;
        }
        return transformer;
    }

    protected abstract V createPrototype() throws BusException;

    protected abstract void transformToken(V pValue, String pToken, PropertyDescriptor pDescriptor) throws BusException;

}// CompositePropertyTransformer
