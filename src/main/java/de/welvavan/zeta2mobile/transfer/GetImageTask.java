/*
 * Runs one image download on an AsyncTask worker thread. It checks write permission and space,
 * opens the image's connection, copies the stream into the image's file output in 1 KiB chunks,
 * and reports the byte count as throttled progress. Read-side failures restart the whole attempt
 * after a pause; these include a connection that cannot be opened and a stream that keeps
 * delivering no data. Other exceptions end the task and are returned. Progress and the final
 * outcome reach the image held by the task through onProgressUpdate and onPostExecute, which
 * AsyncTask runs on the UI thread.
 */
package de.welvavan.zeta2mobile.transfer;

import android.accounts.NetworkErrorException;
import android.os.AsyncTask;

import de.welvavan.zeta2mobile.connect.Method;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads an {@link Image} in the background and retries after failed reads.
 */
class GetImageTask extends AsyncTask<Image,Long,Exception> {

  /** How many reads without data in a row are tolerated before the read counts as failed */
  private static final short NODATA_MAX_EVENTS = 25;
  /** Sleep that long in {@link #doInBackground(de.welvavan.zeta2mobile.transfer.Image[])} after a {@link InputStream#read(byte[])} without data */
  private static final long NODATA_SLEEP_MILLIS = 450;
  /**
   * Limit the calls to {@link #publishProgress(Object[])} to a reasonable rate.
   */
  private static final long STATUS_UPDATES_MIN_SKIP_NANOS = 1_000_000_000 / 3;
  /** Timeout handed to the connection of the image */
  private static final int READ_TIMEOUT_MILLIS = 20_000;

  /**
   * The counter is checked before it is incremented, so the task sleeps and retries 100 times. It
   * returns NetworkErrorException on the 101st failed read, after at least 100 × 6 s = 10 minutes
   * of pauses.
   */
  private static final short RETRY_MAX_TRIALS = 99;
  private static final long RETRY_PAUSE_MILLIS = 6_000;

  /**
   * Receives progress and the result, while the background loop works on params[0] instead.
   */
  private final Image uiThreadImage;
  /** Time of the last progress update, as returned by {@link System#nanoTime()} */
  private long lastStatusUpdateSent = System.nanoTime();


  GetImageTask(Image uiThreadImage)
  {
	Method.begin(uiThreadImage);
	try {
      this.uiThreadImage = uiThreadImage;
      Method.end();
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }

  @Override
  protected Exception doInBackground(Image... params)
  {
	Method.begin((Object[])params);
	try {
      short trialCounter = 0;
      boolean retry = false;
      while (true) {
        Image image = params[0];
        long total = 0;
        if (retry) {
          if (trialCounter > RETRY_MAX_TRIALS) return Method.end(new NetworkErrorException());
          try {
            Thread.sleep(RETRY_PAUSE_MILLIS);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
          ++trialCounter;
          // Each attempt restarts total at zero, so the shown progress is reset before reading
          // again. Stamping the time keeps the next update at least a third of a second away.
          publishProgress(0L);
          lastStatusUpdateSent = System.nanoTime();
        }

        try {
          if (isCancelled()) return Method.end(null);
          // Unless they throw IOExceptionOnRead, exceptions from these checks reach the generic
          // catch and end the task without a retry.
          PermissionDeniedException.throwOnMissingWritePermission(image.statusService);
          image.hasSufficientSpace();

          byte[] buffer = new byte[1024];
          HttpURLConnection connection = null;
          InputStream bufferedInputStream = null;
          OutputStream toFile = null;
          try {
            try {
              connection = image.getConnection(READ_TIMEOUT_MILLIS);
              bufferedInputStream = new BufferedInputStream(connection.getInputStream());
            } catch (IOException e) {
              // Failing to connect is treated like a failed read, so it is retried.
              throw new IOExceptionOnRead();
            }
            toFile = image.getFileOutputStream();
            try {
              short noDataCounter = 0;
              for (int len; (len = bufferedInputStream.read(buffer)) != -1; ) {
                if (isCancelled()) throw new InterruptedException();
                if (len > 0) {
                  noDataCounter = 0;
                  try {
                    toFile.write(buffer, 0, len);
                  } catch (IOException e) {
                    throw new IOExceptionOnWrite(e);
                  }
                  total += len;
                  if (System.nanoTime() - lastStatusUpdateSent > STATUS_UPDATES_MIN_SKIP_NANOS) {
                    publishProgress(total);
                    lastStatusUpdateSent = System.nanoTime();
                  }
                }
                else {
                  // Zero-length reads are tolerated 26 times in a row (counter 0 through 25), each
                  // followed by a 450 ms sleep. After about 11.7 s without data, the next empty
                  // read triggers a retry.
                  if (noDataCounter > NODATA_MAX_EVENTS) {
                    throw new IOExceptionOnRead();
                  }
                  Thread.sleep(NODATA_SLEEP_MILLIS);
                  ++noDataCounter;
                }
              }
            } catch (IOExceptionOnWrite e) {
              // Unwrapping makes a local write error leave as a plain IOException, bypassing the
              // retry path, and it is returned as the task result. The sibling catch below does
              // not see it.
              throw e.getCause();
            } catch (IOException e) {
              throw new IOExceptionOnRead();
            }
            toFile.flush();
            image.reportSaved();
          } catch (InterruptedException e) {
            // cancelled: drop the partial file
            image.delete();
          } finally {
            try {
              if (bufferedInputStream != null) bufferedInputStream.close();
            } catch (IOException e) {
              // do nothing
            }
            if (connection != null) connection.disconnect();
            if (toFile != null) toFile.close();
          }

          retry = false;
        } catch (IOExceptionOnRead e) {
          retry = true;
        } catch (Exception o_O) {
          return Method.end(o_O);
        }

        if (!retry) return Method.end(null);
      }
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }

  @Override
  protected void onPostExecute(Exception exception)
  {
	Method.begin(exception);
	try {
      if (exception == null) {
        uiThreadImage.downloadFinished();
      }
      else {
    	uiThreadImage.setException(exception);
      }
      Method.end();
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }

  @Override
  protected void onProgressUpdate(Long... params)
  {
	Method.begin((Object[])params);
	try {
      uiThreadImage.setProgress(params[0]);
      Method.end();
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }

  /** Reading from the remote side failed; the download is retried */
  public class IOExceptionOnRead extends IOException
  {
  }

  /** Write error to local file system (carries the IOException from the local write call) */
  public class IOExceptionOnWrite extends IOException
  {
    private final IOException cause;

    public IOExceptionOnWrite(IOException e)
    {
      cause = e;
    }

    /**
     * Narrowed to IOException so that rethrowing the cause in doInBackground compiles as a checked
     * IOException.
     */
    @Override
    public IOException getCause()
    {
      return cause;
    }
  }
}
