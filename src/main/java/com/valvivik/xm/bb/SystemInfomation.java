/*
 * Reports device facts for a Context. Identifiers and names come from Settings, Build and the
 * telephony, Wi-Fi and connectivity services. CPU and memory figures are parsed from text files
 * under /sys and /proc. The file-based readers share readLines, which returns an empty list for an
 * unreadable file, so those methods fall back to 0, an empty string or the runtime's processor
 * count instead of failing. The service getters use the Context given at construction.
 */
package com.valvivik.xm.bb;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SystemInfomation {
    private Context mContext;

    public SystemInfomation(Context context) {
        mContext = context;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public int getCoreNumbers() {
        // listFiles returns null when the directory cannot be listed, which leaves the count at 0.
        File[] cpus = new File("/sys/devices/system/cpu/").listFiles();
        int count = 0;
        if (cpus != null) {
            for (File f : cpus) {
                // Only names of the form cpu plus digits count. For example, cpu0 through cpu7
                // give 8, while entries such as cpufreq or cpuidle do not match.
                if (f.isDirectory() && f.getName().matches("cpu[0-9]+")) {
                    count++;
                }
            }
        }
        // If nothing matched, the JVM's own processor count is used instead.
        return count > 0 ? count : Runtime.getRuntime().availableProcessors();
    }

    // kHz, 0 when the kernel does not tell
    public int getMaxCoreFreq() {
        List<String> lines = readLines("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        try {
            // The first line is trimmed and parsed; for example, "1800000" gives 1800000 kHz. An
            // empty file or a non-numeric line gives 0.
            return lines.isEmpty() ? 0 : Integer.parseInt(lines.get(0).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // kB
    public long getMemoryTotal() {
        return readMemInfo("MemTotal");
    }

    // kB
    public long getMemoryFree() {
        return readMemInfo("MemFree");
    }

    public Debug.MemoryInfo getAppMemoryInfo() {
        Debug.MemoryInfo mi = new Debug.MemoryInfo();
        Debug.getMemoryInfo(mi);
        return mi;
    }

    public boolean IsEmulator() {
        // Returns true as soon as any single Build check matches, for example hardware "goldfish"
        // or "ranchu", or a product starting with "sdk".
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT) || Build.PRODUCT.startsWith("sdk");
    }

    public String getProvidersName() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimOperatorName();
    }

    public String getTelephonyIMEI() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public String getLocalMacAddress() {
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo().getMacAddress();
    }

    public String GetNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, and that case is reported as an
        // empty string.
        return info == null ? "" : info.getTypeName();
    }

    // the "Hardware" line of /proc/cpuinfo, else the first processor name
    public String getCpuString() {
        String name = "";
        for (String line : readLines("/proc/cpuinfo")) {
            int colon = line.indexOf(':');
            // Lines without a colon, such as the blank lines between processor blocks, are
            // skipped.
            if (colon < 0) {
                continue;
            }
            String key = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            // A Hardware line wins at once, even when a processor name was seen earlier.
            if ("Hardware".equals(key)) {
                return value;
            }
            // Only the first model name or Processor value is kept, so later processor blocks do
            // not overwrite it.
            if (name.isEmpty() && ("model name".equals(key) || "Processor".equals(key))) {
                name = value;
            }
        }
        return name;
    }

    /**
     * Parses one /proc/meminfo line. For example, "MemTotal:    3866748 kB" has "MemTotal:" cut
     * and "kB" removed, then is trimmed to 3866748. A missing field gives 0. A non-numeric value
     * throws NumberFormatException to the caller.
     */
    private long readMemInfo(String field) {
        for (String line : readLines("/proc/meminfo")) {
            // The colon in the prefix stops a key from matching a longer key that starts with the
            // same word.
            if (line.startsWith(field + ":")) {
                return Long.parseLong(line.substring(field.length() + 1).replace("kB", "").trim());
            }
        }
        return 0;
    }

    /**
     * Reads the whole file into memory. On an IOException it returns the lines read so far, which
     * may be none.
     */
    private static List<String> readLines(String path) {
        List<String> lines = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
        } catch (IOException e) {
            // the file is missing on this kernel
        }
        return lines;
    }
}
