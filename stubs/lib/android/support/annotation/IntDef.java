/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.ANNOTATION_TYPE)
public @interface IntDef {
    long[] value() default {};

    boolean flag() default false;
}
