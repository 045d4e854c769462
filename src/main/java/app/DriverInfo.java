package app;

/**
 * A GPU driver installed under SaveManager.getDriversDir, as read from its meta.json.
 */
public final class DriverInfo {
    // The driver's folder name, which is what "gpu_driver" stores.
    public final String fileName;
    public final String displayName;
    public final String notes;
    public final String version;
    public final String libraryName;

    public DriverInfo(String fileName, String displayName, String notes, String version, String libraryName) {
        this.fileName = fileName;
        this.displayName = displayName;
        this.notes = notes;
        this.version = version;
        this.libraryName = libraryName;
    }

    /** The name, followed by the version when there is one. */
    public String displayName() {
        return version.isEmpty() ? displayName : displayName + " " + version;
    }

    /** The driver's line in the chooser: its name and version, then its library. */
    public String label() {
        return displayName() + " (" + libraryName + ")";
    }
}
