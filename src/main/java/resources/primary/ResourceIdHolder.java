/*
 * Holds one fixed integer resource identifier.
 */
package resources.primary;

public final class ResourceIdHolder {

    public static final int resourceId;

    static {
        // Assigned in a static block, so it is not a compile-time constant and callers read it at
        // runtime.
        resourceId = 2131822664;
    }
}
