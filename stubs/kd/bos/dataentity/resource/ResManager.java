// Stand-in for the host platform's text resources, written from this project's calls.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * The text itself; formatted with String.format only when arguments are given.
     */
    public static String loadKDString(String text, String key, String resource, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
