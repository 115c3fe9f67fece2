/*
 * A content provider that only serves files, opened read-only through openFile; query, getType,
 * insert, delete and update all throw UnsupportedOperationException. The first path segment picks
 * the case. For attachment and thumbnail, the next three segments find an AttachmentImage, and
 * FileStorage resolves either its main file or its thumbnail path. Any other path is resolved
 * under FileStorage's root directory. The mode argument is ignored.
 */
package com.cylara.mobiaudit.survey;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.model.AttachmentImageRepository;

import u3.FileStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.List;

public class LocalFileContentProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // For attachment and thumbnail, a URI with fewer than four segments makes get throw
        // IndexOutOfBoundsException.
        List<String> pathSegments = uri.getPathSegments();
        String type = pathSegments.get(0);
        if ("attachment".equals(type)) {
            String context = pathSegments.get(1);
            String reference = pathSegments.get(2);
            String fileName = pathSegments.get(3);

            AttachmentImageRepository attachmentImageRepository = AttachmentImageRepository.getInstance();
            // Attachments are grouped by context and reference, then keyed by file name.
            Map<String, AttachmentImage> attachmentImageHashtable = attachmentImageRepository.getAttachments(context, reference);
            // An unknown fileName is not found.
            AttachmentImage attachmentImage = attachmentImageHashtable.get(fileName);
            if (attachmentImage == null) throw new FileNotFoundException(uri.toString());

            // isInternalFile tells FileStorage where the file lives; ParcelFileDescriptor.open
            // throws FileNotFoundException if the file cannot be opened.
            return ParcelFileDescriptor.open(FileStorage.getFile(attachmentImage.isInternalFile(), attachmentImage.getFilename()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        else if ("thumbnail".equals(pathSegments.get(0))) {
            String context = pathSegments.get(1);
            String reference = pathSegments.get(2);
            String fileName = pathSegments.get(3);

            AttachmentImageRepository attachmentImageRepository = AttachmentImageRepository.getInstance();
            Map<String, AttachmentImage> attachmentImageHashtable = attachmentImageRepository.getAttachments(context, reference);
            AttachmentImage attachmentImage = attachmentImageHashtable.get(fileName);
            if (attachmentImage == null) throw new FileNotFoundException(uri.toString());

            return ParcelFileDescriptor.open(FileStorage.getFile(attachmentImage.isInternalFile(), attachmentImage.getThumbnailFilePath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        else {
            // In the generic case any exception is caught and null is returned, as it is for a
            // path that resolves outside the root.
            File file = null;
            ParcelFileDescriptor parcel = null;
            try
            {
                new StringBuilder().append("##Content requested: ").append(uri.getPath());
                String basePath = String.valueOf(FileStorage.getRootDir());
                // The URI path is appended to the root, e.g. root /data/x with path /files/p.jpg
                // gives /data/x/files/p.jpg, while /../y gives /data/x/../y.
                file = new File(basePath + uri.getPath());
                // Only a file whose canonical path stays under the root is opened; /data/x/../y
                // resolves to /data/y, so parcel stays null.
                if (isInsideBase(new File(basePath), file)) {
                    parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return parcel;
        }
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before comparing. Adding the
     * separator to the base means a sibling such as /data/xy does not count as inside /data/x,
     * though the base itself does.
     */
    private static boolean isInsideBase(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }
}
