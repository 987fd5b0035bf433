/*
 * Serialises a MetricsStorage into one JSON object and writes it as UTF-8 to a newly created file.
 * The object holds the app id, the user ids and a levels array with each level's metrics, currency
 * totals and resources. Every failure is caught and logged, whether from JSON, from the file or
 * from an SDK not yet started. The caller is never told that the storage went unwritten.
 */
package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.log.CoreLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes a metrics storage as one new JSON file in the storage folder, where it waits to be sent
 */
public final class MetricsWriter {

    private MetricsWriter() {
    }

    /**
     * @param storagePath the storage folder, in the app's files
     */
    public static void write(final Context context, final String storagePath, final MetricsStorage metricsStorage) {
        try {
            JSONObject json = new JSONObject();
            // Needs SDKClient initialised; otherwise getUserManager() is null and the resulting
            // exception ends up in the catch below.
            json.put("appId", SDKClient.getInstance().getUserManager().getAppId());
            json.put("userId", metricsStorage.getUserId());
            json.put("prevUserId", metricsStorage.getPrevUserId());
            JSONArray levels = new JSONArray();
            for (Map.Entry<Integer, MetricsStorage.LevelMetrics> entry : metricsStorage.levels.entrySet()) {
                MetricsStorage.LevelMetrics levelMetrics = entry.getValue();
                JSONArray metrics = new JSONArray();
                for (Metric metric : levelMetrics.metrics) {
                    metrics.put(metric.toJson());
                }
                levels.put(new JSONObject()
                        .put("level", entry.getKey())
                        .put("metrics", metrics)
                        .put("bought", new JSONObject(levelMetrics.bought))
                        .put("spent", new JSONObject(levelMetrics.spent))
                        .put("earned", new JSONObject(levelMetrics.earned))
                        .put("resources", new JSONObject(levelMetrics.resources)));
            }
            json.put("levels", levels);

            File folder = new File(context.getFilesDir(), storagePath);
            // The result is ignored; if the folder still does not exist, createTempFile throws and
            // the write is logged as failed.
            folder.mkdirs();
            // Each call gets a unique name, metrics_ plus a generated part plus .json, so an
            // earlier file that has not been sent is never overwritten.
            File file = File.createTempFile("metrics_", ".json", folder);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
            CoreLog.d("ElteNix", "Metrics written to " + file);
        } catch (Exception e) {
            CoreLog.i("ElteNix", "Can't write metrics: " + e);
        }
    }
}
