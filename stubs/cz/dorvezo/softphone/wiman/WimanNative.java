// Stands in for the hotspot engine's native code behind WimanEngine.fetch (called from
// stubs/native/softphone.c): it answers from the data file stubs/wiman/hotspots.csv.
package cz.dorvezo.softphone.wiman;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.wifimap.WifiMapProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The query of WifiMapProvider.fetch: the hotspots inside the rectangle north-west to south-east.
 * Reads the data file at once and answers on the main thread as a download would, later than the
 * call: progress with the bytes read after PROGRESS_MS, the result after RESULT_MS. Returns
 * PROGRESS_PENDING_NETWORK, or PROGRESS_ERROR_GENERAL when the file can't be read.
 */
class WimanNative {
    private static final Log LOG = new Log(WimanNative.class);

    /** The data file. */
    static File sData = new File("stubs/wiman/hotspots.csv");

    static final long PROGRESS_MS = 100;
    static final long RESULT_MS = 700;

    static int fetch(double latNorth, double lngWest, double latSouth, double lngEast,
                     double latCenter, double lngCenter, double latResolution, double lngResolution,
                     WifiMapProvider.ResultCallback results, WifiMapProvider.ProgressCallback progress) {
        final byte[] data;
        try {
            data = Files.readAllBytes(sData.toPath());
        } catch (IOException e) {
            LOG.error("No hotspot data: %s", e);
            return WifiMapProvider.PROGRESS_ERROR_GENERAL;
        }
        final List<WimanHotspot> hotspots = new ArrayList<>();
        for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
            String[] f = line.split(";", -1);
            if (line.startsWith("#") || f.length < 9) {
                continue;
            }
            double latitude = Double.parseDouble(f[6]);
            double longitude = Double.parseDouble(f[7]);
            if (latitude <= latNorth && latitude >= latSouth && longitude >= lngWest && longitude <= lngEast) {
                hotspots.add(new WimanHotspot(Long.parseLong(f[0]), f[1], f[2], f[3], Integer.parseInt(f[4]),
                        Integer.parseInt(f[5]), latitude, longitude, f[8].trim().isEmpty() ? null : f[8].trim()));
            }
        }
        AndroidUtil.handler.postDelayed(() -> progress.onProgress(data.length), PROGRESS_MS);
        AndroidUtil.handler.postDelayed(() -> results.onResult(hotspots.toArray(new WimanHotspot[0])), RESULT_MS);
        return WifiMapProvider.PROGRESS_PENDING_NETWORK;
    }
}
