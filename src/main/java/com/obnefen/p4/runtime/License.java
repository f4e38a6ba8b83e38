/*
 * Loads a license from a properties stream and validates it during construction. A CRC32 over the
 * property values must equal the stored checksum, the expiration date must lie in the future, the
 * licensee must be non-blank, and the CPU limit must be at least 1. Every failure surfaces as
 * LicenseException, with other exceptions wrapped. Capabilities are read afterwards from
 * "<name>Capability" properties.
 */
package com.obnefen.p4.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.zip.CRC32;

final class License {
  private Properties properties;
  private boolean valid;
  
  private Date expirationDate;
  private int cpuLimit;
  private String licensee;

  private static final String EXPIRATION_DATE_KEY = "expirationDate";
  private static final String CPU_LIMIT_KEY = "cpuLimit";
  private static final String LICENSEE_KEY = "licensee";
  private static final String LICENSE_HEADER = "# Acme P4 License";
  private static final String CHECKSUM_KEY = "checksum";
  private static final String ISSUE_DATE_KEY = "issueDate";
  private static final String ISSUE_USER_KEY = "issueUser";
  
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

  public License(final InputStream in) throws LicenseException {
    try {
      load(in);
    } catch (IOException e) {
      throw new LicenseException("bad license");
    }
    
    validate();
  }

  public void load(InputStream in) throws IOException {
      properties = new Properties();
      properties.load(in);
      // Only a successful validate sets valid back to true.
      valid = false;
  }
  
  public void writeTo(OutputStream out) throws IOException {
    properties.store(out, LICENSE_HEADER);
  }
  
  /**
   * Two licenses are equal when their loaded properties are equal or both null.
   */
  public boolean equals(Object obj) {
    if (obj instanceof License) {
      Properties p2 = ((License) obj).properties;
      return properties == p2
             || (properties != null && properties.equals(p2));
    } else {
      return false;
    }
  }
  
  private void updateChecksum(CRC32 checksum, String data) {
    for (int i = 0; i < data.length(); i++) {
      // CRC32.update(int) uses only the low eight bits of each char.
      checksum.update(data.charAt(i));
    }
  }
  
  /**
   * Keys are sorted so the result does not depend on Properties iteration order; only values feed
   * the CRC, the checksum value itself is skipped, and the key name "checksum" is appended last.
   */
  private long computeChecksum() {
    CRC32 checksum = new CRC32();
    
    String[] keys = (String[]) properties.keySet().toArray(new String[properties.size()]);
    Arrays.sort(keys);
    
    for (int i = 0; i < keys.length; i++) {
      String key = keys[i];
      
      if (key.equals(CHECKSUM_KEY)) {
        continue;
      }
      
      String data = properties.getProperty(key);
      
      updateChecksum(checksum, data);
    }
    
    updateChecksum(checksum, CHECKSUM_KEY);
    
    return checksum.getValue();
  }
  
  long readChecksum() throws LicenseException {
    String checksumStr = properties.getProperty(CHECKSUM_KEY);
    if (checksumStr == null) {
      throw new LicenseException("checksum missing");
    }
    
    try {
      // The checksum is stored in base 36, so "zz" reads as 35*36+35 = 1295.
      return Long.parseLong(checksumStr, Character.MAX_RADIX);
    } catch (NumberFormatException e) {
      throw new LicenseException("bad checksum");
    } 
  }
  
  private void validate() throws LicenseException {
    try {
      // If checksum is wrong then it's a tampered license.
      if (computeChecksum() != readChecksum()) {
        throw new LicenseException("invalid license");
      }
      
      // Date.
      expirationDate = dateFormat.parse(properties.getProperty(EXPIRATION_DATE_KEY));

      if (expirationDate.before(new Date())) {
        throw new LicenseException("license expired (" + properties.getProperty(EXPIRATION_DATE_KEY) + ")");
      }

      // Licensee.
      licensee = properties.getProperty(LICENSEE_KEY);
      if (licensee == null || licensee.trim().length() == 0) {
        throw new LicenseException("invalid license");
      }

      // CPU limit.
      cpuLimit = Integer.parseInt(properties.getProperty(CPU_LIMIT_KEY));
      if (cpuLimit < 1) {
        throw new LicenseException("invalid license");
      }

      valid = true;
    } catch (LicenseException ex) {
      // Rethrown unchanged so its specific message is not replaced by the generic wrapper below.
      throw ex;
    } catch (Exception ex) {
      throw new LicenseException("invalid license", ex);
    }
  }

  public boolean hasCapability(String capabilityName) {
    // For example, hasCapability("remote") reads "remoteCapability"; an absent value counts as
    // "false", and only the exact string "true" grants the capability.
    final String value = properties.getProperty(capabilityName + "Capability", "false");
    return "true".equals(value);
  }
  
  public int getCpuLimit() {
    return cpuLimit;
  }
  
  public String getLicensee() {
    return licensee;
  }

  public String getExpirationDate() {
    return properties.getProperty(EXPIRATION_DATE_KEY);
  }
}
