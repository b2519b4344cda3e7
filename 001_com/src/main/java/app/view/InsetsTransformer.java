/*
 * Maps one PlatformInsets value to another and returns the transformed insets.
 */
package app.view;

public interface InsetsTransformer {
    PlatformInsets transform(PlatformInsets insets);
}
