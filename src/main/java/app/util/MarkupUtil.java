/*
 * Converts the app's inline markup to HTML or strips it: *bold*, _underline_, …italic… and colour
 * tags like [c=value]text[/c]. Every pattern is non-greedy, so each marker closes at its nearest
 * partner.
 */
package app.util;

/**
 * Conversion between the app's light bolding markup and HTML.
 */
public class MarkupUtil {

    public static String toHtmlColor(String s) {
        // "[c=red]hi[/c]" gives "<font color=red>hi</font>". The bracket class accepts c, C or a
        // dot, and anything before "=" is skipped, so "[color=red]" also matches.
        s = s.replaceAll("\\[[c.C].*?=(.*?)\\](.*?)\\[\\/[c.C].*?\\]", "<font color=$1>$2</font>");
        return s;
    }

    public static String toHtml(String s) {
        //Move to Html
        s = s.replaceAll("\\*(.*?)\\*", "<b>$1</b>");
        s = s.replaceAll("\\_(.*?)\\_", "<u>$1</u>");
        s = s.replaceAll("\\…(.*?)\\…", "<i>$1</i>");

        // Turns newlines into <br> and each pair of spaces into &ensp;, since HTML would otherwise
        // collapse them.
        s = s.replaceAll("\\n", "<br>");
        s = s.replaceAll("  ", "&ensp;");
        return s;
    }

    /**
     * Escapes only angle brackets; ampersands pass through unchanged.
     */
    public static String escapeHtml(String s) {
        s = s.replaceAll("<", "&lt;");
        s = s.replaceAll(">", "&gt;");
        return s;
    }

    public static String stripMarkup(String text) {
        String s = text;
        s = s.replaceAll("\\*(.*?)\\*", "$1");
        s = s.replaceAll("\\_(.*?)\\_", "$1");
        s = s.replaceAll("\\…(.*?)\\…", "$1");
        s = s.replaceAll("\\[[c.C].*?=(.*?)\\](.*?)\\[\\/[c.C].*?\\]", "$2");
        return s;
    }
}
