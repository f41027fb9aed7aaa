/*
 * Holds arbitrary objects under string keys in a HashMap.
 */
package neo.nursery.util;

import java.util.HashMap;
import java.util.Map;

public class PropertiesMap {

    private Map<String, Object> mPropertiesMap = new HashMap<String, Object>();

    public void addValue(String pKey, Object pObject) {
        // A repeated key replaces the earlier value.
        mPropertiesMap.put(pKey, pObject);
    }

    public Object getValue(String pKey) {
        // Null means the key is absent or was stored with null.
        return mPropertiesMap.get(pKey);
    }

}
