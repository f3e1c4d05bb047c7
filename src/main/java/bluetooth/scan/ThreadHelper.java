/*
 * Static helpers for running work off and on the main thread. runInBackground submits tasks to a
 * cached thread pool, and runOnMainThread posts to a Handler on the main looper. The static block
 * also starts a HandlerThread named workThread and keeps its looper.
 */
package bluetooth.scan;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * bluetooth
 * description: 线程工具类，便于线程的操作与管理
 */
public class ThreadHelper {

    private static Handler mainHandler;
    private static ExecutorService executor;
    private static Looper workLooper;

    static {
        executor = Executors.newCachedThreadPool();
        mainHandler = new Handler(Looper.getMainLooper());
        ExecutorService mainExecutor = Executors.newSingleThreadExecutor();
        HandlerThread workThread = new HandlerThread("workThread");
        workThread.start();
        workLooper = workThread.getLooper();
        Handler workHandler = new Handler(workLooper);
    }

    /**
     * 提交后台任务，异常情况会被捕捉
     *
     * @param task 任务
     */
    public static Future<?> runInBackground(Runnable task) {
        // Exceptions from the task are caught and printed, so the returned Future completes
        // normally instead of holding the exception.
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });
    }

    /**
     * 提交ui操作任务
     *
     * @param runnable 任务
     */
    public static void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
