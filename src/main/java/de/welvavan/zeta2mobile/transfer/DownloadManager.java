package de.welvavan.zeta2mobile.transfer;

import de.welvavan.zeta2mobile.connect.Method;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Keeps the downloads in the order they were pitched in and acts on all of them at once.
 */
class DownloadManager
{
  /**
   * Insertion order is kept, so cancel, peekException and the other loops go in pitch order.
   * Duplicates are judged by Image equality.
   */
  private HashSet<Image> downloads;

  /**
   * Computes the sums over all downloads.
   */
  Sums calculateSums()
  {
	Method.begin();
    try {
      return Method.end(new Sums(downloads));
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }

  /**
   * Cancels all queued downloads.
   */
  void cancel()
  {
	Method.begin();
    try {
      for (Image image : downloads) {
        image.cancelDownload();
      }
      Method.end();
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }

  /**
   * Forgets the entries without cancelling their downloads.
   */
  void clear()
  {
    downloads.clear();
  }

  /**
   * Hides all queued downloads from the progress bar.
   */
  public void clearProgressBar()
  {
	Method.begin();
    try {
      for (Image image : downloads) {
        image.setHiddenInProgressBar();
      }
      Method.end();
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }

  DownloadManager()
  {
    downloads = new LinkedHashSet<Image>();
  }

  /**
   * Checks whether there are downloads and all counted ones have finished.
   */
  boolean isComplete()
  {
	Method.begin();
    try {
      Sums sums = new Sums(downloads);
      // An empty manager is never complete.
      return Method.end(sums.getTotalCount() > 0 && sums.getCount() == sums.getFinished());
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }

  boolean isEmpty()
  {
	Method.begin();
    try {
      return Method.end(downloads.isEmpty());
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }

  Exception peekException()
  {
	Method.begin();
    try {
      // Returns the exception of the earliest pitched image that has one.
      for (Image image : downloads) {
        if (image.hasException()) {
          return Method.end(image.getException());
        }
      }
      return Method.end(null);
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }

  /**
   * Adds the image and starts its download unless it is already known.
   *
   * @param image the Image to download.
   * @return true if and only if the image was added and its download started
   */
  boolean pitchIn(Image image)
  {
	Method.begin(image);
    try {
      if (downloads.contains(image)) {
        return Method.end(false);
      }
      // The image is added before its download starts. If executeDownload throws, it stays in the
      // set and a second pitch is refused.
      downloads.add(image);
      image.executeDownload();
      return Method.end(true);
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }

  void removeException(Exception exception)
  {
	Method.begin(exception);
    try {
      Iterator<Image> iterator = downloads.iterator();
      while (iterator.hasNext()) {
        // Stops at the first image that reports removing the exception, so only one image loses
        // it.
        if (iterator.next().removeException(exception)) {
          break;
        }
      }
      Method.end();
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }
}
