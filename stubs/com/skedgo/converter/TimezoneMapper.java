/*
 * Stand-in for com.skedgo.converter.TimezoneMapper, which no package registry serves:
 * it hands the look-up on to the time zone boundaries of net.iakovlev:timeshape.
 */
package com.skedgo.converter;

import net.iakovlev.timeshape.TimeZoneEngine;

import java.time.ZoneId;

public class TimezoneMapper {

    private static TimeZoneEngine engine;

    /** The zone id of the place, such as "Asia/Jayapura"; "unknown" where no zone covers it. */
    public static synchronized String latLngToTimezoneString(double lat, double lng) {
        if (engine == null)
            engine = TimeZoneEngine.initialize();
        return engine.query(lat, lng).map(ZoneId::getId).orElse("unknown");
    }
}
