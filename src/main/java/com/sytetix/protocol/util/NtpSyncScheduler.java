package com.sytetix.protocol.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * All state is static, so there is one schedule per process. The single-thread executor runs the
 * periodic sync, immediate updates and resets one after another, never at the same time.
 */
public class NtpSyncScheduler {

    private static Logger log = Logger.getLogger(NtpSyncScheduler.class
            .getName());
    private static ScheduledFuture<?> ntpSyncHandle;
    private static int currentServerPosition;
    /**
     * These values are seconds, since every schedule call uses TimeUnit.SECONDS.
     */
    public static final long SYNC_INTERVAL = 600L; // 10 min.
    public static final long SYNC_INITIAL_DELAY = 0;
    public static final long SYNC_CANCEL_DELAY_SECONDS = 0;
    public static final int NTP_SERVER_LIST_EMPTY = -1;
    private static final ScheduledExecutorService scheduler
            = Executors.newScheduledThreadPool(1);
    private static List<String> ntpServers = new ArrayList<>();

    /**
     * Starts the NTP synchronization with the specified Ntp server.
     *
     * @param ntpServer an IP address or domain name for the ntp server
     * @deprecated use startNtpSync(List&lt;String&gt;) instead
     */
    @Deprecated
    public static void startNtpSync(String ntpServer) {
        startNtpSync(CollectionUtil.toList(ntpServer));
    }

    /**
     * Starts the NTP synchronization with the specified Ntp server.
     *
     * @param servers IP address or domain names for the ntp servers
     */
    public static void startNtpSync(List<String> servers) {
        // A running schedule must be cancelled through resetNtpSync before another start.
        if (ntpSyncHandle != null) {
            throw new RuntimeException(
                    "NTP synchronization already scheduled, and should be cancelled before starting another"
            );
        }
        // The caller's list is kept by reference, so later changes to it affect the servers used.
        ntpServers = servers;
        // Rotation starts at a random index, or at NTP_SERVER_LIST_EMPTY when the list is null or
        // empty.
        setRandomStartServer();
        ntpSyncHandle = scheduler.scheduleAtFixedRate(new NtpThread(), SYNC_INITIAL_DELAY,
                SYNC_INTERVAL, TimeUnit.SECONDS);
    }

    /**
     * Update NTP server and executes the update offset.
     *
     * @param ntpServer an IP address or domain name for the ntp server
     * @deprecated use updateNtpServer(List&lt;String&gt;) instead
     */
    @Deprecated
    public static void updateNtpServer(String ntpServer) {
        updateNtpServer(CollectionUtil.toList(ntpServer));
    }

    /**
     * Update NTP server and executes the update offset.
     *
     * @param servers IP address or domain names for the ntp servers
     */
    public static void updateNtpServer(final List<String> servers) {
        log.info("Updating the NTP server to " + servers);
        // A one-off run on top of the periodic task. Because the executor has one thread, the two
        // never overlap.
        scheduler.schedule(new Runnable() {

            @Override
            public void run() {
                ntpServers = servers;
                setRandomStartServer();
                new NtpThread().run();
            }
        }, 0, TimeUnit.SECONDS); //Schedule the
        // task to run now
    }

    /**
     * Cancels and resets the NTP server synchronization with the given server.
     *
     * @param newServer an IP address or domain name for the ntp server
     */
    public static void resetNtpSync(final String newServer) {
        resetNtpSync(CollectionUtil.toList(newServer));
    }

    /**
     * Cancel and Resets the NTP server synchronization.
     * The cancellation of the NTP synchronization takes place after a specified
     * delay period. If the provided servers list is not null or empty, a new thread
     * will be scheduled identical to startNtpSync. If the provided servers list is
     * null or empty, no thread will be scheduled.
     *
     * @param newServers IP address or domain names for the ntp servers, or null to only cancel
     */
    public static void resetNtpSync(final List<String> newServers) {
        if (ntpSyncHandle != null) {
            // The cancel runs on the scheduler thread, so it waits until any sync in progress has
            // finished. Clearing the handle there lets startNtpSync pass its check.
            scheduler.schedule(new Runnable() {

                @Override
                public void run() {
                    ntpSyncHandle.cancel(true);
                    ntpSyncHandle = null;
                    if (newServers == null || newServers.isEmpty()) {
                        log.info("Cancelling NTP sync");

                    } else {
                        startNtpSync(newServers);
                    }
                }
            }, SYNC_CANCEL_DELAY_SECONDS, TimeUnit.SECONDS);
        } else if (newServers != null && !newServers.isEmpty()) {
            startNtpSync(newServers);
        } else {
            log.info("No NTP tasks scheduled to cancel and no server to connect to");
        }

    }

    private static void setRandomStartServer() {
        if (!CollectionUtil.isNullOrEmpty(ntpServers)) {
            currentServerPosition = RandomUtil.randomInt(ntpServers.size());
        } else {
            currentServerPosition = NTP_SERVER_LIST_EMPTY;
        }

    }

    private static void setNextServerPosition() {
        currentServerPosition++;
        // Wraps around: with 3 servers, position 2 moves to 0.
        if (currentServerPosition >= ntpServers.size()) {
            currentServerPosition = 0; //  reset the counter
        }
    }

    private static class NtpThread implements Runnable {

        /**
         * Creates an empty task instance.
         */
        public NtpThread() {
        }

        /**
         * Performs the ntp time synchronization with the ntp servers provided. The servers will be used in a round robin way starting in a random one
         */
        public void run() {
            // The -1 sentinel from setRandomStartServer skips the sync entirely.
            if (currentServerPosition == NTP_SERVER_LIST_EMPTY) {
                log.info("NTP received an empty servers list ");
                return;
            }
            log.info("Updating offset from NTP server ");
            // Failures are only logged inside NtpClient, and rotation continues either way.
            NtpClient.getInstance().updateNtpServerOffset(ntpServers.get(currentServerPosition));
            // With a single server the position never moves.
            if (ntpServers.size() > 1) {
                setNextServerPosition();
            }
        }
    }
}
