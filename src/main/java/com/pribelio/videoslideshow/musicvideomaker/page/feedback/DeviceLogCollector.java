/*
 * Builds a plain-text diagnostic report for feedback and returns it as a file. createDeviceLog
 * first overwrites DeviceInfo.txt in the log directory with build properties.
 * writeDecoderCapabilities then appends capability flags and the decoder list, and last the
 * contents of /proc/cpuinfo are appended. That order matters because only the first write
 * truncates the file, so the device section always starts the report.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.feedback;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.torletro.util.FileUtils;
import com.pribelio.videoslideshow.musicvideomaker.util.BillingManager;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceCapabilityDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DeviceLogCollector
{
    static File createDeviceLog(Context context)
    {
        File dir = FileUtils.getLogDir(context);
        File file = null;
        // Without a log directory there is nowhere to write, so the caller gets null and attaches
        // no log.
        if (dir == null) return file;
        //Device Info
        List<String> contents = new ArrayList<>();
        contents.add("====== Device Info =====");
        {
            // A LinkedHashMap keeps keys in insertion order, so the report lists the properties
            // exactly as they are added here.
            Map<String, String> items = new LinkedHashMap<>();
            items.put("SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
            items.put("BOARD", Build.BOARD);
            items.put("BOOTLOADER", Build.BOOTLOADER);
            items.put("BRAND", Build.BRAND);
            items.put("CPU_ABI", Build.CPU_ABI);
            items.put("CPU_ABI2", Build.CPU_ABI2);
            items.put("DEVICE", Build.DEVICE);
            items.put("DISPLAY", Build.DISPLAY);
            items.put("HARDWARE", Build.HARDWARE);
            items.put("HOST", Build.HOST);
            items.put("ID", Build.ID);
            items.put("MANUFACTURER", Build.MANUFACTURER);
            items.put("MODEL", Build.MODEL);
            items.put("PRODUCT", Build.PRODUCT);
            items.put("SERIAL", Build.SERIAL);
            items.put("os.arch", System.getProperty("os.arch"));

            for (String key : items.keySet())
            {
                contents.add(key + ": " + items.get(key));
            }
        }
        contents.add("");
        file = new File(dir, "DeviceInfo.txt");
        // Writing with append set to false truncates any report left from an earlier send; every
        // later write to this file appends.
        FileUtils.writeLines(file, false, contents.toArray(new String[contents.size()]));
        writeDecoderCapabilities(file);
        // CPU Info
        contents = FileUtils.readLines(new File("/proc/cpuinfo"));
        contents.add(0, "====== CPU Info =====");
        FileUtils.writeLines(file, true, contents.toArray(new String[contents.size()]));
        return file;
    }

    /**
     * Appends the encode-support flags and the upgrade flag, then every codec the platform lists
     * that is not an encoder, each name followed by its MIME types indented four spaces.
     */
    private static void writeDecoderCapabilities(File file)
    {
        List<String> contents = new ArrayList<>();
        contents.add("====== Decoder Capability =====");

        contents.add("Support UHD: " + DeviceCapabilityDetector.supports2160To2160Encode());
        contents.add("Support UHD To FHD: " + DeviceCapabilityDetector.supports2160To1080Encode());
        contents.add("Support FHD: " + DeviceCapabilityDetector.supports1080To1080Encode());
        contents.add("Support HD: " + DeviceCapabilityDetector.supports720To720Encode());
        contents.add("IAP Upgraded: " + BillingManager.isUpgradeFlagSet());


        int mediaCodecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < mediaCodecCount; i++)
        {
            MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);

            if (mediaCodecInfo.isEncoder())
            {
                continue;
            }


            contents.add(mediaCodecInfo.getName());

            String[] types = mediaCodecInfo.getSupportedTypes();
            for (String type : types)
            {
                contents.add("    " + type);
            }
        }
        // The blank line separates this section from the CPU section that createDeviceLog appends
        // next.
        contents.add("");

        FileUtils.writeLines(file, true, contents.toArray(new String[contents.size()]));
    }
}
