package loadimage.config;

public class ImageLoaderExecutorConfig {
    /**
     * Read once when the class loads, so pool sizes stay fixed for the process.
     */
    public static final long KEEP_ALIVE = 10L;
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    // one core thread per CPU
    public static final int CORE_POOL_SIZE = CPU_COUNT;

    // twice the CPU count
    public static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2;
}
