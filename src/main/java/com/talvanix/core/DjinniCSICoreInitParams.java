/*
 * Bundles the settings passed to DjinniCSICore.InitializeCore and DjinniCSICpa.InitializeCpa:
 * database and state paths, app version and build, device model and OS, screen size, machine ID,
 * platform, machine name, CPU and memory. Each value is set once in the constructor and read back
 * through a matching getter, and toString lists all thirteen in declaration order.
 */
package com.talvanix.core;

/**
 * Parameters for setting up the core
 */
public final class DjinniCSICoreInitParams {
    /**
     * Path to the bundled database.
     */
    final String mBundledDatabasePath;

    /**
     * Path of the folder that contains the state database.
     */
    final String mStatePath;

    /**
     * Application version
     */
    final String mAppVersion;

    /**
     * Application build
     */
    final String mAppBuild;

    /**
     * Device model
     */
    final String mDeviceModel;

    /**
     * Device OS
     */
    final String mDeviceOS;

    /**
     * Screen width
     */
    final short mScreenWidth;

    /**
     * Screen height
     */
    final short mScreenHeight;

    /**
     * Machine ID
     */
    final int mMachineId;

    /**
     * Platform on which the code is currently running
     */
    final DjinniCSIPlatform mPlatform;

    /**
     * Machine name
     */
    final String mMachineName;

    /**
     * CPU name
     */
    final String mCpu;

    /**
     * Memory
     */
    final int mMemory;

    /**
     * Arguments are positional. screenWidth and screenHeight are both short, and machineId and
     * memory are both int, so swapping either pair still compiles; keep the order exactly.
     */
    public DjinniCSICoreInitParams(
            String bundledDatabasePath,
            String statePath,
            String appVersion,
            String appBuild,
            String deviceModel,
            String deviceOS,
            short screenWidth,
            short screenHeight,
            int machineId,
            DjinniCSIPlatform platform,
            String machineName,
            String cpu,
            int memory) {
        // No field is checked: null strings and a null platform are stored as given, and toString
        // prints them as null.
        this.mBundledDatabasePath = bundledDatabasePath;
        this.mStatePath = statePath;
        this.mAppVersion = appVersion;
        this.mAppBuild = appBuild;
        this.mDeviceModel = deviceModel;
        this.mDeviceOS = deviceOS;
        // The screen dimensions are shorts, limited to -32768 through 32767, so a caller casting a
        // larger int wraps; for example (short) 40000 becomes 40000 - 65536 = -25536.
        this.mScreenWidth = screenWidth;
        this.mScreenHeight = screenHeight;
        this.mMachineId = machineId;
        this.mPlatform = platform;
        this.mMachineName = machineName;
        this.mCpu = cpu;
        // memory is an int, so its largest value is 2147483647.
        this.mMemory = memory;
    }

    public String getBundledDatabasePath() {
        return mBundledDatabasePath;
    }

    public String getStatePath() {
        return mStatePath;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getAppBuild() {
        return mAppBuild;
    }

    public String getDeviceModel() {
        return mDeviceModel;
    }

    public String getDeviceOS() {
        return mDeviceOS;
    }

    public short getScreenWidth() {
        return mScreenWidth;
    }

    public short getScreenHeight() {
        return mScreenHeight;
    }

    public int getMachineId() {
        return mMachineId;
    }

    public DjinniCSIPlatform getPlatform() {
        return mPlatform;
    }

    public String getMachineName() {
        return mMachineName;
    }

    public String getCpu() {
        return mCpu;
    }

    public int getMemory() {
        return mMemory;
    }

    @Override
    public String toString() {
        // The output includes the paths and the machine name as plain text.
        return "DjinniCSICoreInitParams{" +
                "mBundledDatabasePath=" + mBundledDatabasePath +
                ",mStatePath=" + mStatePath +
                ",mAppVersion=" + mAppVersion +
                ",mAppBuild=" + mAppBuild +
                ",mDeviceModel=" + mDeviceModel +
                ",mDeviceOS=" + mDeviceOS +
                ",mScreenWidth=" + mScreenWidth +
                ",mScreenHeight=" + mScreenHeight +
                ",mMachineId=" + mMachineId +
                ",mPlatform=" + mPlatform +
                ",mMachineName=" + mMachineName +
                ",mCpu=" + mCpu +
                ",mMemory=" + mMemory +
                "}";
    }
}
