/*
 * Static helpers for the app's file storage and file metadata: folder paths under the external
 * files directory, MIME-type and icon lookup, readable sizes, MD5 digests of streams and file
 * ranges, EXIF capture times, and display names for Uris. init must run before any folder getter,
 * because each getter builds its path from ROOT_FOLDER once and then caches it, so a later init
 * does not move an already cached folder. The MD5 helpers and the chunk reader all use BLOCK_SIZE
 * as their buffer and hand digests to convertByteArrayToHexString. getFilenameFromUri chains
 * getContentName, fileExtension and getRealPathFromURI as successive fallbacks.
 */
package com.fenrilix.clouddrive.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.fenrilix.clouddrive.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class FileUtils {

    // Filesystem folder paths //
    public static File ROOT_FOLDER;
    /**
     * Cached by the matching getter on its first call and null until then.
     */
    private static File UPLOAD_FOLDER;
    private static File PUBLIC_FOLDER;
    private static File IMAGE_GALLERY_FOLDER;

    /**
     * Buffer size in bytes for every read loop here; a single read may return fewer bytes than
     * this.
     */
    private static int BLOCK_SIZE = 4096;

    /**
     * Initialize important filesystem paths.
     * safe to call it repeatedly
     */
    public static void init(Context context) {

        // Application Folder
        // > Android/data/<package>/files
        ROOT_FOLDER = context.getExternalFilesDir(null);

    }

    /** Recursive delete folder including its contents */
    public static boolean deleteDirectoryOrFile(File dir) {
        // Children are deleted first because File.delete removes only empty directories; a plain
        // file goes straight to its own delete.
        if (dir.isDirectory()) {
            // listFiles returns null on an I/O error, and then the final delete of a non-empty
            // folder fails.
            File[] children = dir.listFiles();
            if (children != null) {
                boolean success = true;
                for (File child : children) {
                    // Every child is tried, even after one fails; the result is never used, so
                    // the return value reflects only the final dir.delete().
                    success = deleteDirectoryOrFile(child) && success;
                }
            }
        }
        return dir.delete();
    }

    /** Create file from ids */
    public static File createFileFromIds(String accountId, String containerId, String filename) {
        // Builds ROOT_FOLDER/accountId/containerId/filename without creating any folder or file,
        // so ROOT_FOLDER must already be set by init.
        File folder = new File(ROOT_FOLDER, accountId);
        folder = new File(folder, containerId);
        return new File(folder, filename);
    }


    /**
     * Keys are lowercase MIME types as returned by getMimeType and values are drawable ids, so
     * many types share one icon. The 7 is only the starting capacity; the map grows to hold every
     * entry below.
     */
    private static ArrayMap<String, Integer> mimeToIconMap = new ArrayMap<>(7);
    static {
        mimeToIconMap.put("image/bmp", R.drawable.ic_type_image);
        mimeToIconMap.put("image/vnd.djvu", R.drawable.ic_type_image);
        mimeToIconMap.put("image/vnd.dwg", R.drawable.ic_type_image);
        mimeToIconMap.put("image/gif", R.drawable.ic_type_image);
        mimeToIconMap.put("image/x-icon", R.drawable.ic_type_image);
        mimeToIconMap.put("image/jpeg", R.drawable.ic_type_image);
        mimeToIconMap.put("image/vnd.adobe.photoshop", R.drawable.ic_type_image); // psd
        mimeToIconMap.put("image/png", R.drawable.ic_type_image);
        mimeToIconMap.put("image/svg+xml", R.drawable.ic_type_image);
        mimeToIconMap.put("image/tiff", R.drawable.ic_type_image);
        mimeToIconMap.put("image/webp", R.drawable.ic_type_image);
        mimeToIconMap.put("video/3gpp", R.drawable.ic_type_media);
        mimeToIconMap.put("video/3gpp2", R.drawable.ic_type_media);
        mimeToIconMap.put("video/x-msvideo", R.drawable.ic_type_media); // avi
        mimeToIconMap.put("video/x-f4v", R.drawable.ic_type_media);
        mimeToIconMap.put("video/x-flv", R.drawable.ic_type_media);     // flv
        mimeToIconMap.put("video/x-fli", R.drawable.ic_type_media);     // flic
        mimeToIconMap.put("video/h261", R.drawable.ic_type_media);
        mimeToIconMap.put("video/h263", R.drawable.ic_type_media);
        mimeToIconMap.put("video/h264", R.drawable.ic_type_media);
        mimeToIconMap.put("video/x-m4v", R.drawable.ic_type_media);
        mimeToIconMap.put("video/x-ms-asf", R.drawable.ic_type_media);
        mimeToIconMap.put("video/x-ms-wm", R.drawable.ic_type_media);
        mimeToIconMap.put("video/x-ms-wmx", R.drawable.ic_type_media);
        mimeToIconMap.put("video/x-ms-wmv", R.drawable.ic_type_media);  // wmv
        mimeToIconMap.put("video/x-ms-wvx", R.drawable.ic_type_media);
        mimeToIconMap.put("video/mpeg", R.drawable.ic_type_media);
        mimeToIconMap.put("video/mp4", R.drawable.ic_type_media);
        mimeToIconMap.put("application/mp4", R.drawable.ic_type_media);
        mimeToIconMap.put("video/ogg", R.drawable.ic_type_media);
        mimeToIconMap.put("video/webm", R.drawable.ic_type_media);
        mimeToIconMap.put("video/quicktime", R.drawable.ic_type_media); // mov
        mimeToIconMap.put("audio/x-aac", R.drawable.ic_type_media);
        mimeToIconMap.put("audio/vnd.dts", R.drawable.ic_type_media);
        mimeToIconMap.put("audio/vnd.dts.hd", R.drawable.ic_type_media);
        mimeToIconMap.put("audio/x-mpegurl", R.drawable.ic_type_media);
        mimeToIconMap.put("audio/x-ms-wma", R.drawable.ic_type_media);  // wma
        mimeToIconMap.put("audio/midi", R.drawable.ic_type_media);      // midi
        mimeToIconMap.put("audio/mpeg", R.drawable.ic_type_media);
        mimeToIconMap.put("audio/mp4", R.drawable.ic_type_media);
        mimeToIconMap.put("audio/ogg", R.drawable.ic_type_media);      // ogg vorbis
        mimeToIconMap.put("audio/webm", R.drawable.ic_type_media);
        mimeToIconMap.put("audio/x-wav", R.drawable.ic_type_media);     // pcm wav
        mimeToIconMap.put("application/pdf", R.drawable.ic_type_pdf);
        mimeToIconMap.put("application/vnd.ms-powerpoint", R.drawable.ic_type_powerpoint);
        mimeToIconMap.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", R.drawable.ic_type_powerpoint);
        mimeToIconMap.put("application/vnd.visio", R.drawable.ic_type_visio);
        mimeToIconMap.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", R.drawable.ic_type_word);
        mimeToIconMap.put("application/msword", R.drawable.ic_type_word);
        mimeToIconMap.put("application/zip", R.drawable.ic_type_zip);
        mimeToIconMap.put("application/x-7z-compressed", R.drawable.ic_type_zip);
        mimeToIconMap.put("application/x-rar-compressed", R.drawable.ic_type_zip);

    }

    public static String getMimeType(String filename) {
        String type = "application/octet-stream";
        // Example: "Report.PDF" gives ext "pdf" and "application/pdf"; "README" has no dot and,
        // like any extension MimeTypeMap does not know, yields "application/octet-stream". A name
        // such as ".bashrc" is read as extension "bashrc".
        int dotIndex = filename.lastIndexOf(".");
        if (dotIndex != -1) {
            // Locale.ROOT keeps lowercasing independent of the device language, so the extension
            // matches MimeTypeMap's lowercase keys.
            String ext = filename.substring(dotIndex + 1).toLowerCase(Locale.ROOT);
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            type = mimeTypeMap.getMimeTypeFromExtension(ext);
            if (type == null || type.isEmpty()) {
                type = "application/octet-stream";
            }
        }
        return type;
    }

    public static int getIconFor(String filename) {
        String mimeType = getMimeType(filename);
        // Any type not in the map, including the octet-stream fallback, gets the generic icon.
        Integer idRes = mimeToIconMap.get(mimeType);

        if (idRes != null)
            return idRes;
        return R.drawable.ic_type_generic;
    }

    /** Delete those used by camera */
    public static void cleanupPublicFolder() {
        // Only direct children are deleted; a non-empty subfolder fails its delete and is just
        // logged. Errors from getPublicFolder are caught, so this method does not throw them.
        try {
            File[] files = getPublicFolder().listFiles();
            if (files != null) {
                for (File f : files) {
                    if (!f.delete()) {
                        Timber.w("Could not delete file: %s", f.getName());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Format file size in bytes into readable format */
    public static String readableFileSize(long size) {
        // Zero and negative sizes both print "0 B", which also keeps log10 away from non-positive
        // input.
        if (size <= 0) {
            return "0 B";
        }
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB", "PB", "EB" };
        // digitGroups is the largest power of 1024 not above size: 1536 gives a log ratio of about
        // 1.06, so 1, and 1536/1024 prints "1.5 kB"; 1023 gives 0 and "1,023 B". Long.MAX_VALUE
        // reaches 6, the last unit, so the index stays in range.
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static String calculateMD5(InputStream inputStream) throws IOException, NoSuchAlgorithmException {
        MessageDigest md5MessageDigest = MessageDigest.getInstance("MD5");
        byte[] calcBuff = new byte[BLOCK_SIZE];
        int br = 0;
        // Reads to end of stream, hashing only the br bytes each read returned; the stream is left
        // open for the caller to close.
        while ((br = inputStream.read(calcBuff, 0, BLOCK_SIZE)) != -1) {
            md5MessageDigest.update(calcBuff, 0, br);
        }
        byte[] readFileContentMD5 = md5MessageDigest.digest();

        return convertByteArrayToHexString(readFileContentMD5);
    }

    public static String copyAndCalculateMD5(InputStream inputStream, OutputStream outputStream) throws IOException, NoSuchAlgorithmException {
        byte[] calcBuff = new byte[BLOCK_SIZE];
        int br = 0;
        MessageDigest md5MessageDigest = MessageDigest.getInstance("MD5");
        // One pass both copies and hashes the same bytes, so the returned MD5 matches what was
        // written; neither stream is flushed or closed here.
        while ((br = inputStream.read(calcBuff, 0, BLOCK_SIZE)) != -1) {
            outputStream.write(calcBuff, 0, br);
            md5MessageDigest.update(calcBuff, 0, br);
        }
        byte[] readFileContentMD5 = md5MessageDigest.digest();

        return convertByteArrayToHexString(readFileContentMD5);
    }

    /**
     * Returns the EXIF DateTime as epoch milliseconds, or 0 when the path is null, the tag is
     * missing, or reading or parsing fails.
     */
    public static Long getCreationTimeFromExif(final String path) {
        if (path == null)
            return 0L;

        try {
            ExifInterface exifInterface = new ExifInterface(path);
            String dateStr = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);

            if (dateStr == null)
                return 0L;

            // The EXIF stamp carries no zone, so SimpleDateFormat reads it in the device's default
            // time zone; Locale.US fixes how digits are parsed.
            SimpleDateFormat exifDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
            final Date date = exifDateFormat.parse(dateStr);

            if (date == null)
                return 0L;

            return date.getTime();

        } catch (IOException | ParseException e) {
            return 0L;
        }
    }

    public static String getFilenameFromUri(Context context, Uri uri, String def) {
        String filename = null;

        // A file Uri names the file directly in its path, so no provider is asked.
        if ("file".equals(uri.getScheme())) {
            File theFile = new File(uri.getPath());
            filename = theFile.getName();

        } else {
            // Try just pulling from ContentResolver.
            filename = FileUtils.getContentName(context.getContentResolver(), uri);

            // Try pulling from actual uri path
            if (TextUtils.isEmpty(filename)) {
                // Fallback when the provider gave no display name: use the Uri's last path
                // segment.
                filename = uri.getLastPathSegment();

                if (filename != null) {

                    // Exclude file type conversion path
                    if (filename.startsWith("file:")) {
                        try {
                            // A segment that is itself a file: Uri is reduced to its last path
                            // component; on a syntax error the raw segment is kept.
                            filename = new File(new URI(filename)).getName();
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }

                    } else {
                        // If uri has file name, but without .extension
                        File check = new File(filename);
                        // Example: a content Uri ending in "4213" whose real path ends in
                        // "IMG_1.jpg" becomes "4213.jpg"; if no real path is found the name stays
                        // without extension.
                        if (TextUtils.isEmpty(FileUtils.fileExtension(check))) {
                            if ("content".equals(uri.getScheme())) {

                                // Try resolving real path from ContentResolver
                                String path = null;
                                try {
                                    path = FileUtils.getRealPathFromURI(context, uri);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // if real path exists, use its file extension
                                if (path != null) {
                                    filename += FileUtils.fileExtension(new File(path));
                                }
                            }
                        }
                    }
                }
            }
        }

        // def is returned when every attempt left the name null or empty.
        return TextUtils.isEmpty(filename) ? def : filename;
    }

    public static String getRealPathFromURI(Context context, Uri contentUri) {
        // Asks the provider for its DATA column and reads only the first row; a null cursor falls
        // back to the Uri's own path.
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        String result = null;

        if (cursor != null) {
            // Throws IllegalArgumentException when the provider has no DATA column;
            // getFilenameFromUri catches that. The cursor is closed either way.
            try {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                result = cursor.getString(column_index);
            } finally {
                cursor.close();
            }
        } else {
            result = contentUri.getPath();
        }

        return result;
    }

    public static String fileExtension(File file) {
        String filename = file.getName();
        int index = filename.lastIndexOf('.');

        if (index >= 0) {
            // The result keeps the dot, so "a.tar.gz" gives ".gz" and ".hidden" gives the whole
            // name; getFilenameFromUri appends it as is.
            return filename.substring(index);
        }

        return "";
    }

    /**
     * Returns the provider's DISPLAY_NAME from the first row, or null when the query gives no
     * cursor, the column is absent or any exception is thrown; the cursor is closed in every case.
     */
    public static String getContentName(ContentResolver resolver, Uri uri) {
        final String columnName = MediaStore.MediaColumns.DISPLAY_NAME;
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{columnName}, null, null, null);

            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();

            int nameIdx = cursor.getColumnIndex(columnName);
            if (nameIdx < 0) {
                return null;
            }
            return cursor.getString(nameIdx);

        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    @NonNull
    public static FileUtils.ChunkData getChunkData(long partStart, long partEnd, RandomAccessFile uploadFile, boolean calculateMD5Only) {

        // Reads bytes from partStart up to but not including partEnd, hashing them with MD5 and,
        // unless calculateMD5Only is set, copying them into chunkBytes. The range must lie within
        // the file and be shorter than 2 GB, since its length is cast to int.
        FileUtils.ChunkData chunkData = new FileUtils.ChunkData();

        if (!calculateMD5Only) {
            chunkData.chunkBytes = new byte[(int) (partEnd - partStart)];
        }

        int partSize = (int) (partEnd - partStart);
        int readBlockSize = BLOCK_SIZE;

        byte[] buffer = new byte[readBlockSize];
        int partBytesArrayIndex = 0;

        MessageDigest partMd5MessageDigest = null;
        try {
            partMd5MessageDigest = MessageDigest.getInstance("MD5");
            // The shared file pointer is repositioned here, so each call sets its own start
            // regardless of earlier reads.
            uploadFile.seek(partStart);
            int br = 0;
            // Example: partStart 0 and partEnd 10000 read 4096, 4096, then 1808 bytes; the last
            // read asks only for the remaining partSize so nothing past partEnd is consumed.
            while (partSize > 0) {
                // read part data
                if (partSize > readBlockSize) {
                    br = uploadFile.read(buffer, 0, readBlockSize);
                } else {
                    br = uploadFile.read(buffer, 0, partSize);
                }

                if (!calculateMD5Only) {
                    System.arraycopy(buffer, 0, chunkData.chunkBytes, partBytesArrayIndex, br);
                    partBytesArrayIndex += br;
                }

                // calculate MD5 of part
                partMd5MessageDigest.update(buffer, 0, br);

                partSize -= br;
            }

            // md5 holds the raw 16-byte digest, not hex; after an I/O error it stays null and the
            // error is only printed.
            chunkData.md5 = partMd5MessageDigest.digest();

        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return chunkData;
    }

    // Generate a string representation of a hash
    public static String convertByteArrayToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i=0 ; i < bytes.length; i++) {
            if (i > 0)
                builder.append("-");
            // Adding 0x100 forces three hex digits so substring(1) keeps a leading zero: byte 0x0A
            // gives 266, "10a", then "0a"; byte -13 masks to 243, giving 499, "1f3", then "f3".
            builder.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        // A 16-byte MD5 becomes 32 uppercase hex digits joined by 15 dashes.
        return builder.toString().toUpperCase();
    }


    /**
     * Result of getChunkData; chunkBytes is null when only the MD5 was requested.
     */
    public static class ChunkData {
        public byte[] md5;
        public byte[] chunkBytes;
    }


    /**
     * Fixes the path from ROOT_FOLDER on first call and creates the folder if missing; if creation
     * fails an IOException is thrown, so a returned folder exists.
     */
    public static File getUploadFolder() throws IOException {

        if (UPLOAD_FOLDER == null) {
            UPLOAD_FOLDER = new File(ROOT_FOLDER, "upload");
        }

        if (!UPLOAD_FOLDER.exists()) {
            if (!UPLOAD_FOLDER.mkdirs()) {
                throw new IOException("Cannot create upload folder");
            }
        }
        return UPLOAD_FOLDER;
    }

    /**
     * Same lazy path and creation rule as getUploadFolder, for the "public" folder.
     */
    public static File getPublicFolder() throws IOException {

        if (PUBLIC_FOLDER == null) {
            PUBLIC_FOLDER = new File(ROOT_FOLDER, "public");
        }

        if (!PUBLIC_FOLDER.exists()) {
            if (!PUBLIC_FOLDER.mkdirs()) {
                throw new IOException("Cannot create public folder");
            }
        }
        return PUBLIC_FOLDER;
    }

    /**
     * Same lazy path and creation rule as getUploadFolder, for the "gallery" folder.
     */
    public static File getImageGalleryFolder() throws IOException {

        if (IMAGE_GALLERY_FOLDER == null) {
            IMAGE_GALLERY_FOLDER = new File(ROOT_FOLDER, "gallery");
        }

        if (!IMAGE_GALLERY_FOLDER.exists()) {
            if (!IMAGE_GALLERY_FOLDER.mkdirs()) {
                throw new IOException("Cannot create gallery folder");
            }
        }
        return IMAGE_GALLERY_FOLDER;
    }

    /**
     * Same flat deletion as cleanupPublicFolder, applied to the gallery folder.
     */
    public static void cleanupGalleryFolder() {
        try {
            File[] files = getImageGalleryFolder().listFiles();
            if (files != null) {
                for (File f : files) {
                    if (!f.delete()) {
                        Timber.w("Could not delete file: %s", f.getName());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
