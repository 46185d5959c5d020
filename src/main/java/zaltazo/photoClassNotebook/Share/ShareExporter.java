/*
 * Builds and launches share intents for a notepad's selected photos in three forms: individual
 * images, a generated PDF, or a zip holding the files plus an exported database. The subject
 * string serves as the notepad name in the database, the intent subject, the cover lookup key and
 * the zip file name. PDF generation runs in PdfExportTask, which shows a progress dialog on the UI
 * thread, draws pages in the background, then saves the PDF and hands its URI to sharePdfUri.
 * zipAndShare first calls exportDatabase to write a standalone database, then archives it with the
 * files and passes the resulting URI to shareZip.
 */
package zaltazo.photoClassNotebook.Share;

import zaltazo.photoClassNotebook.R;
import zaltazo.photoClassNotebook.Share.pdf.LabelPdfBuilder;
import zaltazo.photoClassNotebook.Share.archive.ZipArchiver;

import app.notebook.storage.NotepadDatabaseHelper;
import app.notebook.storage.PhotoList;
import app.util.ImageLoader;
import app.util.ImageUtil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class ShareExporter {
    /**
     * Used for database access, string resources, the progress dialog and starting the chooser, so
     * it must be able to host a dialog and start activities.
     */
    Context context;
    // subject = the notepad name
    String subject;
    /**
     * Colour stored with the exported notepad and passed to the PDF builder.
     */
    int notepadColor;

    public ShareExporter(Context appContext, int notepadId, String subject, int notepadColor) {
        this.context=appContext;
        this.subject=subject;
        this.notepadColor=notepadColor;
    }

    /**
     * Records the notepad and each selected photo through NotepadDatabaseHelper, then writes the
     * database to exportedNotepadDatabase.db inside the dbs directory from ImageUtil.getCleanDir
     * and returns that file. The notepad id is looked up by name after insertion, so photos attach
     * to whatever row getNotepadId returns for subject.
     */
    public File exportDatabase(PhotoList checkedItems) {
        NotepadDatabaseHelper databaseHelper;

        databaseHelper = new NotepadDatabaseHelper(this.context);
        databaseHelper.addNotepad(this.subject,this.notepadColor);
        int notepadId=databaseHelper.getNotepadId(this.subject);

        for (int i=0;i<checkedItems.getCount();i++) {
            databaseHelper.addPhoto(notepadId,String.valueOf(checkedItems.getOrderId(i)),checkedItems.getPhotoDate(i),checkedItems.getPhotoName(i),checkedItems.getDrawFileName(i),checkedItems.getTextAbove(i));
        }
        File dbsDir = ImageUtil.getCleanDir(context,"dbs");
        File dbFile = new File(dbsDir,"exportedNotepadDatabase.db");

        databaseHelper.exportDatabase(dbFile);
        return dbFile;
    }

    /**
     * All four lists are read by the same index, so each must hold at least as many items as
     * photoPaths.
     */
    public void sharePdf(ArrayList<String> photoPaths, ArrayList<String> drawPaths, ArrayList<String> dates, ArrayList<String> texts) {
        PdfExportTask pdfExportTask = new PdfExportTask(photoPaths, drawPaths, dates, texts);
        pdfExportTask.execute();
    }

    /**
     * Callbacks run in order: onPreExecute on the UI thread, doInBackground on a worker thread,
     * onProgressUpdate for each published page, then onPostExecute on the UI thread.
     * progressDialog is created in onPreExecute, so the later callbacks rely on it being non-null.
     */
    public class PdfExportTask extends AsyncTask<Void, Integer, Void> {
        ArrayList<String> photoPaths, drawPaths, dates, texts;
        LabelPdfBuilder pdfWriter;
        ProgressDialog progressDialog;

        /**
         * Runs on the caller's thread, so the cover bitmap, when ImageUtil reports one for
         * subject, is loaded before the task starts; without one the builder gets a null cover.
         */
        public PdfExportTask(ArrayList<String> photoPaths, ArrayList<String> drawPaths, ArrayList<String> dates, ArrayList<String> texts) {
            this.photoPaths = photoPaths;
            this.drawPaths = drawPaths;
            this.dates = dates;
            this.texts = texts;

            Bitmap cover;

            if (ImageUtil.hasCover(subject)) {
                cover = ImageUtil.loadCover(subject);
                this.pdfWriter = new LabelPdfBuilder(context, cover, notepadColor);
            } else {
                this.pdfWriter = new LabelPdfBuilder(context, null, notepadColor);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            this.pdfWriter.setLabel(subject);
            // Total pages come from the photo path count and are set before the cover is drawn.
            this.pdfWriter.setTotalPages(photoPaths.size());
            this.pdfWriter.drawCover();
            for (int i = 0; i < photoPaths.size(); i++) {
                // Publishes the zero-based index and the total; onProgressUpdate turns index 0 of
                // 5 into "1 / 5".
                publishProgress(i, photoPaths.size());
                // Argument order differs from the list order here: text, date, photo path, drawing
                // path.
                this.pdfWriter.drawPage(this.texts.get(i), dates.get(i), photoPaths.get(i), drawPaths.get(i));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is closed before savePdf runs, so the save happens with no progress
            // shown; a null URI from savePdf makes sharePdfUri return without sharing.
            progressDialog.cancel();

            Uri pdf = this.pdfWriter.savePdf();
            sharePdfUri(pdf);
        }

        @Override
        protected void onProgressUpdate(Integer... pageNo) {
            int page = pageNo[0] + 1;
            int total = pageNo[1];
            progressDialog.setMessage(context.getString(R.string.please_wait) + " " + page + " / " + total);
            super.onProgressUpdate(pageNo);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context,
                    context.getString(R.string.generating_pdf),
                    context.getString(R.string.please_wait),
                    true);
            progressDialog.show();
        }
    }

    /**
     * Sends the PDF through the system chooser with subject and body text; a null URI stops before
     * any intent is built.
     */
    public void sharePdfUri(Uri pdfUri) {
        String bodyText = context.getString(R.string.sharePdfBody);
        Intent intent;

        if (pdfUri == null)
            return;

        intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, this.subject);
        intent.putExtra(Intent.EXTRA_TEXT, bodyText);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
        Intent chooserIntent = Intent.createChooser(intent, context.getString(R.string.share_using));
        // The check resolves the plain ACTION_SEND intent rather than the chooser, so when no
        // installed app accepts the type the share is dropped silently instead of startActivity
        // throwing ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null)
            context.startActivity(chooserIntent);
    }

    /**
     * Shares one image URI per selected entry; photos and draws are read by the same index, so
     * draws must hold at least as many items as photos. Null and empty strings both count as
     * absent, and an entry with neither is skipped.
     */
    public void shareImages(ArrayList<String> photos,ArrayList<String> draws) {
        Intent intent;
        Uri photoUri;
        ArrayList<Uri> uris=new ArrayList<>();

        intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_SUBJECT,this.subject);
        intent.setType("image/jpeg");

        // An empty selection returns before any chooser is shown; a non-empty selection whose
        // entries are all skipped still sends an empty stream list.
        if (photos.size()==0)
            return;

        for (int i=0;i<photos.size();i++)
        {
            File photoFile = null;
            File drawFile = null;

            if (photos.get(i) != null && (!photos.get(i).isEmpty()))
                photoFile = new File(photos.get(i));
            if (draws.get(i) != null && (!draws.get(i).isEmpty()))
                drawFile = new File(draws.get(i));

            if (drawFile==null && photoFile ==null)
                continue;

            // With both files present, the combined file from ImageLoader.combineFiles is shared
            // instead of either input; for example photos ["a.jpg", ""] with draws ["b.png",
            // "c.png"] yields one combined a.jpg/b.png file and c.png alone.
            if (drawFile!=null && photoFile!=null) {
                File combinedFile = ImageLoader.combineFiles(photoFile,drawFile);
                // FileProvider.getUriForFile throws IllegalArgumentException for a file outside
                // the paths configured for this authority, and every branch uses the same
                // authority string.
                photoUri = FileProvider.getUriForFile(context,"zaltazo.photoClassNotebook.provider",combinedFile);
            }
            else {
                if (drawFile != null) {
                    photoUri = FileProvider.getUriForFile(context,"zaltazo.photoClassNotebook.provider", drawFile);
                } else
                    photoUri = FileProvider.getUriForFile(context,"zaltazo.photoClassNotebook.provider", photoFile);
            }

            uris.add(photoUri);
        }



        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
        Intent chooserIntent = Intent.createChooser(intent, context.getString(R.string.share_using));
        if (intent.resolveActivity(context.getPackageManager()) != null)
            context.startActivity(chooserIntent);
    }
    /**
     * attachments is the caller's checkedFiles list itself, so after this call that list also
     * holds the database path and, when a cover exists, the cover path. The database is exported
     * before zipping, and the archive is named after subject with a .class extension in the zips
     * directory.
     */
    public void zipAndShare(PhotoList checkedItems, ArrayList<String> checkedFiles) {
        ArrayList<String> attachments;
        ZipArchiver archiver;
        File zipFile, dbFile, zipsDir;
        Uri zipUri;

        zipsDir = ImageUtil.getCleanDir(context,"zips");
        zipFile = new File(zipsDir, this.subject+".class");
        attachments = checkedFiles;
        dbFile = exportDatabase(checkedItems);
        attachments.add(dbFile.toString());

        // The cover is looked up by the PhotoList's notepad name, while the zip and database use
        // subject.
        if (ImageUtil.hasCover(checkedItems.getNotepadName())) {
            File file = ImageUtil.coverFile(checkedItems.getNotepadName());
            attachments.add(file.toString());
        }

        archiver = new ZipArchiver(context);
        zipUri = archiver.zipFiles(attachments, zipFile.toString());

        shareZip(zipUri);
    }
    /**
     * Same chooser flow as sharePdfUri but typed application/zip with the zip body text; it is
     * dropped silently when no app resolves the send intent.
     */
    public void shareZip(Uri zipUri) {
        String bodyText = context.getString(R.string.shareZipBody);
        Intent intent;

        // A failed zip gives a null URI, and then nothing is shared.
        if (zipUri == null)
            return;

        intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, this.subject);
        intent.putExtra(Intent.EXTRA_TEXT, bodyText);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_STREAM, zipUri);
        Intent chooserIntent = Intent.createChooser(intent, context.getString(R.string.share_using));
        if (intent.resolveActivity(context.getPackageManager()) != null)
            context.startActivity(chooserIntent);
    }
}
