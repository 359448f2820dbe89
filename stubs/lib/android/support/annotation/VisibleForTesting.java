/* Stand-in for the Android support library (not served by any reachable registry): only the members this app and its libraries call. */
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This has no otherwise() member, unlike the library's.
 */
@Retention(RetentionPolicy.CLASS)
public @interface VisibleForTesting {
}
