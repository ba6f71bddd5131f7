/*
 * Holds the app's C2D_MESSAGE permission name as a constant for code references.
 */
package vn.lanlevia.android;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="vn.lanlevia.android.permission.C2D_MESSAGE";
  }
}
