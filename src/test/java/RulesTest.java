/*
 * Checks the applet's astronomy against known reference values. It calls the calculation methods
 * on a bare applet, with no host or init. Julian Day conversion, phase and apogee times, phase
 * naming and angle reduction are each checked directly.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** The calculations that the display rests on, against published values. */
class RulesTest
{
    final LunarPhases applet = new LunarPhases();
    /**
     * One minute as a fraction of a day, the unit Julian Day tolerances are given in.
     */
    static final double MINUTE = 1 / 1440.0;

    @Test
    void julianDayAndCalDateBothWays()
    {
        // JD 2451545.0 is noon on 1 Jan 2000, so the conversion must be exact both ways.
        assertEquals(2451545.0, applet.julianDay(1, 1, 2000, 12, 0, 0), 1e-9);
        assertEquals("12:00 1 Jan 2000", applet.CalDate(2451545.0));
        assertEquals("00:00 4 Oct 1582", applet.CalDate(2299159.5));  // before the Gregorian calendar
    }

    @Test
    void majorPhasesMatchPublishedTimes()
    {
        // Times in TD: a new moon, then the first and last quarter of January 2000
        assertEquals(applet.julianDay(18, 2, 1977, 3, 37, 42), applet.getMoonJD(-283, 0), MINUTE);
        // A fraction of .25 with phase .25 selects a first quarter, and .75 with .75 a last
        // quarter. Each is checked to within a minute.
        assertEquals(applet.julianDay(14, 1, 2000, 13, 35, 0), applet.getMoonJD(0.25, 0.25), MINUTE);
        assertEquals(applet.julianDay(28, 1, 2000, 7, 57, 0), applet.getMoonJD(0.75, 0.75), MINUTE);
    }

    @Test
    void apogeeMatchesPublishedTimeAndDistance()
    {
        // The half-integer argument selects an apogee; the time is allowed two minutes.
        assertEquals(applet.julianDay(7, 10, 1988, 20, 30, 0), applet.jdXgee(-148.5), 2 * MINUTE);
        // The distance is read from the field that the jdXgee call just set.
        assertEquals(405976, applet.ApogeeDistance, 5);             // parallax 3240.679"
    }

    @Test
    void drawMoonNamesThePhaseFromThePercentOfTheLunation() throws Exception
    {
        Graphics g = new BufferedImage(400, 160, BufferedImage.TYPE_INT_RGB).getGraphics();
        applet.JDLastNewMoon = 0;
        // A lunation 100 days long makes JDnow equal to the percent of the lunation, so 25 means
        // 25%.
        applet.JDNextNewMoon = 100;
        int percents[] = {0, 10, 25, 40, 50, 60, 76, 90, 100};
        String names[] = {"New Moon", "Waxing Crescent", "First Quarter", "Waxing Gibbous", "Full Moon",
                          "Waning Gibbous", "Last Quarter", "Waning Crescent", "New Moon"};
        for (int i = 0; i < percents.length; i++)
        {
            applet.JDnow = percents[i];
            applet.drawMoon(g, 50, 2000);
            assertEquals(names[i], LunarPhasesTest.field(applet, "phaseDesc"), percents[i] + "%");
        }
        // 3.75 days after new moon is 3 days plus 0.75 × 24 = 18 hours, with no minutes.
        applet.JDnow = 3.75;
        applet.drawMoon(g, 50, 2000);
        assertEquals("3d 18h 0m", applet.AgeOfMoon);
    }

    @Test
    void reduceWrapsIntoOneTurn()
    {
        // reduce maps any angle into [0, 2π): −1 turns into 2π − 1 and 2π + 1 into 1.
        assertEquals(2 * Math.PI - 1, applet.reduce(-1), 1e-12);
        assertEquals(1, applet.reduce(2 * Math.PI + 1), 1e-12);
    }
}
