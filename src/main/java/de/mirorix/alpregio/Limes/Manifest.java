/*
 * Holds the app's maps-receive permission name as a string constant.
 */
package de.mirorix.alpregio.Limes;

public final class Manifest {
  public final static class permission {
    public static final String MAPS_RECEIVE = "de.mirorix.alpregio.Limes.permission.MAPS_RECEIVE";
  }
}
