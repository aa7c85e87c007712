/*
 * Creates a single JsonHandler the first time one is requested and returns that same stored
 * instance on every later call.
 */
package sk.quavebex.tinetmobile.factory;

import sk.quavebex.tinetmobile.io.JsonHandler;

public class JsonHandlerFactory {
    private static JsonHandler jsonHandler;

    public static JsonHandler getJsonHandler() {
        if (jsonHandler == null) {
            jsonHandler = new JsonHandler();
        }
        return jsonHandler;
    }
}
