/*
 * Stores the PixelCopy result code in result[0] and then releases the latch, so the waiting thread
 * reads the code only after the write.
 */
package app.diagnostics;

import android.view.PixelCopy;

import java.util.concurrent.CountDownLatch;

public final class PixelCopyCallback implements PixelCopy.OnPixelCopyFinishedListener {
    public final int[] result;
    public final CountDownLatch latch;

    public PixelCopyCallback(int[] result, CountDownLatch latch) {this.result = result; this.latch = latch;}

    @Override public void onPixelCopyFinished(int value) {result[0] = value; latch.countDown();}
}
