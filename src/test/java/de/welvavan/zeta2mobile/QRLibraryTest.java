/*
 * Exercises two registries of the bundled QR-scanning library under Robolectric. The AsyncTask
 * registry's executor runs a task with its arguments, and the camera registry falls back to its
 * default camera interface.
 */
package de.welvavan.zeta2mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.google.zxing.client.androidlegacy.camera.open.DefaultOpenCameraInterface;
import com.google.zxing.client.androidlegacy.camera.open.GingerbreadOpenCameraRegistry;
import com.google.zxing.client.androidlegacy.common.executor.HoneycombAsyncTaskRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRLibraryTest {

    /**
     * Joins its arguments with "+" in the background and stores the result once it is posted back
     * to the main thread.
     */
    static class Join extends AsyncTask<String, Void, String> {
        String result;

        @Override
        protected String doInBackground(String... parts) {
            return String.join("+", parts);
        }

        @Override
        protected void onPostExecute(String joined) {
            result = joined;
        }
    }

    @Test
    public void asyncTaskRegistryBuildsAnExecutorThatRunsTheTaskWithItsArguments() {
        Host host = new Host();
        Join task = new Join();
        new HoneycombAsyncTaskRegistry().build().execAsync(task, "a", "b");
        // Host's executor only queues the task; run() executes it, then idles the looper again so
        // onPostExecute sets result, giving "a+b".
        host.run();
        assertEquals("a+b", task.result);
    }

    @Test
    public void cameraRegistryFallsBackToItsDefaultWhereTheNamedClassIsAbsent() {
        assertTrue(new GingerbreadOpenCameraRegistry().build() instanceof DefaultOpenCameraInterface);
    }
}
