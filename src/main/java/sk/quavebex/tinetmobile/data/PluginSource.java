/*
 * Holds the fields of one source in a Plugin's sources list.
 */
package sk.quavebex.tinetmobile.data;

public class PluginSource {

    public int id;
    public String title;
    public String logo;
    public String description;
    public String url;
    public String type;
    public String snapshot;
    public int typeId;
}
