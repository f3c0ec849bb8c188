/*
 * Gathers host memory, swap, CPU-core and load-average figures through one shared Sigar handle and
 * writes them into a SystemMetrics object. Sigar is loaded once at class initialization and a flag
 * records whether it is usable. Each collect method that returns a value checks that flag and
 * returns -1 when Sigar is absent or its call reports an error, so callers get a sentinel instead
 * of an exception. collectLoadAvgSamples appends one Windows load sample per call to the metrics'
 * sample list, and updateMetrics later averages and then clears that list. All collectors are
 * static synchronized, so they serialize on the class lock.
 */
package com.torneno.common.monitoring;

import com.torneno.common.sigar.SigarLoader;
import com.torneno.common.sigar.SigarUnavailableException;
import com.torneno.common.sigar.SynchronizedSigar;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.OperatingSystem;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.win32.Pdh;
import org.hyperic.sigar.win32.Win32Exception;

public class SystemMetricsCollector {

    private static Logger LOG = Logger.getLogger(SystemMetricsCollector.class);

    private static final File basePathFolder;
    /**
     * Set only from whether SigarLoader returned an instance; every collector checks it before
     * touching sigar, which stays null when loading failed.
     */
    private static boolean isSigarAvailable;


    private static SynchronizedSigar sigar = null;

    static {
        // Runs once on first use of the class; if Sigar cannot load, the catch below leaves sigar
        // null and initialization still goes on to the configuration read.
        initializeSigarLibrary();

        SuiteConfiguration suiteConfig = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
        basePathFolder = suiteConfig.getBasePath();

    }

    /**
     * Calling this again replaces the shared handle and recomputes the availability flag from the
     * new result.
     */
    protected static void initializeSigarLibrary() {
        try {
            sigar = SigarLoader.getSigarInstance();
        }
        catch ( SigarUnavailableException e ) {
            // This is thrown in an error condition.
            // However, we don't want to blow up if the Sigar library is not available.
            // This catch makes the unavailable state explicit.
        }

        // Derived only from the null check, so a loader that returns null without throwing also
        // marks Sigar unavailable.
        isSigarAvailable = (sigar != null);
    }


    /**
     * Adds a sample only on Windows; on other systems the list stays empty because
     * collectLoadAverage reads Sigar's own load average there. A NaN sample is not added.
     */
    protected static void collectLoadAvgSamples(SystemMetrics metrics) {
        if (OperatingSystem.IS_WIN32) {
            double sample = collectSampleForLoadAverage();
            if (!Double.isNaN(sample)) {
                metrics.getWindowsLoadAvgSamples().add(sample);
            }
        }
    }


    /**
     * Order matters: the load average must be computed from the accumulated samples before
     * resetLoadAverageSamples clears them, so the next interval starts with an empty list. Each
     * remaining value is fetched fresh and may be -1 if Sigar is unavailable or its call failed.
     */
    protected static void updateMetrics(SystemMetrics metrics) {
        metrics.resetTransientStatistics();
        metrics.setLoadAverage( collectLoadAverage(metrics.getWindowsLoadAvgSamples()) );
        metrics.resetLoadAverageSamples();
        metrics.setMemoryTotal(collectMemoryTotal());
        metrics.setMemoryUsed(collectMemoryUsed());
        metrics.setSwapTotal(collectSwapTotal());
        metrics.setSwapUsed(collectSwapUsed());
        metrics.setNbCpuCores(collectNumberCpuCores());
    }


    private static synchronized long collectMemoryTotal() {
        if ( isSigarAvailable ) {
            try {
                return sigar.getMem().getTotal();
            }
            catch ( SigarException e ) {
                LOG.warn( "The Sigar library failed to retrieve the total system memory.", e );
            }
        }

        return -1;
    }


    private static synchronized long collectMemoryUsed() {
        if ( isSigarAvailable ) {
            try {
                return sigar.getMem().getActualUsed();
            }
            catch ( SigarException e ) {
                LOG.warn( "The Sigar library failed to retrieve the used system memory.", e );
            }
        }

        return -1;
    }


    private static synchronized long collectSwapTotal() {
        if ( isSigarAvailable ) {
            try {
                return sigar.getSwap().getTotal();
            }
            catch ( SigarException e ) {
                LOG.warn( "The Sigar library failed to retrieve the total system swap.", e );
            }
        }

        return -1;
    }


    private static synchronized long collectSwapUsed() {
        if ( isSigarAvailable ) {
            try {
                return sigar.getSwap().getUsed();
            }
            catch ( SigarException e ) {
                LOG.warn( "The Sigar library failed to retrieve the used system swap.", e );
            }
        }

        return -1;
    }


    private static synchronized double collectCpuUsedPercent() {
        // Obtains how much cpu is used by the operating systems, as a value 0.0 to 1.0.
        if ( isSigarAvailable ) {
            try {
                CpuPerc cpuPerc = sigar.getCpuPerc();
                double sys = cpuPerc.getSys(); // Percent of CPU time spent in kernel space.
                double user = cpuPerc.getUser(); // Percent of CPU time spent in user space.
                double nice = cpuPerc.getNice(); // Percent of CPU time spent on low priority (niced) user code.

                // The three shares are fractions of total CPU time, so sys 0.2, user 0.3 and nice
                // 0.0 give 0.5; other states such as idle are not counted.
                return sys + user + nice;
            }
            catch ( SigarException e ) {
                LOG.warn( "The Sigar library failed to retrieve the total system swap.", e );
            }
        }

        return -1.0;
    }


    private static synchronized long collectNumberCpuCores() {
        // Obtains how many cpu cores are avialable to the operating system.
        if ( isSigarAvailable ) {
            try {
                // We look at the length of the list of cpu cores.
                return sigar.getCpuList().length;
            }
            catch ( SigarException e ) {
                LOG.warn( "The Sigar library failed to retrieve the total system swap.", e );
            }
        }

        return -1;
    }


    private static synchronized double collectSampleForLoadAverage() {
        // Takes a sample of Processor Queue Length + (Cpu usage percent * number of cores).
        if ( isSigarAvailable && OperatingSystem.IS_WIN32 ) {
            try {
                // A new Pdh handle is created for each sample, and the counter is read as a raw
                // value rather than a formatted one.
                Pdh pdh = new Pdh();
                double procQ = pdh.getRawValue("\\System\\Processor Queue Length");
                // Calls two other synchronized collectors of this class; the class lock is
                // reentrant, so these nested calls do not block.
                double cpuUsed = collectCpuUsedPercent() * collectNumberCpuCores();
                // Example: a queue length of 2 and CPU use of 0.5 on 4 cores give 2 + 0.5 * 4 =
                // 4.0.
                return procQ + cpuUsed;
            }
            catch (Win32Exception e) {
                // Only the exception message is logged, without its stack trace, and the method
                // then falls through to -1.0.
                LOG.warn( "The Sigar library failed to retrieve the value of the Windows perf counter \\\\System\\\\Processor Queue Length: " + e.getMessage());
            }
        }

        return -1.0;
    }


    /**
     * On Windows it averages the samples collected since the last reset; elsewhere it asks Sigar
     * for its load averages.
     */
    private static synchronized double collectLoadAverage(List<Double> procQLengths) {
        if ( isSigarAvailable ) {
            try {
                if (OperatingSystem.IS_WIN32) {
                    // Example: samples 4.0, 2.0 and 3.0 give 9.0 / 3 = 3.0.
                    return calculateQueueLengthAverage(procQLengths);
                } else {
                    double[] avgs = sigar.getLoadAverage();
                    // Anything other than exactly three values is treated as unavailable; with
                    // three, index 1 is the middle entry of Sigar's one-, five- and fifteen-minute
                    // averages.
                    if (avgs == null || avgs.length != 3) {
                        return -1.0;
                    }
                    return avgs[1];
                }
            }
            catch ( SigarException e ) {
                LOG.warn( "The Sigar library failed to retrieve the system load average.", e );
            }
        }

        return -1.0;
    }


    /**
     * Not synchronized itself, but it is private and reached only from collectLoadAverage, which
     * holds the class lock. Null or empty input yields -1.0 instead of a division by a zero count.
     */
    private static double calculateQueueLengthAverage(List<Double> procQLengths) {

        if (procQLengths != null && procQLengths.size() > 0) {
            double sum = 0;
            for (double  qLength : procQLengths) {
                sum += qLength;
            }

            return sum / procQLengths.size();
        }

        return -1.0;
    }

}
