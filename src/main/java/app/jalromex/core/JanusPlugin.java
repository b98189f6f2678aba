package app.jalromex.core;

/**
 * Janus plugin packages the SDK attaches to.
 */
public enum JanusPlugin {
    NONE("none"),
    VIDEO_ROOM("janus.plugin.videoroom");

    public final String packageName;

    JanusPlugin(String packageName) {
        this.packageName = packageName;
    }

    /**
     * An unknown package name gives NONE.
     */
    public static JanusPlugin fromName(String name) {
        for (JanusPlugin plugin : values()) {
            if (plugin.packageName.equals(name)) {
                return plugin;
            }
        }
        return NONE;
    }
}
