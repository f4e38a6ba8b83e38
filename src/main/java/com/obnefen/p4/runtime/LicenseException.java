/*
 * Checked exception for license load and validation failures; the two-argument form attaches its
 * cause through SystemUtils.chainCause.
 */
package com.obnefen.p4.runtime;

import com.obnefen.p4.runtime.util.SystemUtils;

public class LicenseException extends Exception {
  LicenseException(final String message) {
    super(message);
  }
  
  LicenseException(final String message, final Throwable cause) {
    super(message);
    SystemUtils.chainCause(this, cause);
  }
}
