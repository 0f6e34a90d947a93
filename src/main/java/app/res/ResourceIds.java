/*
 * Holds one integer constant, resourceId, for other code to read.
 */
package app.res;

public abstract class ResourceIds {
  public static final int resourceId = 2131296960;
}
