/*
 * Enumerates client kinds, each carrying a fixed text label that getLabel returns.
 */
package app.client;

public enum ClientType {
    UNKNOWN(""),
    APP("app"),
    DEVELOPER("developer");

    private final String label;

    ClientType(String label) {
        this.label = label;
    }

    final public String getLabel() {
        return label;
    }
}
