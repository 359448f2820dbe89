package com.fenrilix.clouddrive.utils;

/**
 * Util that is used for memory test and debugging.
 */
public class MemoryUtils {

    /**
     * Get used memory, available memory, other information in string format.
     * @return a summarize of memory info.
     */
    public static String getMemoryStatus() {
        try {
            Runtime runtime = Runtime.getRuntime();
            // Values are whole megabytes, so truncation can shift "used" by 1 MB.
            final long freeSpace = (runtime.freeMemory() / 1048576L);
            final long totalSpace = (runtime.totalMemory() / 1048576L);
            final long maxSpace = (runtime.maxMemory() / 1048576L);
            final long usedSpace = totalSpace - freeSpace;

            // Total is the heap already reserved and Max the limit it may grow to.
            return String.format(
                    "Memory status: Total/Max = %d/%d; --> (Used = %d; Free = %d)",
                    totalSpace,
                    maxSpace,
                    usedSpace,
                    freeSpace
            );

        } catch (Exception ex) {
            ex.printStackTrace();
            return "Memory status: Not available";
        }
    }
}
