/*
 * Exposes the map layer switches of IMapLayerSettings as boolean flags that are loaded lazily.
 * Each getter checks its own Boolean field, reads the matching R.bool resource through the
 * inherited getBoolean on the first call, stores the result and returns the stored value on every
 * later call. The flags are independent of each other, with one exception: activateWinterMap
 * derives its value from a resource combined with enableOutdoorActiveWinter(). No getter resets a
 * field, so each resource is read once per instance and then kept.
 */
package de.mirorix.application;

import de.mirorix.alpregio.Limes.R;

public class MapLayerSettings extends PropertyLoader implements  IMapLayerSettings {

  /**
   * Tri-state cache shared by all fields below: null means the resource has not been read yet.
   * After the first getter call the field holds the loaded value, and nothing in this class clears
   * it again.
   */
  private Boolean enableOutdoorActiveSummer = null;
  private Boolean enableOutdoorActiveSummer_OSM = null;
  private Boolean enableOutdoorActiveSummer_Topo = null;
  private Boolean enableOutdoorActiveSummer_CycleWays = null;
  private Boolean enableOutdoorActiveSummer_MTB = null;
  private Boolean enableOutdoorActiveSummer_HorsebackRiding = null;
  private Boolean enableOutdoorActiveSummer_HikingWays = null;
  private Boolean enableOutdoorActiveSummer_Gradient30Degrees = null;
  private Boolean enableOutdoorActiveSummer_SwissTopo = null;
  private Boolean enableOutdoorActiveWinter = null;
  private Boolean enableOutdoorActiveWinter_OSM = null;
  private Boolean enableOutdoorActiveWinter_Gradient30Degrees = null;
  private Boolean enableOutdoorActiveWinter_Skiresorts = null;
  private Boolean enableOSMSummer = null;
  private Boolean enableOSMSummer_CycleWays = null;
  private Boolean enableOSMSummer_ParcBoundaries = null;
  private Boolean enableOSMWinter = null;
  private Boolean enableOSMWinter_Skiresorts = null;
  private Boolean enableOSMWinter_Freeride = null;
  private Boolean enableSwissTopo = null;
  private Boolean enableSwissTopo_OSM = null;
  private Boolean enableSwissTopo_ParcBoundaries = null;
  private Boolean enableLimesMaps = null;
  private Boolean activateWinterMap = null;

  /**
   * Start of the summer outdoor-active group. Each sub-flag is read on its own, so for example
   * enableOutdoorActiveSummer_OSM() can return true while enableOutdoorActiveSummer() returns
   * false. Any parent and sub-layer dependency must be checked by the caller, because nothing here
   * combines them.
   */
  @Override
  public boolean enableOutdoorActiveSummer() {
    // The null check is the lazy-load guard that every getter here repeats. Without it the
    // resource would be read again on every call.
    if(enableOutdoorActiveSummer == null) {
      enableOutdoorActiveSummer = getBoolean(R.bool.EnableOutdoorActiveSummer);
    }

    // The cached Boolean is unboxed to the primitive return type. By this point the branch above
    // has filled the field.
    return enableOutdoorActiveSummer;
  }

  @Override
  public boolean enableOutdoorActiveSummer_OSM() {
    if(enableOutdoorActiveSummer_OSM == null) {
      enableOutdoorActiveSummer_OSM = getBoolean(R.bool.EnableOutdoorActiveSummer_OSM);
    }

    return enableOutdoorActiveSummer_OSM;
  }

  @Override
  public boolean enableOutdoorActiveSummer_Topo() {
    if(enableOutdoorActiveSummer_Topo == null) {
      enableOutdoorActiveSummer_Topo = getBoolean(R.bool.EnableOutdoorActiveSummer_Topo);
    }

    return enableOutdoorActiveSummer_Topo;
  }

  @Override
  public boolean enableOutdoorActiveSummer_CycleWays() {
    if(enableOutdoorActiveSummer_CycleWays == null) {
      enableOutdoorActiveSummer_CycleWays = getBoolean(R.bool.EnableOutdoorActiveSummer_CycleWays);
    }

    return enableOutdoorActiveSummer_CycleWays;
  }

  @Override
  public boolean enableOutdoorActiveSummer_MTB() {
    if(enableOutdoorActiveSummer_MTB == null) {
      enableOutdoorActiveSummer_MTB = getBoolean(R.bool.EnableOutdoorActiveSummer_MTB);
    }

    return enableOutdoorActiveSummer_MTB;
  }

  @Override
  public boolean enableOutdoorActiveSummer_HorsebackRiding() {
    if(enableOutdoorActiveSummer_HorsebackRiding == null) {
      enableOutdoorActiveSummer_HorsebackRiding = getBoolean(R.bool.EnableOutdoorActiveSummer_HorsebackRiding);
    }

    return enableOutdoorActiveSummer_HorsebackRiding;
  }

  @Override
  public boolean enableOutdoorActiveSummer_HikingWays() {
    if(enableOutdoorActiveSummer_HikingWays == null) {
      enableOutdoorActiveSummer_HikingWays = getBoolean(R.bool.EnableOutdoorActiveSummer_HikingWays);
    }

    return enableOutdoorActiveSummer_HikingWays;
  }

  @Override
  public boolean enableOutdoorActiveSummer_Gradient30Degrees() {
    if(enableOutdoorActiveSummer_Gradient30Degrees == null) {
      enableOutdoorActiveSummer_Gradient30Degrees = getBoolean(R.bool.EnableOutdoorActiveSummer_Gradient30Degrees);
    }

    return enableOutdoorActiveSummer_Gradient30Degrees;
  }

  /**
   * The summer SwissTopo sub-layer is independent of enableSwissTopo(), which reads a different
   * resource.
   */
  @Override
  public boolean enableOutdoorActiveSummer_SwissTopo() {
    if(enableOutdoorActiveSummer_SwissTopo == null) {
      enableOutdoorActiveSummer_SwissTopo = getBoolean(R.bool.EnableOutdoorActiveSummer_SwissTopo);
    }

    return enableOutdoorActiveSummer_SwissTopo;
  }

  /**
   * Winter master flag. activateWinterMap() also calls this getter, so that call may be what fills
   * this cache first.
   */
  @Override
  public boolean enableOutdoorActiveWinter() {
    if(enableOutdoorActiveWinter == null) {
      enableOutdoorActiveWinter = getBoolean(R.bool.EnableOutdoorActiveWinter);
    }

    return enableOutdoorActiveWinter;
  }

  @Override
  public boolean enableOutdoorActiveWinter_OSM() {
    if(enableOutdoorActiveWinter_OSM == null) {
      enableOutdoorActiveWinter_OSM = getBoolean(R.bool.EnableOutdoorActiveWinter_OSM);
    }

    return enableOutdoorActiveWinter_OSM;
  }

  @Override
  public boolean enableOutdoorActiveWinter_Gradient30Degrees() {
    if(enableOutdoorActiveWinter_Gradient30Degrees == null) {
      enableOutdoorActiveWinter_Gradient30Degrees = getBoolean(R.bool.EnableOutdoorActiveWinter_Gradient30Degrees);
    }

    return enableOutdoorActiveWinter_Gradient30Degrees;
  }

  @Override
  public boolean enableOutdoorActiveWinter_Skiresorts() {
    if(enableOutdoorActiveWinter_Skiresorts == null) {
      enableOutdoorActiveWinter_Skiresorts = getBoolean(R.bool.EnableOutdoorActiveWinter_Skiresorts);
    }

    return enableOutdoorActiveWinter_Skiresorts;
  }

  /**
   * Start of the OSM summer and winter groups. They follow the same lazy pattern, and the parent
   * and sub-flags are again read independently.
   */
  @Override
  public boolean enableOSMSummer() {
    if(enableOSMSummer == null) {
      enableOSMSummer = getBoolean(R.bool.EnableOSMSummer);
    }

    return enableOSMSummer;
  }

  @Override
  public boolean enableOSMSummer_CycleWays() {
    if(enableOSMSummer_CycleWays == null) {
      enableOSMSummer_CycleWays = getBoolean(R.bool.EnableOSMSummer_CycleWays);
    }

    return enableOSMSummer_CycleWays;
  }

  @Override
  public boolean enableOSMSummer_ParcBoundaries() {
    if(enableOSMSummer_ParcBoundaries == null) {
      enableOSMSummer_ParcBoundaries = getBoolean(R.bool.EnableOSMSummer_ParcBoundaries);
    }

    return enableOSMSummer_ParcBoundaries;
  }

  @Override
  public boolean enableOSMWinter() {
    if(enableOSMWinter == null) {
      enableOSMWinter = getBoolean(R.bool.EnableOSMWinter);
    }

    return enableOSMWinter;
  }

  @Override
  public boolean enableOSMWinter_Skiresorts() {
    if(enableOSMWinter_Skiresorts == null) {
      enableOSMWinter_Skiresorts = getBoolean(R.bool.EnableOSMWinter_Skiresorts);
    }

    return enableOSMWinter_Skiresorts;
  }

  @Override
  public boolean enableOSMWinter_Freeride() {
    if(enableOSMWinter_Freeride == null) {
      enableOSMWinter_Freeride = getBoolean(R.bool.EnableOSMWinter_Freeride);
    }

    return enableOSMWinter_Freeride;
  }

  /**
   * The SwissTopo group has its own master flag, which is separate from
   * enableOutdoorActiveSummer_SwissTopo().
   */
  @Override
  public boolean enableSwissTopo() {
    if(enableSwissTopo == null) {
      enableSwissTopo = getBoolean(R.bool.EnableSwissTopo);
    }

    return enableSwissTopo;
  }

  @Override
  public boolean enableSwissTopo_OSM() {
    if(enableSwissTopo_OSM == null) {
      enableSwissTopo_OSM = getBoolean(R.bool.EnableSwissTopo_OSM);
    }

    return enableSwissTopo_OSM;
  }

  @Override
  public boolean enableSwissTopo_ParcBoundaries() {
    if(enableSwissTopo_ParcBoundaries == null) {
      enableSwissTopo_ParcBoundaries = getBoolean(R.bool.EnableSwissTopo_ParcBoundaries);
    }

    return enableSwissTopo_ParcBoundaries;
  }

  /**
   * Same lazy pattern for EnableLimesMaps. No other flag in this class depends on it.
   */
  @Override
  public boolean enableLimesMaps() {
    if(enableLimesMaps == null) {
      enableLimesMaps = getBoolean(R.bool.EnableLimesMaps);
    }

    return enableLimesMaps;
  }

  /**
   * Cached like the others, but the stored value is the conjunction of include_oa_wintermap and
   * the winter master flag. For example, include true and winter false gives false. Include false
   * gives false without calling enableOutdoorActiveWinter(), because && short-circuits, so that
   * getter's cache may stay unloaded.
   */
  @Override
  public boolean activateWinterMap() {
    if(activateWinterMap == null) {
      // Only the combined result is stored here. The winter input keeps its own separate cache
      // inside enableOutdoorActiveWinter().
      activateWinterMap = getBoolean(R.bool.include_oa_wintermap) && enableOutdoorActiveWinter();
    }

    return activateWinterMap;
  }
}
