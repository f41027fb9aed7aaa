/*
 * Parses booleans leniently. After trimming, "true", "yes", "on", "active" and "1" in any case
 * give true, while blank or anything else gives false. A leading "!" negates the rest recursively,
 * so "!!yes" gives true and "!off" gives true. It never throws for non-null input, so the
 * static-field fallback is not reached.
 */
package neo.nursery.transformers;

import org.apache.commons.lang.StringUtils;

public class BooleanPropertyTransformer extends PrimitiveTypePropertyTransformer {

    public BooleanPropertyTransformer() {
        super(Boolean.TYPE);
    }

    protected Object transform(String pSpec) {
        return transformImpl(pSpec);
    }

    private boolean transformImpl(String pSpec) {
        String spec = pSpec.trim();
        if (StringUtils.isBlank(spec)) {
            return false;
        } if (spec.equalsIgnoreCase("true")) {
            return true;
        } else if (spec.equalsIgnoreCase("yes")) {
            return true;
        } else if (spec.equalsIgnoreCase("on")) {
            return true;
        } else if (spec.equalsIgnoreCase("active")) {
            return true;
        } else if (spec.equalsIgnoreCase("1")) {
            return true;
        } else if (spec.startsWith("!")) {
            return !transformImpl(spec.substring(1));
        } else {
            return false;
        }
    }

}// BooleanPropertyTransformer
