/*
 * Returns the string unchanged and untrimmed. Array properties still get comma splitting from the
 * base class.
 */
package neo.nursery.transformers;

public class StringPropertyTransformer extends AbstractPropertyTransformer {

    @SuppressWarnings({"unchecked"})
    @Override
    protected Object transform(String pValue) {
        return pValue;
    }

}// StringPropertyTransformer
