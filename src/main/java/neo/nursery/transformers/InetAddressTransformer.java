/*
 * Resolves a host name or literal address with InetAddress.getByName, which may query DNS. An
 * unknown host becomes IllegalArgumentException, which makes the base class try a static field of
 * that name on the property type.
 */
package neo.nursery.transformers;

import java.net.InetAddress;
import java.net.UnknownHostException;

import neo.nursery.BusException;

public class InetAddressTransformer extends AbstractPropertyTransformer {

    @SuppressWarnings({"unchecked"})
    @Override
    protected Object transform(String pValue) throws IllegalArgumentException, BusException {
        try {
            return InetAddress.getByName(pValue);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("'" + pValue + "' is not a known host", e);
        }
    }

}// InetAddressTransformer
