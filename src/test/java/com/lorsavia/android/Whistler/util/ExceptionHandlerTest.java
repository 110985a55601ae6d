package com.lorsavia.android.Whistler.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.server.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExceptionHandlerTest extends AppHost {

    /**
     * HOUR is 3,600,000 ms and DAY is 86,400,000 ms.
     */
    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;

    /** What reached the platform's handler after the app's. */
    private final List<Throwable> handedOn = new CopyOnWriteArrayList<>();
    private Field previous;
    private Object savedPrevious;
    private Thread.UncaughtExceptionHandler savedDefault;

    /**
     * On a device the platform's handler is in place before the app registers its own, once per
     * process. The JVM has none, so every test's Application registers again and the app's handler
     * ends up handing crashes to itself. Here the process starts as on a
     * device: a platform handler first, then the app's own ExceptionHandler.register.
     */
    @Before
    public void registerAsOnADevice() throws Exception {
        // Read by name through reflection. If the field is renamed, every test fails here.
        previous = ExceptionHandler.class.getDeclaredField("defaultHandler");
        previous.setAccessible(true);
        savedPrevious = previous.get(null);
        savedDefault = Thread.getDefaultUncaughtExceptionHandler();
        // Cleared so that register picks up the handler set next as the one it hands on to.
        previous.set(null, null);
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        assertTrue(ExceptionHandler.register(app));
    }

    @After
    public void restoreHandlers() throws Exception {
        previous.set(null, savedPrevious);
        Thread.setDefaultUncaughtExceptionHandler(savedDefault);
    }

    /** The crash-report counts as the "timeRestrictions" prefs hold them when the app starts. */
    private void restrictions(long dayStart, int dayReports, long weekStart, int weekReports) {
        // commit writes synchronously, so restoreRestrictions reads these values. Index 0 is the
        // day window and 1 is the week window.
        app.getSharedPreferences("timeRestrictions", Context.MODE_PRIVATE).edit()
                .putInt("VERSION", 1)
                .putLong("timeFrameStart0", dayStart).putInt("actionsTaken0", dayReports)
                .putLong("timeFrameStart1", weekStart).putInt("actionsTaken1", weekReports)
                .commit();
        ExceptionHandler.restoreRestrictions();
    }

    private static void crash() throws InterruptedException {
        // Thrown on its own thread so it reaches the default handler, not JUnit. join waits until
        // it is handled.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom in the reader");
        });
        thread.start();
        thread.join();
    }

    private static int reports() {
        return ContentServer.requests("WSBugReport").size();
    }

    @Test
    public void aCrashIsReportedTwiceADayAtMost() throws Exception {
        // Windows starting at 0 are long past, so both counts start fresh.
        restrictions(0, 0, 0, 0);

        crash();
        assertTrue(waitFor(() -> reports() == 1));
        ContentServer.Request report = ContentServer.requests("WSBugReport").get(0);
        assertEquals("EXCEPTION", report.param("bugReportType"));
        assertTrue(report.param("shortName").contains("java.lang.IllegalStateException"));
        assertTrue(report.param("bugReport").contains("boom"));
        assertEquals("boom in the reader", handedOn.get(0).getMessage());

        crash();
        assertTrue(waitFor(() -> reports() == 2));
        crash();
        runFor(500);
        assertEquals(2, reports());
        // The third crash is not reported but is still handed on.
        assertEquals(3, handedOn.size());
    }

    @Test
    public void theDayAndWeekWindowsLimitReports() throws Exception {
        long now = System.currentTimeMillis();
        // the day has passed but the week is full
        restrictions(now - 2 * DAY, 2, now - 3 * DAY, 4);
        crash();
        runFor(500);
        assertEquals(0, reports());

        // both have passed
        restrictions(now - 2 * DAY, 2, now - 8 * DAY, 4);
        crash();
        assertTrue(waitFor(() -> reports() == 1));
        // so has a window that began 30 days ago (more milliseconds than an int holds)
        restrictions(now - 30 * DAY, 2, now - 30 * DAY, 4);
        crash();
        assertTrue(waitFor(() -> reports() == 2));
    }
}
