/*
 * Stand-in for part of the browser engine that loads the scripter: what the engine tells of one
 * of its pilots, the parts that show a kind of content.
 */
package ice.storm;

public class PilotInfo {

    private final String name;
    private final String description;
    private final String className;
    private final String[] contentTypes;
    private final boolean enabled;

    public PilotInfo(String name, String description, String className, String[] contentTypes,
                     boolean enabled) {
        this.name = name;
        this.description = description;
        this.className = className;
        this.contentTypes = contentTypes;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getClassName() {
        return className;
    }

    public String[] getSupportedContentTypes() {
        return contentTypes;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
