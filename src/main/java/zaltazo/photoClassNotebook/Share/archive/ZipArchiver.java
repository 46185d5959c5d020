package zaltazo.photoClassNotebook.Share.archive;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipArchiver {
    Context context;

    public ZipArchiver(Context c) {
        context = c;
    }

    public Uri zipFiles(ArrayList<String> files, String zipFile) {
        try {
            int BUFFER = 2048;

            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < files.size(); i++) {
                // Empty paths are skipped instead of failing.
                if (!files.get(i).isEmpty()) {
                    FileInputStream fi = new FileInputStream(files.get(i));
                    origin = new BufferedInputStream(fi, BUFFER);

                    // Entries keep only the name after the last '/', so two inputs with the same
                    // file name collide; ZipOutputStream rejects the duplicate and the rest of the
                    // list is not added.
                    ZipEntry entry = new ZipEntry(files.get(i).substring(files.get(i).lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }
            }

            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Built whether or not zipping succeeded; getUriForFile throws if zipFile lies outside the
        // provider's configured paths.
        return FileProvider.getUriForFile(context, "zaltazo.photoClassNotebook.provider", new File(zipFile));
    }
}
