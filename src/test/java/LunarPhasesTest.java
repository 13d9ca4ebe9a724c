/*
 * Drives the applet the way a browser would, through a TestHost built fresh for each test. Each
 * test then checks one visible behaviour: image loading and painting, the current moon readout,
 * the next four phases, apogee and perigee, the clock thread, and the two clickable icons. Private
 * fields are read by reflection. Pixels are sampled from the applet's off-screen image after a
 * paint on the event thread, so painting and reading see the same state.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One test for each thing the applet does, run through the host's calls. */
class LunarPhasesTest
{
    /**
     * All eight phase names in lunation order; any value the applet shows as its phase description
     * must be one of these.
     */
    static final List<String> PHASE_NAMES = List.of("New Moon", "Waxing Crescent", "First Quarter",
            "Waxing Gibbous", "Full Moon", "Waning Gibbous", "Last Quarter", "Waning Crescent");

    TestHost host;
    LunarPhases applet;

    @BeforeEach
    void startHost()
    {
        // A new host per test means init runs again each time, so no test sees clock or image
        // state left by another.
        host = new TestHost();
        applet = host.applet;
    }

    @AfterEach
    void closeHost()
    {
        // Stops the clock thread before the frame goes, so no thread outlives its test.
        host.close();
    }

    /**
     * Reads a private field by name, for state the applet does not expose.
     */
    static Object field(LunarPhases applet, String name) throws Exception
    {
        Field field = LunarPhases.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(applet);
    }

    /** Paints and reads on the event thread, where the host's own repaints run too. */
    int pixel(int x, int y) throws Exception
    {
        // A one-slot array, because the lambda cannot assign a local variable of the enclosing
        // method.
        int rgb[] = new int[1];
        EventQueue.invokeAndWait(() -> {
            // Paints first, so the sampled image reflects the applet's current state.
            applet.paint(applet.getGraphics());
            // The mask drops the alpha byte, so a black pixel reads exactly 0.
            rgb[0] = ((BufferedImage) applet.offScreenImage).getRGB(x, y) & 0xffffff;
        });
        return rgb[0];
    }

    @Test
    void startLoadsTheImagesAndPaints() throws Exception
    {
        applet.start();
        assertTrue(applet.LoadImages.checkAll());
        assertFalse(applet.LoadImages.isErrorAny());
        assertNotEquals(0, pixel(270, 20));                          // first phase icon on black
    }

    @Test
    void currentMoonShowsPhaseVisibleAgeAndDistance() throws Exception
    {
        applet.paint(applet.getGraphics());
        assertTrue(PHASE_NAMES.contains(field(applet, "phaseDesc")));
        assertTrue(applet.AgeOfMoon.matches("\\d{1,2}d \\d{1,2}h \\d{1,2}m"), applet.AgeOfMoon);
        assertTrue(applet.distance > 356000 && applet.distance < 407000, "" + applet.distance);

        // The visible part follows the age: about 0% at new moon and 100% at full moon.
        double lunation = (applet.JDnow - applet.JDLastNewMoon) / (applet.JDNextNewMoon - applet.JDLastNewMoon);
        assertTrue(lunation >= 0 && lunation < 1, "" + lunation);
        // The expected visible part is 50·(1 − cos 2πL): L = 0.25 gives 50 and L = 0.5 gives 100.
        // The tolerance of 12 allows for a model that is not a pure cosine.
        assertEquals(50 * (1 - Math.cos(2 * Math.PI * lunation)), applet.K, 12);

        // Away from UT the clock fields are local, but JDnow, which the age and the phase list
        // rest on, stays UT.
        TimeZone zone = TimeZone.getDefault();
        try
        {
            // A zone ten hours from UT makes any mix of local and UT time show up as a large
            // error.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-10:00"));
            applet.lunarPosition();
            // Unix milliseconds converted to a Julian Day: ms / 86400000 days plus 2440587.5, the
            // Julian Day at the Unix epoch, checked to within five seconds.
            assertEquals(System.currentTimeMillis() / 86400000.0 + 2440587.5, applet.JDnow, 5 / 86400.0);
        }
        finally
        {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void nextFourPhasesAreQuarterLunationsApartWithTheirIcons() throws Exception
    {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm dd MMM yyyy", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String icons[] = {"nm.gif", "fq.gif", "fm.gif", "lq.gif"};
        // Starts one minute before now, so a phase time computed just before the test ran still
        // counts as not in the past.
        long previous = System.currentTimeMillis() - 60000;
        for (int i = 0; i < 4; i++)
        {
            String time = applet.phaseTime[i];
            assertTrue(time.matches("\\d\\d:\\d\\d \\d\\d [A-Z][a-z]{2} \\d{4}"), time);
            long ms = format.parse(time).getTime();
            double days = (ms - previous) / 86400000.0;
            // The first phase must fall within nine days; each later one must fall 6 to 9 days
            // after the one before, about a quarter of a lunation.
            assertTrue(i == 0 ? days >= 0 && days < 9 : days > 6 && days < 9, time);
            previous = ms;

            int phase = applet.moonPhase[i];
            // Phases must follow in cyclic order: a first phase of 2 gives 2, 3, 0, 1.
            assertEquals((applet.moonPhase[0] + i) % 4, phase);
            // Toolkit.getImage caches by URL, so the same instance shows the applet fetched the
            // icon through the host's getImage with the codebase URL.
            assertSame(host.getImage(new URL(host.getCodeBase(), icons[phase])), applet.phaseImage[phase]);
            // CalDate gives the day without padding, so the first lone digit is zero-padded to
            // match: "12:00 1 Jan 2000" becomes "12:00 01 Jan 2000".
            if (phase == 0)
                assertEquals(applet.CalDate(applet.JDNextNewMoon).replaceFirst(" (\\d) ", " 0$1 "), time);
        }
    }

    @Test
    void apogeeAndPerigeeShowDatesAndDistances()
    {
        assertTrue(applet.lunarApogee.matches("\\d\\d:\\d\\d \\d\\d [A-Z][a-z]{2}"), applet.lunarApogee);
        assertTrue(applet.lunarPerigee.matches("\\d\\d:\\d\\d \\d\\d [A-Z][a-z]{2}"), applet.lunarPerigee);
        assertTrue(applet.ApogeeDistance > 404000 && applet.ApogeeDistance < 407000, "" + applet.ApogeeDistance);
        assertTrue(applet.PerigeeDistance > 356000 && applet.PerigeeDistance < 371000, "" + applet.PerigeeDistance);
    }

    @Test
    void clockTicksInLocalTimeUntilStopAndStartRunsANewThread() throws Exception
    {
        SimpleDateFormat format = new SimpleDateFormat("'The Moon at 'HH:mm:ss  d MMM yyyy", Locale.ENGLISH);
        String first = (String) field(applet, "clockText");
        // The format has no zone set, so it parses in the default zone; a match within five
        // seconds shows the clock text is local time.
        assertEquals(System.currentTimeMillis(), format.parse(first).getTime(), 5000, first);

        applet.start();
        Thread clock = (Thread) field(applet, "clockThread");
        // Polls for up to four seconds (40 × 100 ms) for the clock text to change.
        for (int i = 0; i < 40 && first.equals(field(applet, "clockText")); i++) Thread.sleep(100);
        assertNotEquals(first, field(applet, "clockText"));

        applet.stop();
        // Waits up to two seconds for the stopped thread to end before checking it.
        clock.join(2000);
        assertFalse(clock.isAlive());

        applet.start();
        Thread next = (Thread) field(applet, "clockThread");
        assertNotSame(clock, next);
        assertTrue(next.isAlive());
    }

    @Test
    void aboutIconTogglesTheAboutScreen() throws Exception
    {
        // Ten pixels above the bottom of the off-screen image, the row the icons are clicked at.
        int y = applet.offScreenSize.height - 10;
        applet.mouseDown(null, 100, y);                              // outside both icons
        assertFalse(applet.about);

        applet.mouseDown(null, 40, y);
        assertTrue(applet.about);
        assertEquals(0, pixel(60, 75));                              // the moon is cleared for the text
        applet.mouseDown(null, 40, y);
        assertFalse(applet.about);
        assertNotEquals(0, pixel(60, 75));
        // Toggling the about screen must not open any document.
        assertNull(host.document);
    }

    @Test
    void homeIconOpensTheAuthorsPage()
    {
        applet.mouseDown(null, 10, applet.offScreenSize.height - 10);
        assertEquals("http://observatory.example/sky/index.htm", String.valueOf(host.document));
        assertEquals("Dublin Night Sky Observer Homepage", host.status);
        assertFalse(applet.about);
    }

    @Test
    void mouseEnterShowsTheCopyright()
    {
        applet.mouseEnter(null, 0, 0);
        assertEquals("Lunar Phases, (c) J Skywatcher 1998 [jskywatcher@mail.example]", host.status);
    }
}
