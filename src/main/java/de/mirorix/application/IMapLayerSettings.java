package de.mirorix.application;

/**
 * Read-only map layer feature switches (bool resources); implemented by {@link MapLayerSettings}.
 */
public interface IMapLayerSettings {

    boolean enableOutdoorActiveSummer();

    boolean enableOutdoorActiveSummer_OSM();

    boolean enableOutdoorActiveSummer_Topo();

    boolean enableOutdoorActiveSummer_CycleWays();

    boolean enableOutdoorActiveSummer_MTB();

    boolean enableOutdoorActiveSummer_HorsebackRiding();

    boolean enableOutdoorActiveSummer_HikingWays();

    boolean enableOutdoorActiveSummer_Gradient30Degrees();

    boolean enableOutdoorActiveSummer_SwissTopo();

    boolean enableOutdoorActiveWinter();

    boolean enableOutdoorActiveWinter_OSM();

    boolean enableOutdoorActiveWinter_Gradient30Degrees();

    boolean enableOutdoorActiveWinter_Skiresorts();

    boolean enableOSMSummer();

    boolean enableOSMSummer_CycleWays();

    boolean enableOSMSummer_ParcBoundaries();

    boolean enableOSMWinter();

    boolean enableOSMWinter_Skiresorts();

    boolean enableOSMWinter_Freeride();

    boolean enableSwissTopo();

    boolean enableSwissTopo_OSM();

    boolean enableSwissTopo_ParcBoundaries();

    boolean enableLimesMaps();

    boolean activateWinterMap();
}
