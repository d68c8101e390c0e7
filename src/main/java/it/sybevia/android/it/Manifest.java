/*
 * Holds one custom permission name as a string constant.
 */
package it.sybevia.android.it;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE = "com.example.mapdemo.permission.MAPS_RECEIVE";
  }
}
