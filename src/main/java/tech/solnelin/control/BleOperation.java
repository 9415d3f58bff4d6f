package tech.solnelin.control;

import java.util.Objects;

/** Immutable correlation state for the one in-flight BLE bridge request. */
final class BleOperation {
    final String kind;
    final String uuid;

    BleOperation(String kind, String uuid) {
        this.kind = kind;
        this.uuid = uuid;
    }

    /**
     * uuid is null for connect. Objects.equals matches null only to null.
     */
    boolean matches(String callbackKind, String callbackUuid) {
        return kind.equals(callbackKind) && Objects.equals(uuid, callbackUuid);
    }
}
