package it.galvezo.easysetup.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * The host's part of a crash, as Android plays it. On a phone an exception that leaves a task of
 * the main looper ends the main thread, whose uncaught-exception handler (the app's
 * ExceptionHandler) then runs, and Process.killProcess(myPid()) ends the process there and then:
 * it never returns. Robolectric instead hands the exception back to the test and only records
 * killProcess, so the handler would go on to System.exit and end the test JVM. This shadow makes
 * killProcess of the own process end the dying thread's code instead (nothing after it runs, as on
 * the phone), and {@link #runOnMainLooper} passes an escaping exception to the thread's handler.
 * A test that uses it lists this class in {@code @Config(shadows = ...)}.
 */
@Implements(Process.class)
public class ShadowProcessDeath extends ShadowProcess {

    /** Unwinds the killed process's code: the host catches it where the process would have ended. */
    public static class Death extends Error {
        Death() {
            super("process killed");
        }
    }

    @Implementation
    protected static void killProcess(int pid) {
        ShadowProcess.killProcess(pid);
        if (pid == Process.myPid()) {
            throw new Death();
        }
    }

    /**
     * Posts a task to the main looper and lets it run. An exception that escapes it goes to the
     * main thread's uncaught-exception handler. Returns whether the process was killed.
     */
    public static boolean runOnMainLooper(Runnable task) {
        new android.os.Handler(Looper.getMainLooper()).post(task);
        try {
            shadowOf(Looper.getMainLooper()).idle();
            return false;
        } catch (RuntimeException | Error escaped) {
            Thread main = Looper.getMainLooper().getThread();
            try {
                main.getUncaughtExceptionHandler().uncaughtException(main, escaped);
            } catch (Death death) {
                return true;
            }
            throw escaped;
        }
    }
}
