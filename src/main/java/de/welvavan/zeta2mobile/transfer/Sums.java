package de.welvavan.zeta2mobile.transfer;

import static de.welvavan.zeta2mobile.connect.Method.begin;
import static de.welvavan.zeta2mobile.connect.Method.end;
import static de.welvavan.zeta2mobile.connect.Method.failed;

/**
 * Aggregatwerte über alle {@code Image IMAGEs}.
 * 
 */
class Sums {

	/**
	 * Filled once in the constructor, so the getters return that snapshot.
	 */
	private long count = 0;
	private long finished = 0;
	private long progress = 0;
	private long size = 0;
	private long totalCount = 0;

	/**
	 * Summiert über alle IMAGEs in den Sätzen in {@code images}.
	 * 
	 * @param images
	 *            in Bearbeitung befindliche Bilder
	 */
	Sums(Iterable<Image> images) {
		begin(images);
		try {
			for (Image image : images) {
				totalCount++;
				// Hidden images stay in totalCount but are left out of every other sum, so count
				// can be smaller than totalCount.
				if (image.isHiddenInProgressBar()) {
					continue;
				}
				count++;
				if (image.isDownloadFinished()) {
					finished++;
				}
				else if (image.getProgress() > 0) {
					progress += image.getProgress();
					size += image.getSize();
				}
			}
			end();
		}
		catch (RuntimeException exception) {
			throw failed(exception);
		}
	}

	/**
	 * Liefert die Anzahl der (echten) in Bearbeitung befindlichen Bilder, also
	 * derjenigen, die nicht von der Fortschrittsleiste ausgeblendet sind.
	 * 
	 * @return Anzahl
	 */
	long getCount() {
		begin();
		try {
			return end(count);
		}
		catch (RuntimeException exception) {
			throw failed(exception);
		}
	}

	/**
	 * Liefert die Anzahl der vollständig gelieferten Bilder.
	 * 
	 * @return Anzahl
	 */
	long getFinished() {
		begin();
		try {
			return end(finished);
		}
		catch (RuntimeException exception) {
			throw failed(exception);
		}
	}

	/**
	 * Liefert die bei allen evtl. in Arbeit befindlichen Bildern übertragene
	 * Größe.
	 * 
	 * @return Größe
	 */
	long getProgress() {
		begin();
		try {
			return end(progress);
		}
		catch (RuntimeException exception) {
			throw failed(exception);
		}
	}

	/**
	 * Liefert die bei allen evtl. in Arbeit befindlichen Bildern erwartete
	 * Größe.
	 * 
	 * @return Größe
	 */
	long getSize() {
		begin();
		try {
			return end(size);
		}
		catch (RuntimeException exception) {
			throw failed(exception);
		}
	}

	/**
	 * Liefert die Anzahl aller Bilder (unabhängig von der Behandlung in der
	 * Fortschritts-Leiste).
	 * 
	 * @return Anzahl
	 */
	long getTotalCount() {
		begin();
		try {
			return end(totalCount);
		}
		catch (RuntimeException exception) {
			throw failed(exception);
		}
	}
}
