/*
 * Collects a device snapshot when constructed: battery percentage, internal and external storage
 * sizes in bytes, device model, maker, OS name and a device identifier. The storage and battery
 * values go into fields held by BaseClientAnalytics, and toJsonString reads them back through its
 * getters. The output nests them as "battery", "storage" with "internal" and "external", and
 * "device-info".
 */
package com.quadaza.mowbly.android.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.quadaza.mowbly.analytics.BaseClientAnalytics;
import com.quadaza.mowbly.android.Mowbly;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidClientAnalytics extends BaseClientAnalytics {
    protected static final String sDeviceOs = "android";
    /**
     * Read from Build once, when the class is loaded, and shared by every instance.
     */
    protected static final String sDeviceName = Build.MODEL;
    protected static final String sDeviceManufacturer = Build.MANUFACTURER;
    protected Context mContext;
    protected String mDeviceId;
    
    public AndroidClientAnalytics(Context context) {
        mContext = context;
        // The identifier is fetched before compute, although compute does not depend on it.
        mDeviceId = Mowbly.getAndroidUtils().getDeviceUniqueIdentifier(context);
        compute();
    }
    
    public void compute() {
        computeBatteryPercentage();
        computeInternalStorage();
        computeExternalStorage();
    }
    
    private void computeBatteryPercentage() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without keeping any receiver registered.
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // The float cast avoids integer division; for example level 45 and scale 100 give 45.0
        // instead of 0.
        mBatteryPercentage = level / (float) scale * 100;
    }
    
    private long[] computeStorage(String dir) {
        StatFs stat = new StatFs(dir);
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        
        // Returns total and available bytes in that order; for example 4096-byte blocks with 1000
        // total and 250 available give 4096000 and 1024000.
        return new long[] {totalBlocks * blockSize, availableBlocks * blockSize};
    }

    private void computeInternalStorage() {
        String internalStoragePath = Environment.getDataDirectory()
                .getAbsolutePath();
        long[] arr = computeStorage(internalStoragePath);
        mTotalInternalStorage = arr[0];
        mAvailableInternalStorage = arr[1];
    }
    
    private void computeExternalStorage() {
        // Checking if external storage exists
        boolean isExternalStoragePresent = Environment
                .getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // When external storage is not mounted, the external fields are left as the base class
        // holds them.
        if (isExternalStoragePresent) {
            String externalStoragePath = Environment
                    .getExternalStorageDirectory().getAbsolutePath();
            long[] arr = computeStorage(externalStoragePath);
            mTotalExternalStorage = arr[0];
            mAvailableExternalStorage = arr[1];
         }
    }

    @Override
    public String getDeviceName() {
        return sDeviceName;
    }
    
    @Override
    public String getDeviceManufacturer() {
        return sDeviceManufacturer;
    }
    
    @Override
    public String getDeviceOs() {
        return sDeviceOs;
    }
    
    @Override
    public String getDeviceId() {
        return mDeviceId;
    }
    
    @Override
    public String toJsonString() {
        // Stays null if any put throws JSONException, because the catch leaves it unassigned.
        String clientJsonString = null;
        try {
            clientJsonString = new JSONObject() {
                {
                    put("battery", getBatteryPercentage());
                    
                    // Storage is nested by location, each with "total" and "available" byte counts
                    // from the compute step.
                    put("storage", new JSONObject() {
                        {
                            put("internal", new JSONObject() {
                                {
                                    put("total", getTotalInternalStorage());
                                    put("available", getAvailableInternalStorage());
                                }
                            });

                            put("external", new JSONObject() {
                                {
                                    put("total", getTotalExternalStorage());
                                    put("available", getAvailableExternalStorage());
                                }
                            });
                        }
                    });
                   
                    put("device-info", new JSONObject() {
                        {
                            put("name", getDeviceName());
                            put("manufacturer", getDeviceManufacturer());
                            put("os", getDeviceOs());
                            put("id", getDeviceId());
                            
                        }
                    });
                }
            }.toString();
        } catch (JSONException jsonException) {
        }
        return clientJsonString;
    }    
}
