/*
 * Checks MarkupUtil's string conversions without an Android runtime, comparing whole output
 * strings.
 */
package app.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The page-text markup: *bold*, _underline_, …italics…, [c=colour]…[/c], escaped first, one line per pair. */
public class MarkupUtilTest {

    @Test
    public void markersBecomeHtmlOnOneLine() {
        assertEquals("<b>a</b> and <b>b</b> <u>u</u> <i>i</i>", MarkupUtil.toHtml("*a* and *b* _u_ …i…"));
        // A pair split by a newline stays as literal asterisks. Newlines become br tags, and the
        // two leading spaces become one en-space entity.
        assertEquals("*a<br>b*<br>&ensp;x", MarkupUtil.toHtml("*a\nb*\n  x"));
        // Escaping first turns the user's own tags into literal text while the markers around x
        // still convert.
        assertEquals("&lt;i&gt;<b>x</b>&lt;/i&gt;", MarkupUtil.toHtml(MarkupUtil.escapeHtml("<i>*x*</i>")));
    }

    @Test
    public void colourTagsBecomeFontsAndAllMarkupStrips() {
        // The colour tag name is matched case-insensitively, and an unclosed colour tag stays as
        // plain text.
        assertEquals("<font color=red>a</font> <font color=blue>b</font> [c=green]c",
                MarkupUtil.toHtmlColor("[c=red]a[/c] [C=blue]b[/c] [c=green]c"));
        // stripMarkup drops the markers and closed colour tags but keeps an unclosed tag
        // literally.
        assertEquals("a b c d [c=red]e", MarkupUtil.stripMarkup("*a* _b_ …c… [c=magenta]d[/c] [c=red]e"));
    }
}
