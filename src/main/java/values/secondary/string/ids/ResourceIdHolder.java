/*
 * Holds one fixed integer identifier for this package.
 */
package values.secondary.string.ids;

public final class ResourceIdHolder {

    public static final int resourceId;

    static {
        // Set when the class initializes, so readers load this field rather than a copied literal.
        resourceId = 2131822688;
    }
}
