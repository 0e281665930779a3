/*
 * Goes from the main menu to the exit prompt, backs out with the right soft key, then goes again
 * and confirms. It checks that only the confirmed exit writes a settings record and ends the
 * canvas's run loop. The loop is detected by scanning every live thread's stack for
 * MainCanvas.run, polling up to 100 times, 20 ms apart.
 */
package sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sample.Game.RIGHT_SOFT;
import static sample.Game.SELECT;
import static sample.Game.UP;
import static sample.Game.tap;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Exit ends the program, so it has a JVM of its own. */
public class ExitTest {

    static boolean loopRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals(MainCanvas.class.getName()) && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void exitAsksThenSavesTheSettingsAndEndsTheMidlet() throws Exception {
        Game.menu();
        tap(UP);
        tap(SELECT);
        assertEquals(9, MainCanvas.getScreenState());
        tap(RIGHT_SOFT);
        assertEquals(2, MainCanvas.getScreenState());
        // The store "s" is still empty after the backed-out prompt, so cancelling saved nothing.
        assertEquals(0, RecordStore.openRecordStore("s", true).getNumRecords());
        assertTrue(loopRunning());

        // UP wraps to the last item again and SELECT opens the prompt. The second SELECT confirms.
        tap(UP);
        tap(SELECT);
        tap(SELECT);
        for (int i = 0; i < 100 && loopRunning(); i++) {
            Thread.sleep(20);
        }
        assertTrue(!loopRunning());
        assertEquals(1, RecordStore.openRecordStore("s", true).getNumRecords());
    }
}
