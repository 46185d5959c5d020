/*
 * Tests LabelPdfBuilder's wrapText line breaking and its handling of characters the PDF font
 * cannot encode. width measures a line the same way the tests expect the builder to measure it,
 * using the title font size and the font's glyph widths. The checks show that lines are filled
 * greedily up to contentWidth and that newlines force a break. A word wider than a line stays
 * whole, and characters the font cannot show are dropped from the label, the note and the date
 * without losing the rest.
 */
package zaltazo.photoClassNotebook.Share.pdf;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Line breaking of a page's note in the shared PDF, and text the font cannot show. */
@RunWith(RobolectricTestRunner.class)
public class LabelPdfBuilderTest {

    LabelPdfBuilder pdf;

    @Before
    public void setUp() {
        // Built against the test application. The remaining arguments are the minimal values these
        // tests need.
        pdf = new LabelPdfBuilder(RuntimeEnvironment.getApplication(), null, 0);
    }

    float width(String line) throws Exception {
        // Glyph widths are in thousandths of the font size. For example, 5000 units at size 12
        // give 12 * 5000 / 1000 = 60 points.
        return pdf.titleFontSize * pdf.font.getStringWidth(line) / 1000;
    }

    @Test
    public void longNoteFillsEachLineUpToTheWidth() throws Exception {
        StringBuilder note = new StringBuilder("Photosynthesis");
        // Builds a note of 60 words, where every seventh word is the longer "chloroplastsN"
        // instead of "andN", so line breaks fall in varied places.
        for (int i = 1; i < 60; i++) note.append(i % 7 == 0 ? " chloroplasts" : " and").append(i);
        ArrayList<String> lines = pdf.wrapText(note.toString(), pdf.contentWidth);

        assertTrue(lines.size() > 2);
        // Rejoining with single spaces gives back the note, so no word is lost, split or changed.
        assertEquals(note.toString(), String.join(" ", lines));
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(lines.get(i), width(lines.get(i)) <= pdf.contentWidth);
            if (i + 1 < lines.size()) {
                String next = lines.get(i + 1).split(" ")[0];
                // A greedy fill means the next line's first word would have pushed this line past
                // the width.
                assertTrue("room left on " + lines.get(i), width(lines.get(i) + " " + next) > pdf.contentWidth);
            }
        }
    }

    @Test
    public void breaksTabsOverWideWordsAndUnprintable() throws Exception {
        // The newline forces a break, and the tab does not appear in the output.
        assertEquals(Arrays.asList("first line", " second"), pdf.wrapText("first\t line\nsecond", pdf.contentWidth));

        // The word grows one "x" at a time until it is just wider than a line.
        StringBuilder word = new StringBuilder();
        while (width(word.toString()) <= pdf.contentWidth) word.append("x");
        // An over-wide word gets a line of its own and is not cut. Its neighbours stay on their
        // own lines.
        assertEquals(Arrays.asList("see", word.toString(), "then"), pdf.wrapText("see " + word + " then", pdf.contentWidth));

        // The two characters the font cannot encode are dropped, but the spaces around them stay,
        // which leaves the double space.
        assertEquals(Arrays.asList("Zelle  cell"), pdf.wrapText("Zelle \u7d30\u80de cell", pdf.contentWidth));
    }

    @Test
    public void labelAndTitleLoseOnlyWhatTheFontCannotShow() throws Exception {
        // The label and the date contain a character the font lacks. The output must still keep
        // the printable parts.
        pdf.setLabel("Biologie \u751f\u7269");
        pdf.drawCover();
        pdf.drawPage("cells divide", "15.03.2024 \u751f", "", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The document is saved and reloaded, so the text extraction reads exactly what a reader
        // would see.
        pdf.document.save(out);
        try (PDDocument saved = PDDocument.load(out.toByteArray())) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Page 1 is the cover with the label, and page 2 is the first note page.
            stripper.setEndPage(1);
            assertTrue(stripper.getText(saved).contains("Biologie"));
            stripper.setStartPage(2);
            stripper.setEndPage(2);
            String page = stripper.getText(saved);
            assertTrue(page, page.contains("15.03.2024") && page.contains("cells divide"));
        }
    }
}
