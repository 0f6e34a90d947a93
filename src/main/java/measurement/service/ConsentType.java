/*
 * Two consent categories, each holding its lowercase string key, with ALL_TYPES listing both in
 * declaration order.
 */
package measurement.service;

public enum ConsentType {
  AD_STORAGE("ad_storage"),
  ANALYTICS_STORAGE("analytics_storage");

  public static final ConsentType[] ALL_TYPES = {
    AD_STORAGE,
    ANALYTICS_STORAGE,
  };

  public final String key;

  private ConsentType(String key) {
    this.key = key;
  }
}
