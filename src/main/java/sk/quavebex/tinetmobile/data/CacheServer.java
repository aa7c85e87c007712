/*
 * Plain holder for one cache server's name, URLs and an int time.
 */
package sk.quavebex.tinetmobile.data;

public class CacheServer {
    public String name;
    public String url;
    public String testUrl;
    public int time;
}
