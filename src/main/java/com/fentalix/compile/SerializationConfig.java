/*
 * Runtime-retained field annotation with two flags, serialize and deserialize, both true unless
 * set otherwise, readable by reflection.
 */
package com.fentalix.compile;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface SerializationConfig {
   boolean serialize() default true;

   boolean deserialize() default true;
}
