package norsazo.onehub.test.runner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.runners.Parameterized;
import org.junit.runners.model.RunnerScheduler;

/**
 * Parameterized runner that runs its children concurrently on a thread pool.
 */
public class ConcurrentRunner extends Parameterized{
    private static Log log;

	public ConcurrentRunner(Class<?> klass) throws Throwable {
		super(klass);
        // Must be set before setScheduler, because the ThreadPoolScheduler constructor logs
        // through it.
        log = LogFactory.getLog(ConcurrentRunner.class);
		setScheduler(new ThreadPoolScheduler());
	}

    /**
     * Create fixed threadpool and register jobs to this executor
     *
     */
    private static class ThreadPoolScheduler implements RunnerScheduler {

        private ExecutorService executor;

        /**
         * Creates a scheduler with the number of threads equal to the value of the
         * test.threads system property.
         */
        public ThreadPoolScheduler() {
            // test.threads must hold a positive integer: a missing value makes parseInt throw, and
            // zero or less makes newFixedThreadPool throw.
            int numThreads = Integer.parseInt(System.getProperty("test.threads"));
            executor = Executors.newFixedThreadPool(numThreads);
            log.info("Created concurrent test runner with " + numThreads + " threads.");
        }

        @Override
        public void finished() {
            // Shutdown stops new submissions but lets queued children finish.
            executor.shutdown();
            log.info("submitting jobs to scheduler completed.");
            log.info("");
            try {
                int timeout = 12;
                // Waits up to 12 hours; the result is not checked, so this returns at the timeout
                // even if children are still running.
                executor.awaitTermination(timeout, TimeUnit.HOURS);
            } catch (InterruptedException exc) {
                // finished() cannot declare InterruptedException, so it is rethrown unchecked.
                throw new RuntimeException(exc);
            }
        }

        @Override
        public void schedule(Runnable childStatement) {
            log.debug("submitting new job to scheduler " + childStatement);
            executor.submit(childStatement);
        }
    }
}
