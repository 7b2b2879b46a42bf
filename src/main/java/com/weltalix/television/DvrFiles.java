/*
 * Recording files. create picks a new file under the app's own movies folder (or its private
 * files when no external storage is mounted) and returns a file URI; the other helpers also take
 * content URIs, so recordings saved elsewhere can be measured, opened and removed the same way.
 */
package com.weltalix.television;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class DvrFiles {
    private DvrFiles() {}

    static File folder(Context context) {
        File base = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (base == null) base = context.getFilesDir();
        return new File(base, "Recordings");
    }

    /**
     * Example: "News at 6" starting 2024-05-01 18:00 gives News_at_6_20240501-1800.ts, or
     * News_at_6_20240501-1800_2.ts when that name is taken. The empty file is created here.
     */
    static Uri create(Context context, String title, long start) throws IOException {
        File dir = folder(context);
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
            throw new IOException("The recordings folder could not be created.");
        String name = title == null ? "" : title.replaceAll("[^\\p{L}\\p{N}]+", "_").replaceAll("^_+|_+$", "");
        if (name.length() > 60) name = name.substring(0, 60);
        if (name.isEmpty()) name = "Recording";
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(new Date(start));
        for (int n = 1; n < 1000; n++) {
            File file = new File(dir, name + "_" + stamp + (n == 1 ? "" : "_" + n) + ".ts");
            if (file.createNewFile()) return Uri.fromFile(file);
        }
        throw new IOException("No free recording file name.");
    }

    static OutputStream open(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) return new FileOutputStream(new File(uri.getPath()));
        OutputStream out = context.getContentResolver().openOutputStream(uri, "w");
        if (out == null) throw new IOException("The recording file could not be opened.");
        return out;
    }

    /**
     * Returns the size in bytes, 0 for an empty or missing file and -1 when a content provider
     * does not tell the size.
     */
    static long size(Context context, String uri) {
        if (uri == null || uri.isEmpty()) return 0;
        Uri parsed = Uri.parse(uri);
        if (parsed.getScheme() == null || "file".equals(parsed.getScheme())) {
            File file = new File(parsed.getScheme() == null ? uri : parsed.getPath());
            return file.isFile() ? file.length() : 0;
        }
        try (Cursor cursor = context.getContentResolver().query(parsed,
                new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return 0;
            return cursor.isNull(0) ? -1 : cursor.getLong(0);
        } catch (RuntimeException unknown) { return -1; }
    }

    static boolean delete(Context context, String uri) {
        if (uri == null || uri.isEmpty()) return false;
        Uri parsed = Uri.parse(uri);
        if (parsed.getScheme() == null || "file".equals(parsed.getScheme()))
            return new File(parsed.getScheme() == null ? uri : parsed.getPath()).delete();
        try { return context.getContentResolver().delete(parsed, null, null) > 0; }
        catch (RuntimeException failed) { return false; }
    }
}
