/*
 * Sends crash details as form parameters to a fixed report endpoint through ErrorReporter.post.
 * installHandler wraps the calling thread's uncaught exception handler: after a posted report the
 * process sleeps one second and exits, otherwise the earlier handler runs. sendReport posts a
 * caught throwable from a new thread without exiting. Both paths share the static reentryDepth
 * counter, and once it is positive neither sends anything.
 */
package app.crashreport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reports end-user app crash or exceptions to a remote logger.
 */
public class CrashReporter {

    /**
     * Keeps the handler it replaced and calls it whenever reportException returns false.
     */
    static private class ReportingExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Context context;
        private final Thread.UncaughtExceptionHandler previousHandler;

        public ReportingExceptionHandler(final Context context, final Thread.UncaughtExceptionHandler previousHandler) {
            this.context = context;
            this.previousHandler = previousHandler;
        }

        /**
         * Returns true only when the report reached ErrorReporter without an exception; any
         * failure while building or posting yields false, so the caller falls back to
         * previousHandler.
         */
        private boolean reportException(final Thread thread, final Throwable t) {
            // Do not handle errors
            if (t instanceof Error) {
                // Errors such as OutOfMemoryError are left to the previous handler unreported.
                return false;
            }

            /*
             * Do not handle exceptions inside exception handler
             */
            if (reentryDepth > 0) {
                return false;
            }
            // The counter is never lowered here, so once an attempt gets this far every later
            // exception, in either path, goes unreported.
            ++reentryDepth;

            // Allow network access on the current thread
            try {
                // Posting happens on the crashing thread, which may be the main thread, where
                // StrictMode would otherwise block network access; on platforms without StrictMode
                // the NoClassDefFoundError is ignored.
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                        .permitNetwork().build());
            }
            catch (final NoClassDefFoundError e) {}

            try {
                final String language = Locale.getDefault().getLanguage();

                final PackageManager packageManager = this.context.getPackageManager();
                final String packageName = this.context.getPackageName();

                /* Get apk version */
                String version = packageName + "-unknown";
                // Without package info the version stays packageName-unknown; with versionName 1.2
                // it becomes packageName-1.2.
                try {
                    final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                    version = packageInfo != null ? packageName + "-" + packageInfo.versionName : version;
                } catch (final Exception e) {}

                /* Build crash message */
                final StringBuilder msg = new StringBuilder(t.toString());
                StackTraceElement[] stacks = t.getStackTrace();

                for (final StackTraceElement stack : stacks) {
                    // Frames are joined with <br> markers, e.g. java.lang.RuntimeException:
                    // boom<br>at com.x.Foo.bar(Foo.java:10).
                    msg.append("<br>at ").append(stack);
                }

                // Each cause adds only its first frame, if it has one.
                Throwable cause = t.getCause();
                while (cause != null) {
                    stacks = cause.getStackTrace();
                    msg.append("<br>Caused by: ").append(cause.toString());
                    if (stacks.length > 0) msg.append("<br>at ").append(stacks[0]);
                    cause = cause.getCause();
                }

                /* Build key */
                String key = t.getClass().getName();
                // After the cause loop, stacks holds the deepest cause's frames, or the top
                // throwable's if there is no cause; an IllegalStateException whose cause was
                // thrown in com.x.Foo.bar gets key java.lang.IllegalStateException in
                // com.x.Foo.bar. With no frames the key is the class name alone.
                if (stacks.length > 0) {
                    key += " in " + stacks[0].getClassName() + "." + stacks[0].getMethodName();
                }

                final HashMap<String, String> params = new HashMap<String, String>();
                params.put("key", key);
                params.put("msg", msg.toString());
                params.put("s", version);
                params.put("l", language);
                params.put("uid", getDeviceId(this.context));

                final String url = "https://reports.example/error";
                final ErrorReporter errorReporter = new ErrorReporter();
                errorReporter.post(url, params);

                // True makes uncaughtException end the process instead of deferring.
                return true; // success
            } catch (final Exception e) {} // failure

            return false;
        }

        @Override
        public void uncaughtException(final Thread thread, final Throwable t) {
            // After a posted report the previous handler is never called; the process exits with
            // status 0 after a one-second pause.
            if (reportException(thread, t)) {
                /*
                 * Wait one second before exiting
                 */
                try {
                    Thread.sleep(1000);
                }
                catch (final InterruptedException e) {}

                // Kill the application process
                System.exit(0);
            }
            else {
                /* Defer to original error handler */
                this.previousHandler.uncaughtException(thread, t);
            }
        }
    }

    static private int reentryDepth = 0;

    /**
     * Acts only on the calling thread; if its handler is already a ReportingExceptionHandler
     * nothing changes, so repeated calls never stack handlers.
     */
    static public void installHandler(final Context context) {
        final Thread thread = Thread.currentThread();
        final Thread.UncaughtExceptionHandler previousHandler = thread.getUncaughtExceptionHandler();
        if (!(previousHandler instanceof ReportingExceptionHandler)) {
            thread.setUncaughtExceptionHandler(new ReportingExceptionHandler(context, previousHandler));
        }
    }

    /**
     * Sends a report of the given throwable on a background thread.
     */
    static public void sendReport(final Context context, final String version, final Throwable throwable) {
        // Skipped once reentryDepth is positive, after this method's first successful post or
        // after the uncaught handler starts a report.
        if (reentryDepth <= 0) {
            new Thread() {
                @Override
                public void run() {
                    // Any exception while building or posting is swallowed, so the caller never
                    // sees a failure.
                    try {
                        /* Build crash message */
                        final StringBuilder msg = new StringBuilder(throwable.toString());
                        final StackTraceElement[] stacks = throwable.getStackTrace();

                        for (final StackTraceElement stack : stacks) {
                            msg.append("<br>at ").append(stack);
                        }

                        final String language = Locale.getDefault().getLanguage();

                        /* Build key */
                        String key = throwable.getClass().getName();
                        // Only the top frame's class is added, e.g. java.io.IOException in
                        // com.x.Net, without the method name.
                        if (stacks.length > 0) {
                            key += " in " + stacks[0].getClassName();
                        }

                        final HashMap<String, String> params = new HashMap<String, String>();
                        params.put("key", key);
                        params.put("msg", msg.toString());
                        params.put("s", version);
                        params.put("l", language);
                        params.put("uid", getDeviceId(context));

                        final String url = "https://reports.example/error";
                        final ErrorReporter errorReporter = new ErrorReporter();
                        errorReporter.post(url, params);

                        // Raised only after post returns normally, so a failed post leaves later
                        // calls free to try again.
                        ++reentryDepth;
                    } catch (final Exception e) {}
                }
            }.start();
        }
    }

    /* Android id of the device, or "emulator" when there is none */
    static private String getDeviceId(final Context context) {
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "emulator" : androidId;
    }
}
