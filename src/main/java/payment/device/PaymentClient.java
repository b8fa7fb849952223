/*
 * Offers a shared thread pool and a constant UPI payment URI; attach does nothing and isEnabled
 * always returns true.
 */
package payment.device;

import android.net.Uri;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import plugin.ObjectFactory;
import plugin.Plugin;

public final class PaymentClient implements Plugin {
    /**
     * With 4 processors, the pool keeps 4 core threads and queues up to 100 tasks, then grows to 8
     * threads. Extra threads stop after 100 idle seconds, and a further task is rejected.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(
        Runtime.getRuntime().availableProcessors(),
        Runtime.getRuntime().availableProcessors() * 2,
        100,
        TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(100)
    );

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void attach(ObjectFactory context, final ObjectFactory.InitBundle params) {

    }

    // UPI payment intent URI ("upi://pay")
    public static final class PaymentUris {
        public static final Uri payUri = Uri.parse(String.format("%s://%s", "upi", "pay"));
    }
}
