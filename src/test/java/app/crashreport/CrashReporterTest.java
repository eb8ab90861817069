/*
 * Tests the crash reporter, reading what it posted back from ServerStub. One test checks that a
 * single report per process is posted, with fields taken from the exception and the app. The other
 * checks that the installed uncaught-exception handler is not stacked twice and passes Errors and
 * re-entrant calls to the handler that was there before.
 */
package app.crashreport;

import static org.junit.Assert.*;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServerStub;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		ServerStub.start();
		ServerStub.clearReports();
		// Resets the reporter's private static reentryDepth through reflection, so each test
		// starts as if nothing had been reported yet.
		depth().setInt(null, 0);
	}

	private static Field depth() throws Exception {
		Field field = CrashReporter.class.getDeclaredField("reentryDepth");
		field.setAccessible(true);
		return field;
	}

	private static List<Map<String, String>> awaitReports(int count, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (ServerStub.reports().size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return ServerStub.reports();
	}

	@Test
	public void sendReportPostsOnlyOncePerProcess() throws Exception {
		CrashReporter.sendReport(context, "v", new RuntimeException("x"));
		Map<String, String> report = awaitReports(1, 10000).get(0);
		assertEquals("java.lang.RuntimeException in " + getClass().getName(), report.get("key"));
		assertTrue(report.get("msg").startsWith("java.lang.RuntimeException: x<br>at " + getClass().getName() + ".sendReportPostsOnlyOncePerProcess("));
		assertEquals("v", report.get("s"));
		assertEquals(Locale.getDefault().getLanguage(), report.get("l"));
		assertEquals("emulator", report.get("uid"));
		// Waits up to 5 s for reentryDepth to leave 0, so the second call is made only after the
		// first has marked the process as reporting.
		for (long end = System.currentTimeMillis() + 5000; depth().getInt(null) == 0 && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		CrashReporter.sendReport(context, "v", new RuntimeException("y"));
		// Gives a second report 2 s to arrive. A count still at 1 shows the second call posted
		// nothing.
		assertEquals(1, awaitReports(2, 2000).size());
	}

	@Test
	public void handlerDefersErrorsAndReentryToPreviousHandler() throws Exception {
		Thread thread = Thread.currentThread();
		Thread.UncaughtExceptionHandler original = thread.getUncaughtExceptionHandler();
		List<Throwable> deferred = new ArrayList<>();
		try {
			thread.setUncaughtExceptionHandler((t, e) -> deferred.add(e));
			CrashReporter.installHandler(context);
			Thread.UncaughtExceptionHandler handler = thread.getUncaughtExceptionHandler();
			// A second install must leave the same handler in place rather than wrapping it again.
			CrashReporter.installHandler(context);
			assertSame(handler, thread.getUncaughtExceptionHandler());
			Error error = new Error("e");
			handler.uncaughtException(thread, error);
			// Setting the depth to 1 stands for a crash that happens while a report is already
			// under way.
			depth().setInt(null, 1);
			RuntimeException nested = new RuntimeException("n");
			handler.uncaughtException(thread, nested);
			assertEquals(List.of(error, nested), deferred);
			// Neither the Error nor the nested exception led to a report; both only went to the
			// previous handler.
			assertTrue(ServerStub.reports().isEmpty());
		} finally {
			thread.setUncaughtExceptionHandler(original);
		}
	}
}
