/*
 * Builds a nested map describing JVM and dependency health: the aggregate method calls each
 * section method in a fixed order and stores each result under its own key. Thread, memory and OS
 * data come from platform management beans held in fields. The database, Redis and executor checks
 * use beans that are injected only when present, and each reports "not-configured" when its bean
 * is absent. Database and Redis errors are caught and stored as entries, so one failing dependency
 * still yields a full snapshot.
 */
package com.welrozo.service;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.TaskExecutor;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service
public class HealthService {

    /**
     * These fields hold the platform beans returned by ManagementFactory, so every call reads live
     * values through the same handles.
     */
    private final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    private final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
    private final OperatingSystemMXBean osMx = ManagementFactory.getOperatingSystemMXBean();

    // Optional bean (will be null if not configured)
    @Autowired(required = false)
    private JdbcTemplate jdbcTemplate;

    /**
     * Like the JDBC template, this stays null when no such bean exists, and redisHealth checks for
     * that before using it.
     */
    @Autowired(required = false)
    private RedisConnectionFactory redisConnectionFactory;

    @Autowired(required = false)
    private TaskExecutor taskExecutor;

    /**
     * Full health snapshot (threads, memory, cpu, db, redis, executor queue)
     */
    public Map<String, Object> fullHealthSnapshot() {
        // LinkedHashMap keeps the sections in insertion order, so the output lists them as they
        // are put here. The sections run one after another, so the database query and the Redis
        // ping add their latency to every snapshot.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("timestamp", Instant.now().toString());
        out.put("threads", threadHealth());
        out.put("memory", memoryHealth());
        out.put("cpu_and_os", osAndProcess());
        out.put("db", dbHealth());
        out.put("redis", redisHealth());
        out.put("executor", executorHealth());
        return out;
    }

    /**
     * Thread and deadlock health
     */
    public Map<String, Object> threadHealth() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("threadCount", threadMXBean.getThreadCount());
        m.put("peakThreadCount", threadMXBean.getPeakThreadCount());
        m.put("totalStartedThreadCount", threadMXBean.getTotalStartedThreadCount());
        m.put("daemonThreadCount", threadMXBean.getDaemonThreadCount());

        // Both lookups return null when nothing is deadlocked. The first also covers ownable
        // synchronizers while the second covers only monitors, so their IDs overlap. The set
        // removes duplicates: threads 12 and 15 found by both lookups give a count of 2, not 4.
        long[] deadlocked = threadMXBean.findDeadlockedThreads();
        long[] monitorDeadlocked = threadMXBean.findMonitorDeadlockedThreads();
        Set<Long> problematic = new HashSet<>();
        if (deadlocked != null) {
            problematic.addAll(Arrays.stream(deadlocked).boxed().collect(Collectors.toList()));
        }
        if (monitorDeadlocked != null) {
            problematic.addAll(Arrays.stream(monitorDeadlocked).boxed().collect(Collectors.toList()));
        }
        m.put("deadlockedThreadCount", problematic.size());

        if (!problematic.isEmpty()) {
            Map<String, Object> blockedDetails = new LinkedHashMap<>();
            // Up to 100 frames are requested per thread, and the stack is later cut to 20. An
            // entry is null for a thread that ended after detection, hence the null check below.
            ThreadInfo[] infos = threadMXBean.getThreadInfo(problematic.stream().mapToLong(Long::longValue).toArray(), 100);
            for (ThreadInfo ti : infos) {
                if (ti != null) {
                    Map<String, Object> trace = new LinkedHashMap<>();
                    trace.put("name", ti.getThreadName());
                    trace.put("state", ti.getThreadState().toString());
                    trace.put("lockInfo", ti.getLockInfo() == null ? "none" : ti.getLockInfo().toString());
                    trace.put("blockedCount", ti.getBlockedCount());
                    trace.put("blockedTimeMs", ti.getBlockedTime());
                    trace.put("waitedCount", ti.getWaitedCount());
                    trace.put("waitedTimeMs", ti.getWaitedTime());
                    // top 20 lines of stack trace
                    List<String> stack = Arrays.stream(ti.getStackTrace())
                            .map(StackTraceElement::toString)
                            .limit(20)
                            .collect(Collectors.toList());
                    trace.put("stack", stack);
                    // Entries are keyed by thread name, so two deadlocked threads with the same
                    // name leave one entry, and the map can hold fewer entries than
                    // deadlockedThreadCount.
                    blockedDetails.put(ti.getThreadName(), trace);
                }
            }
            m.put("blockedThreads", blockedDetails);
        }

        // Summarize thread states
        Map<Thread.State, Long> counts = Arrays.stream(threadMXBean.dumpAllThreads(false, false))
                .map(ThreadInfo::getThreadState)
                .collect(Collectors.groupingBy(s -> s, Collectors.counting()));
        // The counts come from a separate full dump without lock data. States with no threads are
        // absent rather than zero, and the totals may differ slightly from threadCount above.
        m.put("stateCounts", counts);
        return m;
    }

    /**
     * Memory health snapshot (heap)
     */
    public Map<String, Object> memoryHealth() {
        Map<String, Object> m = new LinkedHashMap<>();
        MemoryUsage heap = memoryMXBean.getHeapMemoryUsage();
        m.put("heapUsed", heap.getUsed());
        m.put("heapCommitted", heap.getCommitted());
        // heapMax is -1 when the JVM defines no maximum.
        m.put("heapMax", heap.getMax());
        return m;
    }

    /**
     * CPU and OS process info
     */
    public Map<String, Object> osAndProcess() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("osName", osMx.getName());
        m.put("osArch", osMx.getArch());
        m.put("availableProcessors", osMx.getAvailableProcessors());
        // A negative load average means the platform cannot supply one.
        m.put("systemLoadAverage", osMx.getSystemLoadAverage());
        // process CPU via com.sun if available
        if (osMx instanceof com.sun.management.OperatingSystemMXBean) {
            // The extended bean type is available only on some JVMs; elsewhere both CPU keys are
            // omitted. Each load is a fraction from 0.0 to 1.0, or negative when unavailable.
            com.sun.management.OperatingSystemMXBean sun = (com.sun.management.OperatingSystemMXBean) osMx;
            m.put("systemCpuLoad", sun.getSystemCpuLoad());
            m.put("processCpuLoad", sun.getProcessCpuLoad());
        }
        return m;
    }

    /**
     * Quick DB connectivity and simple query
     */
    public Map<String, Object> dbHealth() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (jdbcTemplate == null) {
            m.put("db", "not-configured");
            return m;
        }
        try {
            Integer one = jdbcTemplate.queryForObject("SELECT 1", Integer.class);
            // Objects.equals handles a null result, which is then reported as "unexpected:null".
            m.put("jdbcTestQuery", Objects.equals(one, 1) ? "ok" : ("unexpected:" + one));
        } catch (Throwable t) {
            // Catching Throwable also records Errors. The message itself may be null.
            m.put("dbError", t.getMessage());
        }
        return m;
    }

    /**
     * Redis connectivity
     */
    public Map<String, Object> redisHealth() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (redisConnectionFactory == null) {
            m.put("redis", "not-configured");
            return m;
        }
        try {
            // quick PING
            try (RedisConnection conn = redisConnectionFactory.getConnection()) {
                // Try-with-resources closes the connection even when ping throws.
                m.put("ping", conn.ping());
            }
        } catch (Throwable t) {
            // toString is used here, unlike the database branch, so the entry also names the
            // exception class.
            m.put("redisError", t.toString());
        }
        return m;
    }

    /**
     * Executor queue size (if using ThreadPoolTaskExecutor)
     */
    public Map<String, Object> executorHealth() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (taskExecutor == null) {
            m.put("taskExecutor", "not-configured");
            return m;
        }

        m.put("taskExecutorClass", taskExecutor.getClass().getName());
        // Only ThreadPoolTaskExecutor exposes its pool; any other executor type reports just its
        // class name.
        if (taskExecutor instanceof ThreadPoolTaskExecutor) {
            ThreadPoolExecutor exec = ((ThreadPoolTaskExecutor) taskExecutor).getThreadPoolExecutor();
            if (exec != null) {
                m.put("activeCount", exec.getActiveCount());
                // queueSize counts tasks still waiting, not running ones; activeCount is an
                // approximate count of busy threads.
                m.put("queueSize", exec.getQueue().size());
            }
        }
        return m;
    }
}
