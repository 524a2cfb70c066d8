/*
 * Maps a duration in milliseconds to a fixed text label for coarse grouping. It tests ascending
 * thresholds, so the first upper bound the value falls under picks the label.
 */
package com.pribelio.videoslideshow.musicvideomaker.util;

public final class DurationFormatter
{

    /**
     * Each bucket includes its lower bound. 3000 gives "3-5s", 29999 gives "15-30s", and any
     * negative value gives "<3s".
     */
    public static String toDurationBucket(long d) {
        if (d < 3000L)
        {
            return "<3s";
        }
        if (d < 5000L)
        {
            return "3-5s";
        }
        if (d < 10000L)
        {
            return "5-10s";
        }
        if (d < 15000L)
        {
            return "10-15s";
        }
        if (d < 30000L)
        {
            return "15-30s";
        }
        if (d < 60000L)
        {
            return "30s-1m";
        }
        if (d < 180000L)
        {
            return "1m-3m";
        }
        if (d < 300000L)
        {
            return "3m-5m";
        }
        if (d < 600000L)
        {
            return "5m-10m";
        } else
        {
            return ">10m";
        }
    }
}
