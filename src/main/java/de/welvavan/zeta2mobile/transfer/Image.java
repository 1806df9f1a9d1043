package de.welvavan.zeta2mobile.transfer;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import de.welvavan.zeta2mobile.connect.Method;
import de.welvavan.zeta2mobile.settings.SettingsActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance of this class represents a image on the scanner.
 * 
 * The instance manages all activities regarding copying a scanned image from the scanner 
 * to a storage of the mobile device.
 * 
 */
class Image {
    /**
     * Keys of the scanner's JSON image description; the byte size is read from "Length".
     */
    private static final String JSON_FIELD_NAME = "Name";
    private static final String JSON_FIELD_SIZE = "Length";


    /**
     * Bytes reported so far; downloadFinished sets it to size. isDownloadFinished needs it above
     * zero, so it must stay 0 until data has arrived.
     */
    private long bytesDownloaded = 0;
    
	/**
	 * The AsyncTask that copies the image file.
	 */
    private GetImageTask downloadTask;
    
	/**
	 * An Exception that occurred during the download time or null, if no Exception occurred.
	 */
    private Exception exception;

    /**
	 * True, if the image is removed from progress bar (if it has been removed successfully downloaded). 
	 */
    private boolean hiddenInProgressBar = false;
    
	/**
	 * The file the image is stored to.
	 */
    private File outFile;
    
    final StatusService statusService;

	/** 
	 * Name of the image as known by the scanner.
	 */
    private final String name;
	/** 
	 * Size of the image file in bytes.
	 */
    private final long size;

	/**
	 * Creates a new image object.
	 * 
	 * @param jsonMembers	Information about the image like name and size in JSON format
	 * @param statusService The StatusService this image is controlled by
	 * @throws JSONException
	 * 			Thrown if informations cannot be extracted from jsonMembers
	 */
    Image(StatusService statusService, String jsonMembers) throws JSONException {
        // A missing key or a non-numeric "Length" makes getString or getLong throw JSONException,
        // so no Image is created.
        Method.begin(statusService, jsonMembers);
		try {
			this.statusService = statusService;
			JSONObject jsonObject = new JSONObject(jsonMembers);
			this.name = jsonObject.getString(JSON_FIELD_NAME);
			this.size = jsonObject.getLong(JSON_FIELD_SIZE);
        Method.end();
		} catch (JSONException e) {
			throw Method.failed(e);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    /**
     * Creates a new file in the directory indicated by the settings. Appends numbers to filename
	 * until a new file can be created.
	 * 
	 * @return New file the image's file is stored to
	 * @throws IOException
	 * 			Thrown if the external storage is not writable.
	 */
	private File createOutFile() throws IOException {
        Method.begin();
		try {
    		File folder = SettingsActivity.getSaveToFolder(statusService);
    		File file;
    		// getName drops any directory part of the scanner's name, so the file always lands
    		// directly in the save-to folder.
    		String fileName = new File(name).getName();
    		// The split at the last dot puts the counter before the extension: "scan.jpg" gives
    		// "scan.jpg", "scan_1.jpg", "scan_2.jpg". A name without a dot gets "_1" at its end,
    		// and ".jpg" (peek 0) gives ".jpg", then "_1.jpg".
    		int peek = fileName.lastIndexOf('.');
    		String namePart1 = peek > -1? fileName.substring(0, peek) : fileName;
    		String namePart2 = peek > -1? fileName.substring(peek) : "";
    		int index = 0;
    		// createNewFile returns false only when the name already exists, so the loop stops at
    		// the first free name. If it throws instead (e.g. unwritable folder), the loop ends
    		// with an IOException.
    		do {
        		StringBuilder filenameBuilder = new StringBuilder(64);
        		filenameBuilder.append(namePart1);
        		if (index > 0) {
        			filenameBuilder.append('_');
        			filenameBuilder.append(index);
        		}
        		filenameBuilder.append(namePart2);
    			file = new File(folder, filenameBuilder.toString());
    			index++;
    		} while (!file.createNewFile());
    		return Method.end(file);
		} catch (IOException e) {
			throw Method.failed(e);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    /**
     * Cancels downloading the image.
     */
    void cancelDownload() {
        Method.begin();
		try {
			// downloadTask is null before executeDownload and after the download ends or fails;
			// cancelling is then a no-op.
			if (downloadTask != null)
				downloadTask.cancel(true);
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    /**
     * Deletes the image file
     */
    void delete() {
        Method.begin();
		try {
			// Requires outFile to be set by executeDownload; afterwards outFile is null.
			outFile.delete();
			outFile = null;
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    /**
     * Called by the GetImageTask when used by this Image object.
     * Displays the image entry in the Progress Bar on the Scan activity as completed.
     */
    void downloadFinished() {
        Method.begin();
		try {
			// Cleared before the progress bar update, so isDownloadFinished already reports true
			// when the bar is recomputed.
			downloadTask = null;
			// Forces full progress even if the last reported count was below size.
			bytesDownloaded = size;
			
			statusService.updateProgressBar();
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    /**
     * Compares this image filename or images filename with a (String or Image) object filename.
     */
    @Override
    public boolean equals(Object object) {
        // An Image equals another Image or a String with the same name. hashCode uses
        // name.hashCode(), so it agrees with this for Image keys.
        Method.begin(object);
		try {
			if (object instanceof Image)
				return Method.end(name.equals(((Image)object).name));
			return Method.end(object instanceof String && name.equals(object));
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    /**
     * Starts downloading the image
     */
    void executeDownload() {
        Method.begin();
		try {
        	// Any failure before the task starts (permission, disk space, file creation) is stored
        	// on this image and shown via the service, not thrown.
        	try {
				PermissionDeniedException.throwOnMissingWritePermission(statusService);
				// Permission and space are checked before createOutFile, so a failed check leaves
				// no empty file behind.
				hasSufficientSpace();
				outFile = createOutFile();
				downloadTask = new GetImageTask(this);
	
				// SERIAL_EXECUTOR runs the tasks one after another in submission order; it exists
				// only from Honeycomb.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				    downloadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, this);
				else
				    downloadTask.execute(this);
        	} catch (Exception e) {
        		exception = e;
        		statusService.showExceptions();
        	}

			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}
    
    /**
     * Retrieves a HttpURLConnection for this images download. The HttpURLConnection's InputStream delivers the 
     * image data on this InputStream.
     * 
     * @param readTimeout	The read timeout of the connection in milliseconds.
     * @return						A new HttpURLConnection for this images download of the image
     * @throws IOException			Thrown if this iamge couldn't be downloaded
     */
    HttpURLConnection getConnection(int readTimeout) throws IOException {
        Method.begin(readTimeout);
		try {
			return Method.end(statusService.getConnectionForImageByName(name, readTimeout));
        } catch (IOException e) {
        	throw Method.failed(e);
        } catch (RuntimeException e) {
        	throw Method.failed(e);
        }	
    }

    /**
     * Retrieves the exception that occurred during the image download or
	 * null, if no exception occurred (or the exception has been deleted).
     */
    Exception getException() {
        Method.begin();
		try {
			return Method.end(exception);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    /**
     * Creates a FileOutputStream to the file on the mobile device that receives this images data.
     * 
     * @return				FileOutputStream to the file on the mobile device that receives this 
     * 						images data.
     * @throws FileNotFoundException
     * 			Thrown if the file for this image cannot be created
     */
    OutputStream getFileOutputStream() throws FileNotFoundException {
        Method.begin();
		try {
			// Opening the stream overwrites the empty file reserved by createOutFile.
			return Method.end(new FileOutputStream(outFile));
		} catch (FileNotFoundException e) {
			throw Method.failed(e);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}
    
    long getProgress() {
        Method.begin();
		try {
			return Method.end(bytesDownloaded);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	long getSize() {
        Method.begin();
		try {
			return Method.end(size);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    /**
     * Returns true if an exception occurred during the download activities.
     */
    boolean hasException() {
        Method.begin();
		try {
			return Method.end(exception != null);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Throws a DiskFullException if in the directory indicated by the settings is not enough space
	 * for this image.
	 * @throws DiskFullException
	 * 			Thrown if in the directory indicated by the settings is not enough space
	 * 			for this image.
	 */
	void hasSufficientSpace() throws DiskFullException {
        Method.begin();
		try {
			// Free space is measured on the external storage root, not on the save-to folder.
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			// The cast makes the product long: 4096-byte blocks × 1,000,000 available blocks =
			// 4,096,000,000, which would overflow int.
			long available = stat.getBlockSize() * ((long)stat.getAvailableBlocks());
			// Exactly size bytes free counts as enough.
			if (available < size)
				throw new DiskFullException(available, size);
			Method.end();
		} catch (DiskFullException e) {
			throw Method.failed(e);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    /**
     * Retrieves the hash value of the image filename.
     */
    @Override
    public int hashCode() {
        Method.begin();
		try {
			return Method.end(name.hashCode());
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}
    
    /**
     * Returns true if this image has been successfully downloaded already.
     */
    boolean isDownloadFinished() {
        Method.begin();
		try {
			// A zero-byte image keeps bytesDownloaded at 0 and so is never reported finished.
			return Method.end(bytesDownloaded > 0 && downloadTask == null);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}
    
    public boolean isHiddenInProgressBar() {
        Method.begin();
		try {
			return Method.end(hiddenInProgressBar);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    /**
     * Deletes the exception from this image if it is equal to the exception passed as parameter.
     * 
     * @param removedException		Exception accepted to be deleted from this image, if it's the
     * 								images exception
     * @return				true if this image had the exception passed as parameter, which has
     * 						been removed. Returns false if this image has no exception or has a 
     * 						different exception.
     */
    boolean removeException(Exception removedException) {
        Method.begin(removedException);
		try {
			// Exception.equals is identity by default, so only the same stored instance is
			// cleared.
			if (exception != null && exception.equals(removedException)) {
				exception = null;
				return Method.end(true);
			} else
		        return Method.end(false);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
    }
    
    /**
     * Reports this image as saved via the StatusService.
     * 
     * @throws IOException
     */
    void reportSaved() throws IOException {
        Method.begin();
		try {
    		statusService.reportSaved(name);
    		Method.end();
		} catch (IOException e) {
			throw Method.failed(e);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}
    
    /**
     * Sets a new {@link Exception} to this image.
     * 
     * @param occurredException
     * 			The new Exception history of this image.
     */
    void setException(Exception occurredException) {
        Method.begin(occurredException);
		try {
			// The state is final (exception set, task cleared, partial file deleted) before the UI
			// is refreshed and the exception is shown.
			this.exception = occurredException;
			downloadTask = null;
			delete();
			
			statusService.updateProgressBar();
			statusService.showExceptions();
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}
    
    public void setHiddenInProgressBar() {
        Method.begin();
		try {
			this.hiddenInProgressBar = true;
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

    /**
     * Updates the progress of the image download and displays the information on the
     * Progress Bar.
     * 
     * @param progress
     * 				The number of bytes downloaded from the scanner since its download has been started.
     */
    void setProgress(Long progress) {
        Method.begin(progress);
		try {
			// Auto-unboxing throws NullPointerException on a null progress.
			this.bytesDownloaded = progress;
			statusService.updateProgressBar();
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

}
