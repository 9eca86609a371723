// Stand-in for the support library's NonNull annotation (not served by any registry).
package android.support.annotation;

public @interface NonNull {
}
