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
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipArchiver {
    Context context;

    public ZipArchiver(Context c) {
        context = c;
    }

    public Uri zipFiles(ArrayList<String> files, String zipFile) {
        HashSet<String> names = new HashSet<>();
        int BUFFER = 2048;
        try (FileOutputStream dest = new FileOutputStream(zipFile);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest))) {
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < files.size(); i++) {
                // Entries keep only the name after the last '/', as the import unzips them into one
                // folder and finds them by name; an input whose name is already in the archive is
                // left out, so the rest of the list still follows.
                String name = files.get(i).substring(files.get(i).lastIndexOf("/") + 1);
                // Empty paths are skipped instead of failing.
                if (!files.get(i).isEmpty() && names.add(name)) {
                    try (BufferedInputStream origin = new BufferedInputStream(new FileInputStream(files.get(i)), BUFFER)) {
                        ZipEntry entry = new ZipEntry(name);
                        out.putNextEntry(entry);
                        int count;

                        while ((count = origin.read(data, 0, BUFFER)) != -1) {
                            out.write(data, 0, count);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A file that could not be zipped leaves no whole archive to share.
            return null;
        }
        // getUriForFile throws if zipFile lies outside the provider's configured paths.
        return FileProvider.getUriForFile(context, "zaltazo.photoClassNotebook.provider", new File(zipFile));
    }
}
