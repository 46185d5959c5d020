/*
 * A Robolectric test of the page text editor. It opens a new notepad, opens the edit dialog from
 * menuEdit, applies the toolbar's markup buttons to chosen selections, and relies on list
 * continuation after a "- " line. After confirming, the database holds the raw markup for the
 * current photo. The page's textAbove shows the text with the markup removed, and bold, colour and
 * underline spans cover the marked words.
 */
package zaltazo.photoClassNotebook.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.notebook.storage.NotepadDatabase;
import zaltazo.photoClassNotebook.Activities.NotepadViewActivity;
import zaltazo.photoClassNotebook.Notebooks;
import zaltazo.photoClassNotebook.PageSlider.PageSlider;
import zaltazo.photoClassNotebook.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: the page text is edited with the markup toolbar and list continuation, saved and shown formatted. */
@RunWith(RobolectricTestRunner.class)
public class PageTextTest {

    @Test
    public void textIsFormattedSavedAndShownWithSpans() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        int id = Notebooks.create(context, "Chemistry", 1, 1, false);
        NotepadViewActivity activity = ReadNotepadTest.open(id, "Chemistry", 1);

        activity.findViewById(R.id.menuEdit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = dialog.findViewById(R.id.textAbove);
        // A newly created notepad's first page holds the text "note 1".
        assertEquals("note 1", edit.getText().toString());

        edit.setText("- milk");
        // In "- milk", the selection 2..6 is "milk"; bold wraps it in asterisks, giving 8
        // characters.
        edit.setSelection(2, 6);
        dialog.findViewById(R.id.boldButton).performClick();
        assertEquals("- *milk*", edit.getText().toString());
        // The result shows the cursor sat after the closing asterisk, at 8, and that a newline
        // ending a "- " line gets "- " added after it.
        edit.getText().insert(edit.getSelectionStart(), "\n");
        assertEquals("- *milk*\n- ", edit.getText().toString());
        edit.getText().append("eggs");
        // In "- *milk*\n- eggs", "eggs" runs from 11 to 15. Red wraps it in [c=red] and [/c],
        // adding 11 characters.
        edit.setSelection(11, 15);
        dialog.findViewById(R.id.redButton).performClick();
        edit.getText().append(" and tea");
        // The text is now 26 characters up to "[/c]", and appending " and tea" puts "tea" at
        // 31..34.
        edit.setSelection(31, 34);
        dialog.findViewById(R.id.underlineButton).performClick();
        edit.setSelection(edit.length());
        // With nothing selected, italics inserts two characters at the cursor, and the assert
        // below checks exactly what it inserted.
        dialog.findViewById(R.id.italicsButton).performClick();
        assertEquals("- *milk*\n- [c=red]eggs[/c] and _tea_……", edit.getText().toString());
        // The last two characters, the ones the italics press inserted, are replaced.
        edit.getText().replace(edit.length() - 2, edit.length(), " <3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The database keeps the markup as typed, not the formatted text.
        String saved = "- *milk*\n- [c=red]eggs[/c] and _tea_ <3";
        PageSlider slider = activity.findViewById(R.id.photoSlider);
        assertEquals(saved, new NotepadDatabase(context).getPhotoText(slider.getCurrentPhotoId()));

        // Item 1 is the first page because item 0 is the cover.
        EditText shown = (EditText) ((android.view.View) slider.findViewWithTag("drawOverLay1").getParent())
                .findViewById(R.id.textAbove);
        Spanned text = (Spanned) shown.getText();
        assertEquals("- milk\n- eggs and tea <3", text.toString());
        StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("milk", span(text, bold));
        ForegroundColorSpan red = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        // ORing in 0xFF000000 forces full alpha, so only the red, green and blue bits of the span
        // colour are compared with Color.RED.
        assertEquals(Color.RED, red.getForegroundColor() | 0xFF000000);
        assertEquals("eggs", span(text, red));
        assertEquals("tea", span(text, text.getSpans(0, text.length(), UnderlineSpan.class)[0]));
    }

    /**
     * Returns the text the span covers, from its start to its end.
     */
    private static String span(Spanned text, Object span) {
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }
}
