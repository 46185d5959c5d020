/*
 * Edits a note's text in a dialog and returns it through NotepadListener. OK passes the edited
 * text to onNoteChanged, Cancel calls onNoteCancelled, and back or an outside touch can't close
 * the dialog. An optional toolbar wraps the selection in markup such as *...* or [c=red]...[/c]
 * through insertMarkup. A TextWatcher continues list lines: after a newline is typed, if the line
 * above starts with '-', '*', an em dash or an en dash, that character and a space are inserted at
 * the start of the new line. Set the text, title, listener and toolbar flag before show, which
 * reads them once.
 */
package app.notebook.dialogs;

import zaltazo.photoClassNotebook.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;

import zaltazo.photoClassNotebook.Views.NotepadListener;

public class TextAboveDialog {

    private final Activity activity;
    private String initialText = "";
    private String title = "";
    private NotepadListener listener;
    private boolean toolbarVisible = false;
    /**
     * show sets this, and insertMarkup uses it, so markup can only be inserted once the dialog has
     * been shown.
     */
    private EditText editText;

    public TextAboveDialog (Activity activity) {
        this.activity = activity;
    }

    /**
     * Rebuilds the whole text as before + startMarkup + selected text + endMarkup + after, then
     * places the cursor. With a selection, the cursor lands after the closing markup: selecting
     * 2..4 with "*" gives 1+4+1 = 6. With no selection, the pair is inserted at the cursor and the
     * cursor sits between the two markups.
     */
    public void insertMarkup (String startMarkup, String endMarkup) {

        int startSelection = editText.getSelectionStart();
        int endSelection = editText.getSelectionEnd();

        // This default serves a non-empty selection. endSelection plus both markup lengths is the
        // position just past the closing markup in the new text.
        int newStartSelection = (startMarkup.length() + endSelection + endMarkup.length());

        Log.e("startSelection", String.valueOf(startSelection));
        Log.e("endSelection", String.valueOf(endSelection));

        String beforeText = "";
        String betweenText = "";
        String afterText = "";

        String oldText = editText.getText().toString();

        if ((startSelection > -1) && (endSelection > -1)) {
            beforeText = oldText.substring(0, startSelection);
            afterText = oldText.substring(endSelection);
            if (startSelection != endSelection) {
                betweenText = oldText.substring(startSelection, endSelection);
            } else {
                // With a collapsed selection, say the cursor at 3 and "[c=red]" as the start
                // markup, the cursor moves to 3+7 = 10, inside the empty pair.
                newStartSelection = startSelection + startMarkup.length();
            }
        }

        String newText = beforeText + startMarkup + betweenText + endMarkup + afterText;

        editText.setText(newText);
        editText.setSelection(newStartSelection);

    }

    public void setInitialText (String initialText) {
        this.initialText = initialText;
    }

    public void setListener (NotepadListener listener) {
        this.listener = listener;
    }

    public void setToolbarVisible (boolean toolbarVisible) {
        this.toolbarVisible = toolbarVisible;
    }

    /**
     * If the resource can't be found, getString throws. The title then becomes empty instead.
     */
    public void setTitleRes (int titleResource) {
        try {
            title = activity.getResources().getString(titleResource);
        } catch (Exception ex) {
            title = "";
        }
    }

    public void show () {

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle(title);

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.edit_text_above, null, false);

        alert.setView(view);

        editText = (EditText) view.findViewById(R.id.textAbove);

        ImageButton boldButton = (ImageButton) view.findViewById(R.id.boldButton);
        ImageButton italicsButton = (ImageButton) view.findViewById(R.id.italicsButton);
        ImageButton underlineButton = (ImageButton) view.findViewById(R.id.underlineButton);

        ImageButton redButton = (ImageButton) view.findViewById(R.id.redButton);
        ImageButton greenButton = (ImageButton) view.findViewById(R.id.greenButton);
        ImageButton blueButton = (ImageButton) view.findViewById(R.id.blueButton);
        ImageButton yellowButton = (ImageButton) view.findViewById(R.id.yelowButton);
        ImageButton pinkButton = (ImageButton) view.findViewById(R.id.pinkButton);

        HorizontalScrollView toolBarScrollView = (HorizontalScrollView) view.findViewById(R.id.toolBarScrollView);

        // Listeners are attached only when the toolbar is shown. Otherwise the row is GONE and
        // takes no space.
        if (toolbarVisible) {

            toolBarScrollView.setVisibility(View.VISIBLE);

            boldButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    insertMarkup("*", "*");
                }
            });

            italicsButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    insertMarkup("…", "…");
                }
            });

            underlineButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    insertMarkup("_", "_");
                }
            });

            redButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    insertMarkup("[c=red]", "[/c]");
                }
            });

            greenButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    insertMarkup("[c=green]", "[/c]");
                }
            });

            blueButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    insertMarkup("[c=blue]", "[/c]");
                }
            });

            yellowButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    insertMarkup("[c=yellow]", "[/c]");
                }
            });

            pinkButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    insertMarkup("[c=magenta]", "[/c]");
                }
            });

        } else {
            toolBarScrollView.setVisibility(View.GONE);
        }

        // The initial text is set before the watcher is added, so loading it can't trigger list
        // continuation.
        editText.setText(initialText);

        editText.addTextChangedListener(new TextWatcher() {
            // These carry the first inserted character and its position from onTextChanged to
            // afterTextChanged. They are cleared whenever any text is removed or replaced.
            int lastPosition = 0;
            String lastChar = "";

            @Override
            public void afterTextChanged(Editable s) {

                // Requiring lastPosition > 0 skips a newline typed at the very start, which has no
                // line above it.
                if (lastChar.equals("\n") && lastPosition > 0) {

                    try {
                        String text = s.toString();
                        // Searching back from the character before the new newline finds where the
                        // finished line began. For "- a\n" with the newline at 3, the search from
                        // 2 gives -1, so firstChar is text[0] = '-' and "- " is inserted at 4,
                        // just after the newline.
                        int lastLineBreakBeforeChange = text.lastIndexOf("\n", lastPosition - 1);
                        char firstChar = text.charAt(lastLineBreakBeforeChange + 1);
                        if (firstChar == '-') {
                            // The insert runs this watcher again. This time the recorded character
                            // is the inserted prefix, not a newline, so the continuation doesn't
                            // repeat.
                            s.insert(lastPosition + 1, "- ");
                        }
                        if (firstChar == '*') {
                            s.insert(lastPosition + 1, "* ");
                        }
                        if (firstChar == '—') {
                            s.insert(lastPosition + 1, "— ");
                        }
                        if (firstChar == '–') {
                            s.insert(lastPosition + 1, "– ");
                        }
                    } catch (Exception ignored) {
                    }

                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // before == 0 means a pure insertion, and start is where its first new
                    // character landed. A paste records only its first character.
                    if (before == 0) {
                        lastPosition = start;
                        lastChar = String.valueOf(s.charAt(start));
                    } else {
                        lastPosition = 0;
                        lastChar = "";
                    }
                } catch (Exception ex) {
                    lastPosition = 0;
                    lastChar = "";
                }
                Log.e("position", String.valueOf(lastPosition));
                Log.e("before", String.valueOf(before));
                Log.e("LASTCHAR", lastChar);
            }
        });

        alert.setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                // The text is read at click time, so it includes every markup and list edit made
                // in the dialog.
                String text = editText.getText().toString();
                if (listener != null) {
                    listener.onNoteChanged(text);
                }
            }
        });

        // Cancel reports onNoteCancelled, not onNoteChanged, before closing.
        alert.setNegativeButton(activity.getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    listener.onNoteCancelled();
                }
                dialog.cancel();
            }

        });

        // Because the dialog isn't cancelable, only the two buttons close it, and each reports to
        // the listener first.
        alert.setCancelable(false);

        alert.show();

    }
}
