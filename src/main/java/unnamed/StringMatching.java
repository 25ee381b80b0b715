/*
 * Substring and prefix tests. With ignoreCase set, "Mtu:" matches "mtu:185". A prefix longer than
 * the text gives false.
 */
package unnamed;

public final class StringMatching {

    public static boolean contains(String text, String part) {
        return text.contains(part);
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }
}
