package com.fenrilix.clouddrive.service.upload;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.fenrilix.clouddrive.db.UploadDBO;
import com.fenrilix.clouddrive.db.UploadQueueDBA;
import com.fenrilix.clouddrive.service.Exceptions.UploadFileFailedException;
import com.fenrilix.clouddrive.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Adds a new upload into Upload table
 * 
 */
public class UploadsQueue {
	
	/**
	 * @param uri uri of source file
	 * @param fileName name of file to upload
	 * @param parentId Id of parent folder
	 * @param shareId Id of share
	 */
	public static void addUpload(Context context, Uri uri, String fileName, String shareId, String parentId)
				throws UploadFileFailedException {
		// The random UUID is both the copied file's name in the upload folder and the upload's
		// internal name, so every call queues a distinct entry even for the same source.
		String uploadUuid = java.util.UUID.randomUUID().toString();
		long size;
		// A null name falls back to one resolved from the URI, with the UUID passed in as a
		// fallback.
		if (fileName == null) {
			fileName = FileUtils.getFilenameFromUri(context, uri, uploadUuid);
		}
		String md5;
		try {
			// The source is copied first so the queued upload stays readable after the content
			// provider's permission on the URI has ended.
			File fileOut = new File(FileUtils.getUploadFolder(), uploadUuid); // Will store the file here to upload later
			try (InputStream in = context.getContentResolver().openInputStream(uri);
					FileOutputStream out = new FileOutputStream(fileOut)) {
				md5 = FileUtils.copyAndCalculateMD5(in, out);
			}
			// Size is read from the copy, so it counts exactly the bytes that were hashed and
			// written.
			size = fileOut.length();
			long creationTime = FileUtils.getCreationTimeFromExif(fileOut.getPath());
			UploadDBO uploadDBO = new UploadDBO(shareId, parentId, uploadUuid, fileName, size, md5, null, creationTime);
			UploadQueueDBA.addNewUpload(context, uploadDBO);
		} catch (IOException | NoSuchAlgorithmException | SecurityException | UnsupportedOperationException e) {
			e.printStackTrace();
			// Any copy, hash or permission failure becomes an UploadFileFailedException carrying
			// the file name.
			throw new UploadFileFailedException(e, fileName);
		}
	}
	
	/**
	 * @param data array of bytes that comprise a file
	 * @param fileName name of file to upload
	 * @param parentId Id of parent folder
	 * @param shareId Id of share 
	 */
	public static void addUpload(Context context, @NonNull byte[] data, @NonNull String fileName, @NonNull String shareId,
			@NonNull String parentId) throws UploadFileFailedException {
		String uploadUuid;
		long size;
		String md5;
		try {
			uploadUuid = java.util.UUID.randomUUID().toString();
			
			File fileOut = new File(FileUtils.getUploadFolder(), uploadUuid);
			InputStream in = new ByteArrayInputStream(data);
			md5 = FileUtils.copyAndCalculateMD5(in, new FileOutputStream(fileOut));
			size = fileOut.length();

			// Byte-array uploads carry no creation time, since there is no file to read EXIF data
			// from.
			UploadDBO uploadDBO = new UploadDBO(shareId, parentId, uploadUuid, fileName, size, md5, null, null);
			UploadQueueDBA.addNewUpload(context, uploadDBO);
		} catch (IOException | NoSuchAlgorithmException | SecurityException | UnsupportedOperationException e) {
			e.printStackTrace();
			throw new UploadFileFailedException(e, fileName);
		}
	}
	
	/**
	 * @param fileName Use null to set fileName from the URI to be resolved.
	 * @param creationTime creation time of the file, may be null
	 * @return true if import file successfully
	 */
	public static boolean addImport(Context context, Uri sourcefile, String fileName, String shareId, String parentId, 
			Long creationTime) {
		// Imports are not copied: the entry stores the source path, and the file is hashed where
		// it lies.
		String uploadUuid = java.util.UUID.randomUUID().toString(); // generates unique identifier
		boolean isSuccess = true;
		long size;
		String md5;
		if (fileName == null) {
			fileName = FileUtils.getFilenameFromUri(context, sourcefile, uploadUuid);
		}
		try {
			// The URI path is used as a local file path, so only file-style URIs resolve here.
			File uriFile = new File(sourcefile.getPath());
			FileInputStream in = new FileInputStream(uriFile);
			md5 = FileUtils.calculateMD5(in);
			size = uriFile.length();
			UploadDBO uploadDBO = new UploadDBO(shareId, parentId, uploadUuid, fileName, size, md5, sourcefile.getPath(), creationTime);
			UploadQueueDBA.addNewUpload(context, uploadDBO);
		} catch (IOException | NoSuchAlgorithmException | SecurityException | UnsupportedOperationException e) {
			e.printStackTrace();
			// Unlike addUpload, failures are reported by returning false rather than by throwing.
			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**
	 * The folder URI must hold at least five path segments: index 1 is the share id, 2 the parent
	 * id, 3 the internal name and 4 the file name.
	 */
	public static void addUpdate(Context context, Uri folder, Uri fileToUpdate) throws UploadFileFailedException {
		List<String> pathSegments = folder.getPathSegments();
		String shareId = pathSegments.get(1);
		String parentId = pathSegments.get(2);
		String internalName = pathSegments.get(3);
		String fileName = pathSegments.get(4);
		// Only one pending entry per internal name is allowed; code 2 reports an update that is
		// already queued.
		if (UploadQueueDBA.existsUpload(context, internalName)) {
			throw new UploadFileFailedException(UploadFileFailedException.UPLOAD_ALREADY_EXISTS, fileName);
		}
		try {
			// The copy reuses the existing internal name, so it overwrites any earlier copy of
			// that name in the upload folder.
			File fileOut = new File(FileUtils.getUploadFolder(), internalName); // Will store the file here to upload later
			String md5;
			try (InputStream in = context.getContentResolver().openInputStream(fileToUpdate);
					FileOutputStream out = new FileOutputStream(fileOut)) {
				md5 = FileUtils.copyAndCalculateMD5(in, out);
			}
			long size = fileOut.length();
			UploadDBO uploadDBO = new UploadDBO(shareId, parentId, internalName, fileName, size, md5, null, null);
			UploadQueueDBA.addUpdate(context, uploadDBO);
		} catch (Exception e) {
			e.printStackTrace();
			throw new UploadFileFailedException(e, fileName);
		}
	}

}
