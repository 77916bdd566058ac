package com.ralrirex.app.qbrick;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

import retrofit.mime.TypedFile;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Copies the picked content into the cache directory, so Retrofit can send it as a file with
     * the content's mime type. Returns null when the content cannot be read.
     */
    public static TypedFile createRetrofitTypedFile(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        String mimeType = resolver.getType(uri);
        if (mimeType == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }

        File file = new File(context.getCacheDir(), "upload_" + uri.getLastPathSegment());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = resolver.openInputStream(uri);
            out = new FileOutputStream(file);
            IOUtils.copy(in, out);
        } catch (IOException e) {
            LogUtils.e(TAG, "createRetrofitTypedFile(): cannot read " + uri, e);
            return null;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        return new TypedFile(mimeType, file);
    }
}
