/*
 * Base for a delayed Runnable scheduled on an Android Handler. Subclasses supply run. startDelayed
 * posts this object after a delay and remembers that delay, restart cancels any pending post and
 * reposts with the remembered delay, and kill cancels the pending post.
 */
package de.welvavan.zeta2mobile.connect;

import android.os.Handler;

public abstract class AbstractWatchdog implements Runnable {

    protected final Handler handler;
    /**
     * Null until startDelayed runs, and restart unboxes it, so restart must come after
     * startDelayed.
     */
    private Long delayMillis = null;

    protected AbstractWatchdog(Handler handler) {
        Method.begin(handler);
        try {
            this.handler = handler;
            Method.end();
        } catch (RuntimeException e) {
            throw Method.failed(e);
        }
    }

    public void kill() {
        Method.begin();
        try {
            handler.removeCallbacks(this);
            Method.end();
        } catch (RuntimeException e) {
            throw Method.failed(e);
        }
    }

    public void restart() {
        Method.begin();
        try {
            handler.removeCallbacks(this);
            handler.postDelayed(this, this.delayMillis);
            Method.end();
        } catch (RuntimeException e) {
            throw Method.failed(e);
        }
    }

    @Override
    public abstract void run();

    public void startDelayed(long delayMillis) {
        Method.begin(delayMillis);
        try {
            this.delayMillis = delayMillis;
            handler.postDelayed(this, delayMillis);
            Method.end();
        } catch (RuntimeException e) {
            throw Method.failed(e);
        }
    }

}
