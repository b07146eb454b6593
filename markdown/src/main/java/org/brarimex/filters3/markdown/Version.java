package org.brarimex.filters3.markdown;

/**
 * Provides the markdown-filter version.
 */
public class Version {

  /**
   * Returned as is by getVersion, so it must equal the published version.
   */
  private static final String VERSION = "6.38.0"; // NOSONAR

  /**
   * Returns the published version of markdown filter.
   *
   * @return version - published version of markdown filter.
   */
  public static String getVersion() {
    return VERSION;
  }
}
