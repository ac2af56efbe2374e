package si.ralvelix.hhone.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

/**
 * Helper class for working with Tasks, similar to Asynctask
 * @param <V>
 */
public class ParallelTaskManager<V> {
    /**
     * All managers share this one static pool.
     */
    private static final ExecutorService THREAD_POOL = ThreadPoolsKt.getFAIR_THREAD_POOL();

    /**
     * Guarded by this; both public methods are synchronized.
     */
    private List<FutureTask<V>> mTasks;

    /**
     * Create a ParallelTaskManager which operates on a specific type.
     */
    public ParallelTaskManager(){
        mTasks = new ArrayList<FutureTask<V>>();
    }

    /**
     * Add a task to the collection.
     */
    public synchronized void addTask(FutureTask<V> task){
        mTasks.add(task);
    }

    /**
     * Execute parallel tasks and get their Result
     * @return List of Results from each task
     */
    public synchronized List<Result<V>> execute(){
        // Start all tasks
        for(FutureTask<V> task : mTasks){
            THREAD_POOL.execute(task);
        }

        // Build the List of Results
        List<Result<V>> results = new ArrayList<Result<V>>(mTasks.size());
        for(FutureTask<V> task : mTasks){
            try{
                V result = task.get();
                results.add(new Result<V>(result, null));
            }catch(Exception e){
                Result<V> result = new Result<V>(null, e);
                results.add(result);
            }
        }
        // Clearing lets the manager be reused without running finished tasks again.
        mTasks.clear();
        return results;
    }

    /**
     * Encapsulated result etc.
     * @param <T>
     */
    public static class Result<T>{
        private T mResult;
        private Exception mException;

        Result(T result, Exception e){
            mResult = result;
            mException = e;
        }

        /**
         * Tells a failure apart from a task that returned null.
         */
        public boolean hasException(){
            return mException != null;
        }

        public T getResult() {
            return mResult;
        }

        public void setResult(T result) {
            mResult = result;
        }

        public Exception getException() {
            return mException;
        }

        public void setException(Exception exception) {
            mException = exception;
        }

        @Override
        public String toString() {
            return "Result{" +
                    "mResult=" + mResult +
                    ", mException=" + mException +
                    '}';
        }
    }

}
