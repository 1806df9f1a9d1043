package de.welvavan.zeta2mobile.transfer;

import de.welvavan.zeta2mobile.connect.Method;

import java.io.IOException;

/**
 * Exception that represents insufficient disk space. {@link #getFree()} and {@link #getRequired()} report
 * kilobytes, or megabytes once the required size exceeds 9999 kilobytes. The free space is rounded down,
 * the required space is rounded up.
 */
class DiskFullException extends IOException
{
  private final String free;
  private final String required;
  private static final String KILOBYTE_EXTENSION = " kB";
  private static final String MEGABYTE_EXTENSION = " MB";
  private static final int MEGABYTE = 1024 * 1024;

  DiskFullException(Long available, long required)
  {
	Method.begin(available, required);
	try {
      // Subtracting one turns the division into exact rounding up. For example, 2048 bytes gives
      // 2047 / 1024 + 1 = 2 kB, not 3.
      required -= 1;
      // Switch to megabytes once the kB figure would pass 9999. For example, 10,240,000 bytes
      // would be 10000 kB and is reported as 10 MB.
      if (required / 1024 + 1 > 9999) {
        // Free space is null when the available size is unknown, and getMessage then shows "null
        // free".
        free = available != null ? Long.toString(available / MEGABYTE).concat(MEGABYTE_EXTENSION) : null;
        this.required = Long.toString(required / MEGABYTE + 1).concat(MEGABYTE_EXTENSION);
      } else {
        free = available != null ? Long.toString(available / 1024).concat(KILOBYTE_EXTENSION) : null;
        this.required = Long.toString(required / 1024 + 1).concat(KILOBYTE_EXTENSION);
      }
      Method.end();
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }

  String getFree()
  {
	Method.begin();
	try {
      return Method.end(free);
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }

  @Override
  public String getMessage()
  {
    return required + " required, " + free + " free";
  }

  String getRequired()
  {
	Method.begin();
	try {
      return Method.end(required);
    } catch (RuntimeException e) {
      throw Method.failed(e);
    }
  }
}
