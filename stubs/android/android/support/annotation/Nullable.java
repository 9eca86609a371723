// Stand-in for the support library's Nullable annotation (not served by any registry).
package android.support.annotation;

public @interface Nullable {
}
