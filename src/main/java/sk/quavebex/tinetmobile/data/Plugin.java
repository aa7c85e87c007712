/*
 * Describes a plugin. A null id marks a category header, and assigned zero offers install.
 */
package sk.quavebex.tinetmobile.data;

import java.util.ArrayList;

public class Plugin {

    public String id;
    public String name;
    public String description;
    public int assigned;
    public ArrayList<PluginSource> sources;

}
