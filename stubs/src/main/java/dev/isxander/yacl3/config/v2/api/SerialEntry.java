// Stand-in for YACL 3's SerialEntry: marks a config field that the serializer writes and reads.
package dev.isxander.yacl3.config.v2.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Kept at run time because the serializer finds the fields by reflection.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SerialEntry {
    /**
     * Written as a "// comment" line above the entry when the file is JSON5; empty writes none.
     */
    String comment() default "";
}
