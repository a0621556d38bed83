/*
 * Checks StaticFunctions.WriteinLogFile together with BackSeatService. A line written before the
 * service runs is held back, then written ahead of the service's own "Power Connected" line. Each
 * tag goes to BackseatLogs/<tag>_Logs.txt, and every entry is two newlines, a timestamp, " - " and
 * the text. A file that has reached 1,000,000 characters is cut to its newest 700,000 before the
 * new entry is added. Writes happen off the test thread, so reads go through the polling helper
 * waitForText.
 */
package ralleren.bsd.backseat.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.services.BackSeatService;

/** Log lines go, time-stamped, to one file a tag under BackseatLogs while BackSeatService runs. */
@RunWith(RobolectricTestRunner.class)
public class LogFilesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BackSeatService> service;

    @After
    public void tearDown() {
        if (service != null)
            service.destroy();
    }

    @Test
    public void linesWaitForTheServiceThenGoToTheirTagsFileAndAnOversizedLogKeepsItsNewerPart() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "BackseatLogs");
        File status = new File(dir, "PIM Status_Logs.txt");

        // before the service runs a line waits; then it is written with the next
        StaticFunctions.WriteinLogFile("PIM Status", "Early line\n");
        // Gives the writer 300 ms to act. The file must still be absent, which shows the early
        // line is held back while no service runs.
        Thread.sleep(300);
        assertFalse(status.exists());
        // Kept in a field so tearDown can destroy the service; startCommand(0, 1) passes no flags
        // and start id 1.
        service = Robolectric.buildService(BackSeatService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Runs the main looper so the service's receiver handles the power broadcast before the
        // file is polled.
        shadowOf(Looper.getMainLooper()).idle();
        String text = waitForText(status, "Power Connected");
        // The early line comes before the service's line, so held lines are written in their order
        // and ahead of later ones. Each stamp is two digits/two digits, then a time to the
        // millisecond.
        assertTrue(text, text.matches("(?s)\n\n\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} - Early line\n"
                + "\n\n\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} - Power Connected\n"));

        // a log that reached 1 MB keeps its newer 700,000 characters, then the new line
        File big = new File(dir, "Big_Logs.txt");
        // 300,000 'a' followed by 700,000 'b', written as US-ASCII so that the byte count equals
        // the character count of 1,000,000.
        char[] old = new char[1000000];
        Arrays.fill(old, 0, 300000, 'a');
        Arrays.fill(old, 300000, old.length, 'b');
        Files.write(big.toPath(), new String(old).getBytes(StandardCharsets.US_ASCII));
        StaticFunctions.WriteinLogFile("Big", "New line\n");
        text = waitForText(big, "New line");
        // 700,000 kept characters, plus 2 newlines, plus a 21-character stamp ("dd/dd dd:dd:dd.ddd
        // - "), plus 9 for "New line\n", gives 700,032.
        assertEquals(700000 + 2 + 21 + "New line\n".length(), text.length());
        // No 'a' remains, so the 300,000 characters dropped are the oldest ones.
        assertEquals(-1, text.indexOf('a'));
        assertTrue(text.startsWith("bbb") && text.endsWith(" - New line\n"));

        // a log just past 1 MB keeps its newest lines too
        File bigger = new File(dir, "Bigger_Logs.txt");
        // 1,000,013 characters whose last old line has no newline. After trimming, that line must
        // be followed directly by the new entry's two leading newlines.
        Files.write(bigger.toPath(), (new String(old) + "Last old line").getBytes(StandardCharsets.US_ASCII));
        StaticFunctions.WriteinLogFile("Bigger", "Newer line\n");
        text = waitForText(bigger, "Newer line");
        assertTrue(text.contains("Last old line\n\n"));
    }

    /**
     * Polls up to 300 times with 10 ms pauses, about 3 s in all, and returns as soon as the file
     * contains the text. On timeout it returns whatever the file holds, or "" if there is no file,
     * so the caller's assertion fails and shows that content.
     */
    private static String waitForText(File file, String text) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (file.exists()) {
                String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (content.contains(text))
                    return content;
            }
            Thread.sleep(10);
        }
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
