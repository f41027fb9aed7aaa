package com.drasatia.nursery;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks that an annotated field should be injected into the given
 * component, with either a given or any component name.
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Inject {
	// Empty by default, meaning any component name may be injected; a non-empty value names the
	// component.
	String value() default "";
}
