/*
 * Stand-in for the host platform, which is not rebuilt here: only the members that this project
 * calls, doing their plain work.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    /** Gives the text as written: the platform's translations are not here. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
