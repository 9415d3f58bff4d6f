/*
 * Accepts 8–48 alphanumerics, a colon, then a positive number.
 */
package tech.solnelin.control;

/** Validates bridge request IDs. */
final class BridgeRequestId {
    static boolean valid(String id) {
        return id != null && id.matches("[A-Za-z0-9]{8,48}:[1-9][0-9]{0,11}");
    }
}
