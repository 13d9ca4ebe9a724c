/*
 * Computes the Moon's current lit percentage, age and distance, the times of the next four quarter
 * phases, and a perigee and apogee near today from the system clock, then draws them as a small
 * display panel. init loads the images and waits for them, runs lunarPosition, CalcLunarPhases and
 * getApogeePerigee once, then repaints; a background thread repeats the same calculations about
 * every 800 ms. The methods pass results through shared fields: getDateAndTime fills the date
 * fields, lunarPosition sets JDnow, K, distance and the clock text, CalcLunarPhases fills the
 * phase arrays and the new-moon bounds, and jdXgee sets the perigee and apogee distances. paint
 * reads all of these into an off-screen image, and mouse clicks on two bottom-left icons open a
 * page or toggle an about text.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * Implementing Runnable lets the applet itself be the body of clockThread, so run shares every
 * field with paint and the event handlers without any locking.
 */
public class LunarPhases extends Applet implements Runnable
{
    //=========================================================================
    //  Shows the current phase of the moon, the next 4 major moon phases,
    //  age and distance with apogee/perigee dates and current date and time.
    //=========================================================================
    final double TwoPi  = Math.PI * 2;
    /**
     * Degrees-to-radians factor; rad multiplies by it, and every sin and cos argument in the
     * astronomy code passes through rad first.
     */
    final double radian = Math.PI / 180;
    /**
     * Pixel thickness of the frame drawn by drawBorder; it also sets the inset of the about panel
     * and the lower edge of both icon hit boxes in mouseDown.
     */
    private int borderWidth = 4;

    /**
     * drawSeparator reads this height directly rather than the real window size, so the divider
     * sits at 5*160/6 = 133 whatever size the window ends up.
     */
    Dimension preferredDimension = new Dimension(400,160);  // Applet window size

    // Images ---------------------------
    Image        offScreenImage,                    // Screen image
                 moonImage,                         // Main image
                 phaseImage[]   = {null, null, null, null};
    /**
     * Created once in init and set on the off-screen graphics; the metrics are used to center the
     * clock line.
     */
    Font     moonFont;
    FontMetrics moonFontMetrics;
    /**
     * One entry per upcoming phase row, each kept at 17 characters "hh:mm dd Mon yyyy" by the
     * padding in CalcLunarPhases.
     */
    String  phaseTime[] = {"","","",""};                    // Times of phases
    /**
     * Entry i is an index into phaseImage for row i: 0 new, 1 first quarter, 2 full, 3 last
     * quarter, matching the order in which init fills phaseImage.
     */
    int     moonPhase[] = {0,1,2,3};                        // Points to moon phase image
    Graphics offScreenGraphics;                             // Off screen graphics
    Image   img,
            homeIcon,
            aboutIcon;
    int imgradius;                                          // image size /2
    int imgHeight;                                          // image height

    Dimension        offScreenSize;                         // Offscreen graphics size

    /**
     * Whole percent from 0 to 100, rounded in lunarPosition; drawMoon also receives it as the
     * width of the partial shadow.
     */
    int  K;                                                 // Visible part of the moon in percent
    int  day, month, year, hour, minute, second;            // Current date and time

    private String  clockText             = "";             // Clock display text
    /**
     * Twelve three-letter blocks; month m is substring((m-1)*3, m*3), so March gives 6..9.
     */
    private String  monthNames            = "JanFebMarAprMayJunJulAugSepOctNovDec";

    /**
     * JDjan1 and JDtm are local-time Julian dates from getDateAndTime; JDnow is shifted to UT by
     * lunarPosition and is the reference every phase and age calculation compares with.
     */
    double JDjan1, JDnow, JDtm, decimalYear;
    int    PhaseCounter = 75;
    /**
     * Written by lunarPosition: the mean arguments start in degrees, most are then reduced to
     * radians, and d is later overwritten with the Moon–Sun angle. calculateMajorPhase and jdXgee
     * declare locals and parameters with some of the same names, which hide these fields inside
     * them.
     */
    double L1, M, M1, d, F, OM,
           LunarLong, LunarLat, LunarRA, LunarDec,
           SolarLong, SolarRA, SolarDec, OblEclip, T;

    private Thread    clockThread                  = null;  // Update thread
    /**
     * run loops only while this is true; stop clears it.
     */
    private boolean   isRunning                    = false; // Used to flag applet active
    public long       ms;
    private int       moonWidth;
    private String    phaseDesc;                            // Name of the current phase

    String  lunarApogee, lunarPerigee;
    /**
     * distance comes from lunarPosition, the other two from jdXgee; all are kilometres and are
     * drawn with a "km" suffix.
     */
    long    PerigeeDistance, ApogeeDistance, distance;
    String  AgeOfMoon;
    /**
     * Toggled by clicks on the about icon; paint picks the data or the text branch from it.
     */
    boolean about = false;
    MediaTracker LoadImages;

    /**
     * CalcLunarPhases sets both; drawMoon divides the time since JDLastNewMoon by their difference
     * to get the cycle percentage.
     */
    double JDNextNewMoon,   // Julian date of the next new moon
           JDLastNewMoon;   // Julian date of the last new moon


    public void init()
    {
        clockThread = null;                                 // Set thread to null

        resize(preferredDimension);                         // Resize winodw

        Dimension dim = size();                             // Get window size

        // The buffer takes the window size after the resize; paint draws everything into it and
        // copies it in one call, which avoids flicker.
        offScreenImage    = createImage(dim.width, dim.height);
        offScreenSize     = dim;                                 // Screen size
        offScreenGraphics = offScreenImage.getGraphics();        // A b-buffer
        moonFont          = new Font("Helvetica", Font.PLAIN, 11); // Font
        offScreenGraphics.setFont(moonFont);                     // Set font
        moonFontMetrics    = offScreenGraphics.getFontMetrics(); // Font metrics

        // Every image is registered under ID 0, so one waitForID(0) blocks until all of them have
        // loaded or failed.
        LoadImages  = new MediaTracker(this);                         // Waits for the images below
        
        moonImage = getImage(getCodeBase(),"moon2.gif");             // Get background image
        LoadImages.addImage(moonImage,0);
        
        phaseImage[0]=getImage(getCodeBase(),"nm.gif");               // New Moon
        LoadImages.addImage(phaseImage[0],0);
        
        phaseImage[3]=getImage(getCodeBase(),"lq.gif");               // Last Quarter
        LoadImages.addImage(phaseImage[3],0);
        
        phaseImage[2]=getImage(getCodeBase(),"fm.gif");               // Full Moon
        LoadImages.addImage(phaseImage[2],0);
        
        phaseImage[1]=getImage(getCodeBase(),"fq.gif");               // First Quarter
        LoadImages.addImage(phaseImage[1],0);
        
        homeIcon = getImage(getCodeBase(),"home.gif");
        LoadImages.addImage(homeIcon,0);
        
        aboutIcon = getImage(getCodeBase(),"about.gif");
        LoadImages.addImage(aboutIcon,0);

        
        try
        {
          // Waiting here means the first paint finds the images ready instead of drawing them
          // partly loaded.
          LoadImages.waitForID( 0 );
        }
        catch (InterruptedException e)
        {
          // Only a message is printed; init carries on and the images finish loading on their own.
          System.out.println("Image Loading Failed!");
        }
       
        // lunarPosition runs first because it sets JDnow and the date fields that CalcLunarPhases
        // compares phase times with; getApogeePerigee uses only the clock.
        lunarPosition();                                         // Get Lunar position
        CalcLunarPhases();
        getApogeePerigee();                                      // Get apogee and perigee

        setBackground(Color.black);                         // Background color
        setForeground(Color.white);                         // Foreground color

        repaint();                                               // Paint Moon
        // With load set to true this also starts loading any ID 0 image that has not begun yet.
        LoadImages.checkID(0,true);
    }

    public void start()
    {
        // Creates a thread only when none is kept, because stop drops the reference.
        if (clockThread == null)                            // Create a new thread for applet
        {
            clockThread = new Thread(this);                 // Start a new thread
        }

        isRunning = true;                                   // Set flag to TRUE
        // Starts the loop in run; the flag must already be true or run would exit at once.
        clockThread.start();                                // Start clock
    }
    
    public void stop()
    {
        if ( clockThread != null && clockThread.isAlive() ) // If thread is available
        {
            clockThread.stop();                             // Stop thread
        }

        isRunning = false;                                  // Flag isRunning false
        // A Thread object cannot be started twice, so dropping it makes the next start build a new
        // one.
        clockThread = null;                                 // Destry thread object
    }

    public void run()
    {
        // Each pass recomputes phases, apogee/perigee and position so the display moves on as
        // phases pass and the clock advances.
        while (isRunning)
        {
            try
            {
                // This runs before lunarPosition within the pass, so its comparisons use JDnow
                // from the previous pass, at most about one sleep old.
                CalcLunarPhases();
                getApogeePerigee();
                PhaseCounter = 0;
                lunarPosition();
                // Sets the refresh rate; an interruption is ignored and the loop continues.
                Thread.sleep( 800L );                       // Wait 800ms
            }
            catch (InterruptedException e){}

            // Outside the try, so a repaint follows each pass even when sleep was interrupted.
            repaint();
        }
    }

    // Override update to eliminate flicker
    public void update(Graphics g) { paint(g); }
    
    // Paint image onto applet canvas
    public void paint(Graphics g)
    {
        // The black set here is what both branches' fillRect calls paint with.
        offScreenGraphics.setColor(Color.black);

        if (about == false)
	{
	    // Clears the whole buffer so no text from the previous frame stays behind.
	    offScreenGraphics.fillRect(0, 0, offScreenSize.width, offScreenSize.height);
	    
            // Icons sit at fixed offsets from the bottom edge; mouseDown's hit boxes at x 6..19
            // and 32..46 follow these positions.
            offScreenGraphics.drawImage(homeIcon,      6, offScreenSize.height-22, this);
            offScreenGraphics.drawImage(aboutIcon,     32, offScreenSize.height-23, this);
            offScreenGraphics.drawImage(moonImage,      10,                   15, this);
            drawBorder(offScreenGraphics);                              // L,R,T,B borders
            // Shadow arcs are drawn over moonImage, which is why the background image goes first;
            // it also refreshes AgeOfMoon and phaseDesc before the strings below read them.
            drawMoon(offScreenGraphics, K, year);                       // Shadow effects
            drawSeparator(offScreenGraphics);                           // 2nd half divider

            // Draw moon phases ==================
            offScreenGraphics.setColor(new Color(210, 245, 210));
            // Rows are 36 px apart: row i has its icon at y = 36i+10 and its text baseline at
            // 36i+30, so row 2 uses 82 and 102.
            for (int i=0; i<4; i++)
            {
              offScreenGraphics.drawImage(phaseImage[moonPhase[i]], 260, 36*i+10, this);
              offScreenGraphics.drawString(phaseTime[i], 300, 36*i+30);
            }
            
	    
            // Centers the clock line in the 200 px span starting at x = 51; text 150 px wide
            // starts at 51+25 = 76.
            offScreenGraphics.drawString(clockText, 51+((200-moonFontMetrics.stringWidth(clockText))/2), 150);

            offScreenGraphics.setColor(Color.white);
            // phaseDesc was set by drawMoon a few lines earlier in this call.
            offScreenGraphics.drawString(phaseDesc, 134, 18);

            offScreenGraphics.setColor(new Color(0, 245, 255));
	    offScreenGraphics.drawString("Visible: ",134,36);
	    offScreenGraphics.drawString("Age:",134,50);
	    offScreenGraphics.drawString("Distance: ",134,64);
	    offScreenGraphics.drawString("Apogee: ",134,83);
	    offScreenGraphics.drawString("Perigee: ",134,112);
	    
	    offScreenGraphics.setColor(new Color(210, 245, 210));
	    // K is drawn as a whole percent, e.g. "50%".
	    offScreenGraphics.drawString(""+K+"%",182,36);
	    offScreenGraphics.drawString(AgeOfMoon,182,50);
	    offScreenGraphics.drawString(""+distance+" km", 182,64);
	    offScreenGraphics.drawString(lunarApogee, 182,83);
	    offScreenGraphics.drawString(""+ApogeeDistance+" km", 182,96);
	    offScreenGraphics.drawString(lunarPerigee, 182,112);
	    offScreenGraphics.drawString(""+PerigeeDistance+" km",182,125);
	    } 
              else
                 // draw some text about the applet ============
                 {
                   // Clears only the left panel inside the border, so the border, icons, dividers
                   // and phase column of the last data frame stay in the buffer.
                   offScreenGraphics.fillRect(borderWidth, borderWidth, 246, 128);
                   offScreenGraphics.setColor(Color.white);
                   offScreenGraphics.drawString("This applet displays the current phase of the", 10, 18);
                   offScreenGraphics.drawString("moon and the time/date of the next four major", 10, 30);
                   offScreenGraphics.drawString("lunar phases. The current age of the moon, its", 10, 42);
                   offScreenGraphics.drawString("distance and apogee/perigee dates are also ", 10, 54);
                   offScreenGraphics.drawString("displayed. ", 10, 66);
                   offScreenGraphics.drawString("All times displayed are in UT except for the", 10, 92);
                   offScreenGraphics.drawString("clock which displays the local time.", 10, 104);
                   offScreenGraphics.drawString("Click ? to return to display.", 10, 128);
               }
            // The only drawing on the real graphics; everything above went to the buffer.
            g.drawImage(offScreenImage, 0, 0, this);

        }


    // Converts a Julian date to a "hh:mm d Mon yyyy" string
    public String CalDate(double JD)
    {
	   // Converts a Julian date to calendar fields and builds "hh:mm d Mon yyyy"; for example JD
	   // 2451545.0 gives "12:00 1 Jan 2000".
	   double z, f, alpha, A, B, C, E, D, month, year, day;
	   int hours, minutes;
	   // Julian days start at noon; adding half a day makes the integer part the civil day and f
	   // the fraction since midnight.
	   JD = JD + 0.5;
	   z = (long) JD;
	   f = JD - z;
	   // Day numbers below 2299161 skip the century leap-day correction that alpha adds for later
	   // dates.
	   if ( z < 2299161 ) A = z;
		else
		{
		  alpha = (int) ((z - 1867216.25) / 36524.25);
		  A = z + 1 + alpha - (int) (alpha / 4);
		}
	   // C counts years and E months in a calendar whose year starts in March; D is the day count
	   // of C whole years.
	   B = A + 1524;
	   C = (int) ((B - 122.1) / 365.25);
	   D = (int) (365.25 * C);
	   E = (int) ((B - D) / 30.6001);
	   // day keeps its fraction f, which hours and minutes are taken from below.
	   day = B - D - (int) (30.6001 * E) + f;
	   /* hours and minutes Decimals */
	   hours = (int) ((day - (int)day ) * 24);
	   // Both are truncated, not rounded, so 12:59.9 shows as 12:59.
	   minutes = (int) ( ( ((day - (int)day)*24) - hours) * 60);
	   /* Divide out whole day day units */
	   day = (int) day;

	   // E is 14 or 15 for January and February, which the March-based count puts at the end of
	   // the year.
	   if ( E <= 13) month = E - 1;
	      else month = E - 13;

	   // January and February belong to the next civil year, hence the smaller offset.
	   if ( month <= 2) year = C - 4715;
	      else year = C - 4716;
	   String tempz;
	   // Hours and minutes are zero-padded but the day is not, so the result has 16 characters for
	   // days 1–9 and 17 for days 10–31; callers pad the short form.
	   if (hours < 10) tempz = "0"+hours;
	   else tempz = ""+hours;
	   if (minutes < 10) tempz +=":"+"0"+minutes;
	   else tempz+=":"+minutes;
	   // Takes the three letters of the month from monthNames, e.g. month 1 → "Jan".
	   tempz +=" "+(int)day+" "+monthNames.substring((((int)month-1)*3), (((int)month-1)*3) + 3)+ " "+(int)year;
	   return tempz;
    }

	// Julian Day Number of date
    public double julianDay(int day, int month, int year, int hour, int minute, int sec)
    {
      double JD, dayFraction;
      int A, B;
      long iyear;

      // The time becomes a fraction of a day added to the day of month, e.g. day 1 at 12:00:00
      // gives 1.5.
      dayFraction = day + (hour*3600+minute*60+sec)/86400.0;

      // January and February count as months 13 and 14 of the previous year so any leap day falls
      // at the end of the counted year.
      if (month <= 2)
      {
         month += 12;
         year -= 1;
      }
      // B is the century leap-day correction; it is always applied, so the result is for
      // Gregorian-calendar dates.
      A = year/100;
      B = 2-A+A/4;
      iyear = (long) (365.25*(year+4716));
      // Example, 1 Jan 2000 12:00:00: month 13 of 1999, A = 19, B = -13, iyear = 2452653, month
      // term 428, so JD = 2452653+428+1.5-13-1524.5 = 2451545.0.
      JD = iyear + (int) (30.6001*(month+1)) + dayFraction + B - 1524.5;
      return JD;
    }


    public double reduce(double angle)
    {
        double ret;

        // Removes whole turns; the int cast truncates toward zero, so a negative angle stays
        // negative here.
        ret = angle - ((int) (angle / TwoPi)) * TwoPi;
        // Moves negative remainders into 0..2π, e.g. -1 becomes about 5.283.
        if (ret < 0.) ret += TwoPi;
	return ret;
    }
    
    public double rad(double angle) { return angle*radian; }

    public double Deg(double radians) { return radians * 180. / Math.PI; }


    /**
     * Walks through quarter-lunation steps, keeps the first four phases at or after JDnow, and
     * writes their times, their image indexes and the new-moon bounds into fields.
     */
    public int CalcLunarPhases()
    {

	double calc = 0, f, JDTot, decimalNow;
        int moons = 0, trunc = 0;
        // Also refreshes the shared date and time fields as a side effect.
        decimalNow = getDateAndTime();

	// At 12.3685 lunations a year, this truncates to a whole quarter step and backs off half a
	// lunation so the search starts before now. Example: 2024.5 gives 303.028*4 = 1212.11,
	// truncated to 1212, /4 = 303.0, minus 0.5 = 302.5.
	calc = (int) ((decimalNow - 2000) * 12.3685 * 4)/4.0 - 0.5;

        do
        {
          // The step fraction picks the phase: 0 new, 0.25 first quarter, 0.5 full, 0.75 last
          // quarter.
          f = Math.abs(calc - (int) calc);
          // Written even when this step is rejected below; the slot is reused on the next step
          // because moons only grows when a phase is kept.
          moonPhase[moons] = (int) (4*f);
          JDTot=getMoonJD(calc, f);

          // Only phases at or after the current moment are kept, so the steps before now are
          // skipped.
          if (JDTot >= JDnow)
          {
                String temps=CalDate(JDTot);
                // A 16-character date has a one-digit day; a 0 is inserted at index 6, so "12:00 1
                // Jan 2000" becomes "12:00 01 Jan 2000".
                if (temps.length() != 17) temps=temps.substring(0, 6)+"0"+temps.substring(6,16);
                phaseTime[moons] = temps;
                moons++;
                // A whole step number is a new moon; among four consecutive quarters one has a
                // whole number, and the one before it names the previous new moon.
                if (calc - (int) calc == 0)
                {
                  JDNextNewMoon = JDTot;
                  trunc = (int) calc - 1;
                }

            }

            // Moves on one quarter lunation; the loop ends when four future phases are stored.
            calc = calc + 0.25;
        } while (moons < 4);

        // Calculate the Julian date for this month's new moon
        JDLastNewMoon = getMoonJD(trunc, 0.0);

        // The loop only ends at four, so this is 4 on every return.
        return moons;
    }


    public void leftShadow(int shadowWidth, int upperLower, Graphics g)
    // Left hand side curve
    {
        // Dark grey rather than black, so the shaded part of the disc stays faintly visible.
        g.setColor(new Color(30, 30, 30));
        int Y, X;
	int firstY, lastY;

	// upperLower picks the Y range: 1 draws Y from shadowWidth to 50, other values draw 0 to
	// shadowWidth.
	if (upperLower == 1)
	  {
          firstY = shadowWidth;
          lastY = 50;
          }
        else
          {
          firstY = 0;
          lastY = shadowWidth;
          }
        
        for (Y = firstY; Y <= lastY; Y++)
        {
          // cos(acos(x)) is x, so X = 101*(1 - Y/50): Y = 0 gives 101, Y = 25 gives 50, Y = 50
          // gives 0.
          X = (int) (101*Math.cos(Math.acos(1 - (Y*2/100.0))));
          // Draws the left half (start 90°, sweep 180°) of an ellipse 101 px tall and X wide; x =
          // (125 - X)/2 keeps every arc centered near 62, so stacking arcs of shrinking width
          // fills a shaded area.
          g.drawArc((24+(101 - X))/2, 16, X, 101, 90, 180);
        }
    }


    public void rightShadow(int shadowWidth, int upperLower, Graphics g)
    // Right hand side curve
    {
        g.setColor(new Color(30, 30, 30));
        int Y, X;
        int firstY, lastY;
        
        // The meaning of upperLower is reversed from leftShadow: 0 draws Y from shadowWidth to 50,
        // other values draw 0 to shadowWidth.
        if (upperLower == 0)
          {
          firstY = shadowWidth;
          lastY = 50;
          }
        else
          {
          firstY = 0;
          lastY = shadowWidth;
          }
        for (Y = firstY; Y <= lastY; Y++)
        {
          X = (int) (101 * Math.cos(Math.acos(1 - (Y*2/100.0))));
          // Right half of the same ellipse family (start 270°, sweep 180°), centered near x = 61.
          g.drawArc((22+(101 - X))/2, 16, X, 101, 270, 180);
        }
    }
    

    /**
     * visible receives K, the visible percent, and sets the width of the partial shadow. This also
     * sets AgeOfMoon and phaseDesc, which paint draws afterward.
     */
    public void drawMoon(Graphics G, int visible, int year)
    {
        double age;
        int calc;
        
        // Age in days since the last new moon, split into days, hours and minutes; 5.75 days gives
        // "5d 18h 0m".
        age = JDnow - JDLastNewMoon;
        AgeOfMoon = ""+(int) age + "d ";
        age = (age - (int) age) * 24;
        AgeOfMoon += ""+(int) age+"h ";
        calc = (int) ((age - (int) age) * 60);
        AgeOfMoon += ""+calc+"m";


        int age2;

        // Get age in percentage
        
        age2 = (int) (0.5 + (((JDnow - JDLastNewMoon) / (JDNextNewMoon - JDLastNewMoon))*100));
// Draw the moon

        if (age2 == 0)
        {
          phaseDesc = "New Moon";
          leftShadow(50,0, G);
          rightShadow(50,1, G);
          return;
         }

        // Each branch stacks arcs over moonImage. Waxing crescent darkens the whole left half, and
        // on the right only arcs from Y = visible to 50, so visible 20 leaves the widest dark arc
        // at 101*0.6 = 60 px with a lit rim outside it.
        if (age2 < 24)
           { phaseDesc = "Waxing Crescent"; leftShadow(50,0,G); rightShadow(visible, 0, G); return; }

        // Percent of the cycle decides the name and shadow; for example 7.4 of 29.5 days gives
        // 25.08+0.5 → 25, which lands in this First Quarter range.
        if (age2 < 26) 
           { phaseDesc = "First Quarter"; leftShadow(100-visible, 0, G); return; }


        if (age2 < 49) 
           { phaseDesc = "Waxing Gibbous"; leftShadow(100-visible, 0,G); return; }
        
        // Full Moon draws no shadow, leaving moonImage fully lit.
        if (age2 < 52) 
           { phaseDesc = "Full Moon"; return; }

        if (age2 < 75) 
           { phaseDesc = "Waning Gibbous"; rightShadow(100-visible, 1, G); return; }
        
        if (age2 < 78)
           { phaseDesc = "Last Quarter"; rightShadow(50, 1, G); return; }
        
        // Any percent from 100 upward falls through to the New Moon block below.
        if (age2 < 100)
           { phaseDesc = "Waning Crescent"; leftShadow(visible, 1, G); rightShadow(50, 1,G); return; }
        
        { phaseDesc = "New Moon"; leftShadow(50,0,G); rightShadow(50, 1,G); return; }
    }


    public void drawPhase(Graphics g, int phase)
    {
       g.drawImage(phaseImage[phase], 30, 30*phase, this);
    }

 
    public void drawBorder(Graphics g)
    {
        // Light blue for the outer top and left edges and the inner right and bottom edges; the
        // darker blue below goes on the opposite sides, which gives a bevelled frame.
        g.setColor(new Color(0, 183, 255));
        g.drawLine(0, offScreenSize.height, 0, 0);
        g.drawLine(0, 0, offScreenSize.width, 0);
        g.drawLine(offScreenSize.width-borderWidth, borderWidth-1, offScreenSize.width-borderWidth, offScreenSize.height-borderWidth);
        g.setColor(new Color(0, 183, 255));
        g.drawLine(offScreenSize.width-borderWidth, offScreenSize.height-borderWidth, borderWidth-1, offScreenSize.height-borderWidth);

        g.setColor(new Color(0, 87, 175));
        g.drawLine(offScreenSize.width-1, 0, offScreenSize.width-1, offScreenSize.height-1);
        g.drawLine(offScreenSize.width-1, offScreenSize.height-1, 1, offScreenSize.height-1);
        g.drawLine(borderWidth-1, offScreenSize.height-borderWidth-1, borderWidth-1, borderWidth-1);
        g.drawLine(borderWidth-1, borderWidth-1, offScreenSize.width-borderWidth-1, borderWidth-1);

        g.setColor(new Color(0, 127, 255));
        // Fills the space between the outer and inner lines with rectangles 1..borderWidth-2 px
        // in, two with a width of 4.
        for (int i=1; i<=borderWidth-2; i++)
        {
          g.drawRect(i, i, offScreenSize.width-1-(2*i), offScreenSize.height-1-(2*i));
        }
    }
    

    public void drawSeparator(Graphics g)
    {
        // 5*160/6 is 133 in integer arithmetic; the double line at 133 and 134 separates the moon
        // area from the bottom row.
        int temp = 5*preferredDimension.height/6;      // Bottom divider
        g.setColor(new Color(0, 127, 255));
        g.drawLine(borderWidth-1, temp, 250, temp);
        g.setColor(new Color(0, 87, 175));
        g.drawLine(borderWidth-1, temp+1, 250, temp+1);

        g.setColor(new Color(0, 127, 255));
        // The vertical pairs at 25/26 and 50/51 box the two icons drawn at x 6 and 32; the clock
        // line starts after x 51.
        g.drawLine(25, temp+2, 25, offScreenSize.height-1-borderWidth);
        g.setColor(new Color(0, 87, 175));
        g.drawLine(26, temp+2, 26, offScreenSize.height-1-borderWidth);
        g.setColor(new Color(0, 127, 255));
        g.drawLine(50, temp+2, 50, offScreenSize.height-1-borderWidth);
        g.setColor(new Color(0, 87, 175));
        g.drawLine(51, temp+2, 51, offScreenSize.height-1-borderWidth);

        g.setColor(new Color(0, 127, 255));
        // The full-height pair at 250/251 separates the left panel from the phase column drawn
        // from x 260.
        g.drawLine(250, borderWidth, 250, offScreenSize.height-1-borderWidth);
        g.setColor(new Color(0, 87, 175));
        g.drawLine(251, borderWidth, 251, offScreenSize.height-1-borderWidth);
    }
    
    // --------------------------------------------------------------------------------
    
    public void  lunarPosition()
    {
        double T2, T3, e, argA, argOM, argB, d2, m12, f2, M2, d4, lat, latCorr1, latCorr2;
        double sunMeanLong, sunMeanAnom, ecc, sunLong;

        // Also refreshes day, month, year, hour, minute and second, which the clock text and
        // julianDay below read.
        decimalYear = getDateAndTime();
	String hourz, minutez, secondz;
	hourz = ""+hour;
	minutez = ""+minute;
	secondz = ""+second;

	// Pads each field to two digits for the clock line.
	if (hour < 10) hourz = "0"+hour;
	if (minute < 10) minutez = "0"+minute;
	if (second < 10) secondz = "0"+second;

	clockText = "The Moon at "+hourz+":"+minutez+":"+secondz+"  "+day+" "+monthNames.substring(((month-1)*3), ((month*3)))+" "+year;
	

        // The clock fields are local time. getTimezoneOffset gives UT minus local time in minutes,
        // so adding it makes JDnow a UT Julian date, like the phase times it is compared with.
        JDnow  = julianDay(day, month, year, hour, minute, second) + new Date().getTimezoneOffset()/1440.0;
        // T counts Julian centuries of 36525 days from JD 2415020.0; every polynomial below takes
        // T in that unit.
        T      = (JDnow - 2415020.0)/36525;
        T2     = T*T;
        T3     = T2*T;

        // Earth Constants
        OblEclip = 23.439291111 - 0.0130041666*T - .0000016389999*T2 + .0000005036111*T3;
        // e multiplies every sine term that contains M once, and e*e those with 2M.
        e      = 1 - .002495*T - .00000752*T2;
        // The mean arguments are polynomials in T in degrees; only L1 is never reduced, because
        // the longitude sum below adds degree terms to it and converts at the end.
        L1     = 270.434164 + 481267.8831*T - .001133*T2 + .0000019*T3;
        M      = 358.475833 + 35999.0498*T - .00015*T2 - .0000033*T3;
        M1     = 296.104608 + 477198.8491*T + .009192*T2 + .0000144*T3;
        d      = 350.737486 + 445267.1142*T - .001436*T2 + .000019*T3;
        F      = 11.250889 + 483202.0251*T - .003211*T2 - .0000003*T3;
        OM     = 259.183275 - 1934.142*T + .002078*T2 + .0000022*T3;

        // Periodic corrections of the mean elements
        argA   = Math.sin(rad(51.2+20.2*T));
        argOM  = Math.sin(rad(OM));
        argB   = .003964*Math.sin(rad(346.56+132.87*T-.0091731*T2));
        // The same small periodic terms nudge several arguments together before they are used.
        L1     = L1+.000233*argA+.001964*argOM+argB;
        M      = M-.001778*argA;
        M1     = M1+.000817*argA+.002541*argOM+argB;
        d      = d+.002011*argA+.001964*argOM+argB;
        F      = F-.024691*argOM-.004328*Math.sin(rad(OM+275.05-2.3*T))+argB;

        // Converts to radians and reduces into 0..2π ready for the sine and cosine sums.
        M = reduce(rad(M));
        M1 = reduce(rad(M1));
        d = reduce(rad(d));
        F = reduce(rad(F));
        OM = reduce(rad(OM));

        // Precomputed multiples used again and again in the long sums.
        d2     = 2*d;
        m12    = 2*M1;
        f2     = 2*F;
        M2     = 2*M;
        d4     = 4*d;

        // Terms of longitude
        LunarLong = L1+6.28875*Math.sin(M1)+1.274018*Math.sin(d2-M1)+0.658309*Math.sin(d2)
                +0.213616*Math.sin(m12)-0.185596*Math.sin(M)*e-0.114336*Math.sin(f2)
                +0.058793*Math.sin(d2-m12)+0.057212*Math.sin(d2-M-M1)*e+0.05332*Math.sin(d2+M1)
                +0.045874*Math.sin(d2-M)*e+0.041024*Math.sin(M1-M)*e-0.034718*Math.sin(d)
                -0.030465*Math.sin(M+M1)*e+0.015326*Math.sin(d2-f2)-0.012528*Math.sin(f2+M1)
                -0.01098*Math.sin(f2-M1)+0.010674*Math.sin(d4-M1)+0.010034*Math.sin(3*M1)
                +0.008548*Math.sin(d4-m12)-0.00791*Math.sin(M-M1+d2)*e-0.006783*Math.sin(d2+M)*e
                +0.005162*Math.sin(M1-d)+0.005*Math.sin(M+d)*e
                +0.004049*Math.sin(M1-M+d2)*e+0.003996*Math.sin(m12+d2)+0.003862*Math.sin(d4)
                +0.003665*Math.sin(d2-3*M1)+0.002695*Math.sin(m12-M)*e
                +0.002602*Math.sin(M1-f2-d2)+0.002396*Math.sin(d2-M-m12)*e
                -0.002349*Math.sin(M1+d)+0.002249*Math.sin(d2-M2)*e*e
                -0.002125*Math.sin(m12+M)*e-0.002079*Math.sin(M2)*e*e
                +0.002059*Math.sin(d2-M1-M2)*e*e-0.001773*Math.sin(M1+d2-f2)
                -0.001595*Math.sin(f2+d2)+0.00122*Math.sin(d4-M-M1)*e-0.00111*Math.sin(m12+f2)
                +0.000892*Math.sin(M1-3*d)-0.000811*Math.sin(M+M1+d2)*e
                +0.000761*Math.sin(d4-M-m12)*e+0.000717*Math.sin(M1-M2)*e*e
                +0.000704*Math.sin(M1-M2-d2)*e*e+0.000693*Math.sin(M-m12+d2)*e
                +0.000598*Math.sin(d2-M-f2)*e+0.00055*Math.sin(M1+d4)+0.000538*Math.sin(4*M1)
                +0.000521*Math.sin(d4-M)*e+0.000486*Math.sin(m12-d);

        // Terms of latitude
        lat = 5.128189*Math.sin(F)+0.280606*Math.sin(M1+F)+0.277693*Math.sin(M1-F)
                +0.173238*Math.sin(d2-F)+0.055413*Math.sin(d2+F-M1)+0.046272*Math.sin(d2-F-M1)
                +0.032573*Math.sin(d2+F)+0.017198*Math.sin(m12+F)+0.009267*Math.sin(d2+M1-F)
                +0.008823*Math.sin(m12-F)+0.008247*Math.sin(d2-M-F)*e+0.004323*Math.sin(d2-F-m12)
                +0.0042*Math.sin(d2+F+M1)+0.003372*Math.sin(F-M-d2)*e
                +0.002472*Math.sin(d2+F-M-M1)*e+0.002222*Math.sin(d2+F-M)*e
                +0.002072*Math.sin(d2-F-M-M1)*e+0.001877*Math.sin(F-M+M1)*e
                +0.001828*Math.sin(d4-F-M1)-0.001803*Math.sin(F+M)*e-0.00175*Math.sin(3*F)
                +0.00157*Math.sin(M1-M-F)*e-0.001487*Math.sin(F+d)
                -0.001481*Math.sin(F+M+M1)*e+0.001417*Math.sin(F-M-M1)*e
                +0.00135*Math.sin(F-M)*e+0.00133*Math.sin(F-d)+0.001106*Math.sin(F+3*M1)
                +0.00102*Math.sin(d4-F)+0.000833*Math.sin(F+d4-M1)+0.000781*Math.sin(M1-3*F)
                +0.00067*Math.sin(F+d4-m12)+0.000606*Math.sin(d2-3*F)+0.000597*Math.sin(d2+m12-F)
                +0.000492*Math.sin(d2+M1-M-F)*e+0.00045*Math.sin(m12-F-d2)
                +0.000439*Math.sin(3*M1-F)+0.000423*Math.sin(F+d2+m12)
                +0.000422*Math.sin(d2-F-3*M1)-0.000367*Math.sin(M+F+d2-M1)*e
                -0.000353*Math.sin(M+F+d2)*e+0.000331*Math.sin(F+d4)
                +0.000317*Math.sin(d2+F-M+M1)*e+0.000306*Math.sin(d2-M2-F)*e*e
                -0.000283*Math.sin(M1+3*F);

        // Small cosine terms of OM that scale the latitude sum down slightly.
        latCorr1 = .0004664*Math.cos(OM);
        latCorr2 = .0000754*Math.cos(OM+rad(275.05-2.3*T));

        // The longitude sum was in degrees; it becomes radians in 0..2π here.
        LunarLong = reduce(rad(LunarLong));
        LunarLat  = rad(lat*(1-latCorr1-latCorr2));

        // Distance from the horizontal parallax
        distance = (long) (6378.14/Math.sin(rad(0.950724+0.051818*Math.cos(M1)+0.009531*Math.cos(d2-M1)
                +0.007843*Math.cos(d2)+0.002824*Math.cos(m12)+0.000857*Math.cos(d2+M1)
                +0.000533*Math.cos(d2-M)*e+0.000401*Math.cos(d2-M-M1)*e
                +0.00032*Math.cos(M1-M)*e-0.000271*Math.cos(d)-0.000264*Math.cos(M+M1)*e
                -0.000198*Math.cos(f2-M1)+0.000173*Math.cos(3*M1)+0.000167*Math.cos(d4-M1)
                -0.000111*Math.cos(M)*e+0.000103*Math.cos(d4-m12)-0.000084*Math.cos(m12-d2)
                -0.000083*Math.cos(d2+M)*e+0.000079*Math.cos(d2+m12)+0.000072*Math.cos(d4)
                +0.000064*Math.cos(d2-M+M1)*e-0.000063*Math.cos(d2+M-M1)*e
                +0.000041*Math.cos(M+d)*e+0.000035*Math.cos(m12-M)*e
                -0.000033*Math.cos(3*M1-d2)-0.00003*Math.cos(M1+d)-0.000029*Math.cos(f2-d2)
                -0.000029*Math.cos(m12+M)*e+0.000026*Math.cos(d2-M2)*e*e
                -0.000023*Math.cos(f2-d2+M1)+0.000019*Math.cos(d4-M-M1)*e))+0.5);

        // Sun's position
        sunMeanLong = 279.69668+36000.76892*T+.0003025*T2;
        // The Sun's anomaly is recomputed here without the correction applied to M above.
        sunMeanAnom = reduce(rad(358.47583+35999.04975*T-.00015*T2-.0000033*T3));
        ecc         = .01675104-.0000418*T-.000000126*T2;
        // Sun longitude is its mean longitude plus three sine terms of the anomaly, then reduced
        // to radians.
        sunLong     = reduce(rad(sunMeanLong+((1.91946-.004789*T-.000014*T2)*Math.sin(sunMeanAnom)
                      +(.020094-.0001*T)*Math.sin(2*sunMeanAnom)+.000293*Math.sin(3*sunMeanAnom))));

        // Elongation of the moon and illuminated fraction in percent
        d = Math.acos(Math.cos(LunarLong-sunLong)*Math.cos(LunarLat));
        // K = (1 + cos i)/2 as a rounded percent, where i is 180° minus d minus a small term. d =
        // 0 gives K = 0, d = 180° gives 100, and d = 90° gives i ≈ 89.85°, cos ≈ 0.0026, K =
        // (int)(50.13+0.5) = 50.
        K = (int) ((1+Math.cos(rad(180-Deg(d)
                -0.1468*((1-.0549*Math.sin(M1))/(1-.0167*Math.sin(M1)))*Math.sin(d))))*50+0.5);
    }
 
    
    public double getDateAndTime() {

	Date d;
	int hh,mm,ss,dd,mo,yy;
	double tottime;

	// Let's get the current time

	d = new Date(System.currentTimeMillis());
	// Deprecated Date getters return fields in the default time zone, so the Julian dates here are
	// built from local clock fields. lunarPosition moves JDnow to UT.
	dd = (d.getDate());
	mo = (d.getMonth()+1);
	yy = (d.getYear()+1900);
	hh = (d.getHours());
	mm = (d.getMinutes());
	ss = (d.getSeconds());
        // Copies the clock into the shared fields that lunarPosition and the clock line read.
        day = dd; month = mo; year = yy; hour = hh; minute = mm; second = ss;

	// Next, let's calculate the time
	JDjan1 = julianDay(1,1,yy,0,0,0);

	JDtm = julianDay(dd,mo,yy,hh,mm,ss);

	// Decimal year: for example 2 July 00:00 in 2024 is 183 days after 1 January, giving 2024 +
	// 182/365.25 ≈ 2024.498.
	tottime = yy + (JDtm - JDjan1 - 1)/365.25;

	return tottime;

    }

    // Periodic correction for a major phase: f is 0 (new), 0.25, 0.5 (full) or 0.75
    public double calculateMajorPhase(double K, double f, double T)
    {
        // Coefficients for new moon [0] and full moon [1]
        double coeff[][] = {{-0.40720, -0.40614}, {0.17241, 0.17302}, {0.01608, 0.01614}, {0.01039, 0.01043},
                {0.00739, 0.00734}, {-0.00514, -0.00515}, {0.00208, 0.00209}, {-0.00111, -0.00111},
                {-0.00057, -0.00057}, {0.00056, 0.00056}, {-0.00042, -0.00042}, {0.00042, 0.00042}, {0.00038, 0.00038},
                {-0.00024, -0.00024}, {-0.00017, -0.00017}, {-0.00007, -0.00007}, {0.00004, 0.00004}, {0.00004, 0.00004},
                {0.00003, 0.00003}, {0.00003, 0.00003}, {-0.00003, -0.00003}, {0.00003, 0.00003}, {-0.00002, -0.00002},
                {-0.00002, -0.00002}, {0.00002, 0.00002}};
        // K here is the lunation step number and T its century value, both parameters that hide
        // the fields of the same names.
        double T2, T3, T4, E, M, M1, F, OM, M2, m12, f2, corr, t;
        double A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, A11, A12, A13, A14;
        int index;

        T2 = T * T;
        T3 = T2 * T;
        T4 = T3 * T;
        // Scales terms that contain the Sun anomaly M, once per multiple of M.
        E  = 1 - 0.002516*T - 0.0000074*T2;

        // Sun's mean anomaly
        M  = reduce(rad(2.5534 + 29.10535669*K - 0.0000218*T2 - 0.00000011*T3));

        // Moon's mean anomaly
        M1 = reduce(rad(201.5643 + 385.81693528*K + 0.0107438*T2 + 0.00001239*T3 - 0.000000058*T4));

        // Moon's argument of latitude
        F  = reduce(rad(160.7108 + 390.67050274*K - 0.0016341*T2 - 0.00000227*T3 + 0.000000011*T4));

        // Longitude of ascending the node
        OM = reduce(rad(124.7746 - 1.5637558*K + 0.0020691*T2 + 0.00000215*T3));

        // Planetary arguments
        A1  = reduce(rad(299.77 + 0.107408*K - 0.009173*T2));
        A2  = reduce(rad(251.88 + 0.016321*K));
        A3  = reduce(rad(251.83 + 26.651886*K));
        A4  = reduce(rad(349.42 + 36.412478*K));
        A5  = reduce(rad(84.66 + 18.206239*K));
        A6  = reduce(rad(141.74 + 53.303771*K));
        A7  = reduce(rad(207.14 + 2.453732*K));
        A8  = reduce(rad(154.84 + 7.30686*K));
        A9  = reduce(rad(34.52 + 27.261239*K));
        A10 = reduce(rad(207.19 + 0.121824*K));
        A11 = reduce(rad(291.34 + 1.844379*K));
        A12 = reduce(rad(161.72 + 24.198154*K));
        A13 = reduce(rad(239.56 + 25.513099*K));
        A14 = reduce(rad(331.55 + 3.592518*K));

        M2  = 2*M;
        m12 = 2*M1;
        f2  = 2*F;

        // Any fraction other than 0 and 0.5 takes the quarter-phase series.
        if ((f != 0) && (f != 0.5))
        {
            // Quarter phases ===========================================================
            t = 0.00306 - 0.00038*E*Math.cos(M) + 0.00026*Math.cos(M1)
                - 0.00002*Math.cos(M1-M) + 0.00002*Math.cos(M1+M) + 0.00002*Math.cos(f2);

            corr = -0.62801*Math.sin(M1) + 0.17172*Math.sin(M)*E
                 - 0.01183*Math.sin(M1+M)*E + 0.00862*Math.sin(m12) + 0.00804*Math.sin(f2)
                 + 0.00454*Math.sin(M1-M)*E + 0.00204*Math.sin(M2)*E*E
                 - 0.0018*Math.sin(M1-f2) - 0.0007*Math.sin(M1+f2)
                 - 0.0004*Math.sin(3*M1) - 0.00034*Math.sin(m12-M)*E
                 + 0.00032*Math.sin(M+f2)*E + 0.00032*Math.sin(M-f2)*E
                 - 0.00028*Math.sin(M1+M2)*E*E + 0.00027*Math.sin(m12+M)*E
                 - 0.00017*Math.sin(OM) - 0.00005*Math.sin(M1-M-f2) + 0.00004*Math.sin(m12+f2)
                 - 0.00004*Math.sin(M1+M+f2) + 0.00004*Math.sin(M1-M2)
                 + 0.00003*Math.sin(M1+M-f2) + 0.00003*Math.sin(3*M)
                 + 0.00002*Math.sin(m12-f2) + 0.00002*Math.sin(M1-M+f2)
                 - 0.00002*Math.sin(3*M1+M);

            // The extra t term is added for 0.25 (first quarter) and subtracted for 0.75 (last
            // quarter), so the two quarters are moved in opposite directions.
            if (f == 0.25) corr += t;
            if (f == 0.75) corr -= t;
        }
        else
        {
            // New Moon and Full Moon ===================================================
            index = Math.abs((int) (2*f));
            // index is |(int)(2f)|, so f = 0 picks column 0 (new moon) and f = 0.5 picks column 1
            // (full moon) for every coefficient row.
            corr = coeff[0][index]*Math.sin(M1) + coeff[1][index]*Math.sin(M)*E + coeff[2][index]*Math.sin(m12)
                 + coeff[3][index]*Math.sin(f2) + coeff[4][index]*Math.sin(M1-M)
                 + coeff[5][index]*Math.sin(M1+M) + coeff[6][index]*Math.sin(M2)
                 + coeff[7][index]*Math.sin(M1-f2) + coeff[8][index]*Math.sin(M1+f2)
                 + coeff[9][index]*Math.sin(m12+M) + coeff[10][index]*Math.sin(3*M1)
                 + coeff[11][index]*Math.sin(M+f2) + coeff[12][index]*Math.sin(M-f2)
                 + coeff[13][index]*Math.sin(m12-M) + coeff[14][index]*Math.sin(OM)
                 + coeff[15][index]*Math.sin(M1+M2) + coeff[16][index]*Math.sin(m12-f2)
                 + coeff[17][index]*Math.sin(3*M) + coeff[18][index]*Math.sin(M1+M-f2)
                 + coeff[19][index]*Math.sin(m12+f2) + coeff[20][index]*Math.sin(M1+M+f2)
                 + coeff[21][index]*Math.sin(M1-M+f2) + coeff[22][index]*Math.sin(M1-M-f2)
                 + coeff[23][index]*Math.sin(3*M1+M) + coeff[24][index]*Math.sin(4*M1);
        }

        // Additional corrections for all phases
        return corr + (0.000325*Math.sin(A1) + 0.000056*Math.sin(A8) + 0.000165*Math.sin(A2)
                + 0.000047*Math.sin(A9) + 0.000164*Math.sin(A3) + 0.000042*Math.sin(A10)
                + 0.000126*Math.sin(A4) + 0.00004*Math.sin(A11) + 0.00011*Math.sin(A5)
                + 0.000037*Math.sin(A12) + 0.000062*Math.sin(A6) + 0.000035*Math.sin(A13)
                + 0.00006*Math.sin(A7) + 0.000023*Math.sin(A14));
    }

    // -----------------------------------------------------------------------
    
    public void getApogeePerigee()
    {
    
        int approxK;
        
        // 13.2555 cycles a year counted from decimal year 1999.97, truncated to a whole cycle;
        // 2024.5 gives 24.53*13.2555 = 325.16 → 325.
        approxK = (int) ((getDateAndTime() - 1999.97)*13.2555);

        // A whole K takes the perigee branch of jdXgee, which also sets PerigeeDistance as a side
        // effect.
        lunarPerigee = CalDate( jdXgee( approxK ) );
        // Drops the last five characters " yyyy", leaving "hh:mm d Mon"; an 11-character result
        // has a one-digit day, so "03:15 7 Mar" becomes "03:15 07 Mar".
        lunarPerigee = lunarPerigee.substring(0, lunarPerigee.length()-5);
        if (lunarPerigee.length() == 11)
           lunarPerigee = lunarPerigee.substring(0,6)+"0"+lunarPerigee.substring(6,11);

        // K minus 0.5 has a fraction, so jdXgee takes the apogee branch and sets ApogeeDistance;
        // this apogee falls half a cycle before the perigee above.
        lunarApogee = CalDate(jdXgee(approxK-0.5));
        lunarApogee = lunarApogee.substring(0, lunarApogee.length()-5);
        if (lunarApogee.length() == 11)
            lunarApogee = lunarApogee.substring(0,6)+"0"+lunarApogee.substring(6,11);

    }

    public double jdXgee (double K)
    {
        // Julian Date of LUNAR PERIGEE (integer K) or APOGEE (K + 0.5)
        
        double T, T2, T3, T4, A, B, C, jdagpg, m1, m2, m3, m4, m6;
        
        // T is in centuries of 1325.55 cycles; the mean date grows by 27.55454988 days per unit of
        // K.
        T = K / 1325.55;
        T2 = T * T;
        T3 = T2 * T;
        T4 = T3 * T;

        jdagpg = 2451534.6698 + 27.55454988 * K - 0.0006886 * T2 - 0.000001098 * T3 + .0000000052 * T4;

        A = reduce(rad(171.9179 + 335.9106046 * K - 0.010025 * T2 - .00001156 * T3 + .000000055 * T4));

        B = reduce(rad(347.3477 + 27.1577721 * K - 0.0008323 * T2 - .000001 * T3));

        C = reduce(rad(316.6109 + 364.5287911 * K - 0.0125131 * T2 - .0000148 * T3));

        m1 = 2 * A;
        m2 = 2 * C;
        m3 = 2 * B;
        m4 = 4 * A;
        m6 = 6 * A;

        // Any non-zero fraction of K selects the apogee terms; a whole K selects perigee.
        if ((K-(int) K) != 0.0)
        {
            // Apogee term     ==================================================================

            jdagpg += ( 0.4392*Math.sin(m1)+0.0684*Math.sin(m4)+
                      ( 0.0456 - 0.00011*T)*Math.sin(B)+
                      ( 0.0426 - 0.00011*T)*Math.sin(m1-B)+
                      ( 0.0212)*Math.sin(m2)-
                      ( 0.0189)*Math.sin(A)+
                      ( 0.0144)*Math.sin(m6)+
                      ( 0.0113)*Math.sin(m4-B)+
                      ( 0.0047)*Math.sin(m1+m2)+
                      ( 0.0036)*Math.sin(A+B)+
                      ( 0.0035)*Math.sin(8*A)+
                      ( 0.0034)*Math.sin(m6-B)-
                      ( 0.0034)*Math.sin(m1-m2)+
                      ( 0.0022)*Math.sin(m1-m3)-
                      ( 0.0017)*Math.sin(3*A)+
                      ( 0.0013)*Math.sin(m4+m2)+
                      ( 0.0011)*Math.sin(8*A-B)+
                      ( 0.0010)*Math.sin(m4-m3)+
                      ( 0.0009)*Math.sin(10*A)+
                      ( 0.0007)*Math.sin(3*A+B)+
                      ( 0.0006)*Math.sin(m3)+
                      ( 0.0005)*Math.sin(m1+B)+
                      ( 0.0005)*Math.sin(m1+m3)+
                      ( 0.0004)*Math.sin(m6+m2)+
                      ( 0.0004)*Math.sin(m6-2*B)+
                      ( 0.0004)*Math.sin(10*A-B)-
                      ( 0.0004)*Math.sin(5*A)-
                      ( 0.0004)*Math.sin(m4-m2)+
                      ( 0.0003)*Math.sin(m2+B)+
                      ( 0.0003)*Math.sin(12*A)+
                      ( 0.0003)*Math.sin(m1+m2-B)-
                      ( 0.0003)*Math.sin(A-B));

            // The parallax sum is in arcseconds, so /3600 makes degrees; the base value 3245.251"
            // gives about 6378.14/sin(0.9015°) ≈ 405,400 km. The long cast truncates.
            ApogeeDistance = (long) (6378.14/Math.sin(rad((3245.251-9.146*Math.cos(m1)-0.841*Math.cos(A)
                    +0.697*Math.cos(m2)+(-0.656+0.0016*T)*Math.cos(B)+0.355*Math.cos(m4)
                    +0.159*Math.cos(m1-B)+0.127*Math.cos(A+B)
                    +0.065*Math.cos(m4-B)+0.052*Math.cos(m6)+0.043*Math.cos(m1+B)
                    +0.031*Math.cos(m1+m2)-0.023*Math.cos(m1-m2)+0.022*Math.cos(m1-m3)
                    +0.019*Math.cos(m1+m3)-0.016*Math.cos(m3)+0.014*Math.cos(m6-B)
                    +0.010*Math.cos(8*A))/3600)));
        }
        else
        {
            // Perigee term     ==============================================================

            jdagpg += (-1.6769*Math.sin(m1)+
            0.4589*Math.sin(m4)-
            ( 0.1856)*Math.sin(m6)+
            ( 0.0883)*Math.sin(8*A)+
            (-0.0773 + 0.00019*T)*Math.sin(m1-B)+
            ( 0.0502 - 0.00013*T)*Math.sin(B)-
            ( 0.0460)*Math.sin(10*A)+
            ( 0.0422 - 0.00011*T)*Math.sin(m4-B)-
            ( 0.0256)*Math.sin(m6-B)+
            ( 0.0253)*Math.sin(12*A)+
            ( 0.0237)*Math.sin(A)+
            ( 0.0162)*Math.sin(8*A-B)-
            ( 0.0145)*Math.sin(14*A)+
            ( 0.0129)*Math.sin(m2)-
            ( 0.0112)*Math.sin(3*A)-
            ( 0.0104)*Math.sin(10*A-B)+
            ( 0.0086)*Math.sin(16*A)+
            ( 0.0069)*Math.sin(12*A-B)+
            ( 0.0066)*Math.sin(5*A)-
            ( 0.0053)*Math.sin(m1+m2)-
            ( 0.0052)*Math.sin(18*A)-
            ( 0.0046)*Math.sin(14*A-B)-
            ( 0.0041)*Math.sin(7*A)+
            ( 0.0040)*Math.sin(m1+B)+
            ( 0.0032)*Math.sin(20*A)-
            ( 0.0032)*Math.sin(A+B)+
            ( 0.0031)*Math.sin(16*A-B)-
            ( 0.0029)*Math.sin(m4+B)+
            ( 0.0027)*Math.sin(9*A)+
            ( 0.0027)*Math.sin(m4+m2)-
            ( 0.0027)*Math.sin(m1-m3)+
            ( 0.0024)*Math.sin(m4-m3)-
            ( 0.0021)*Math.sin(m6-m3)-
            ( 0.0021)*Math.sin(22*A)-
            ( 0.0021)*Math.sin(18*A-B)+
            ( 0.0019)*Math.sin(m6+B)-
            ( 0.0018)*Math.sin(11*A)-
            ( 0.0014)*Math.sin(8*A+B)-
            ( 0.0014)*Math.sin(m4-m2)-
            ( 0.0014)*Math.sin(m6+m2)+
            ( 0.0014)*Math.sin(3*A+B)-
            ( 0.0014)*Math.sin(5*A+B)+
            ( 0.0013)*Math.sin(13*A)+
            ( 0.0013)*Math.sin(20*A-B)+
            ( 0.0011)*Math.sin(3*A+m3)-
            ( 0.0011)*Math.sin(m4+m2-m3)-
            ( 0.0010)*Math.sin(A+m3)-
            ( 0.0009)*Math.sin(22*A-B)-
            ( 0.0008)*Math.sin(4*C)+
            ( 0.0008)*Math.sin(m6-m2)+
            ( 0.0008)*Math.sin(m1-m2+B)+
            ( 0.0007)*Math.sin(m3)+
            ( 0.0007)*Math.sin(m2-B)+
            ( 0.0007)*Math.sin(m1+4*C)-
            ( 0.0006)*Math.sin(m2-m3)-
            ( 0.0006)*Math.sin(m1-m2+m3)+
            ( 0.0006)*Math.sin(24*A)+
            ( 0.0005)*Math.sin(m4-4*C)+
            ( 0.0005)*Math.sin(m1+m3)-
            ( 0.0004)*Math.sin(A-B));

            // The same parallax-to-distance step for perigee; the base 3629.215" gives about
            // 362,500 km.
            PerigeeDistance = (long) (6378.14/Math.sin(rad((3629.215+63.224*Math.cos(m1)-
                 6.990*Math.cos(m4)+
                 ( 2.834 - 0.0071*T)*Math.cos(m1-B)+
                 ( 0.1927 )*Math.cos(m6)-
                   1.263*Math.cos(A)-
                   0.702*Math.cos(8*A)+
                  (0.696 - 0.0017*T)*Math.cos(B)-
                   0.690*Math.cos(m2)+
                 ( -0.629+0.0016*T)*Math.cos(m4-B)-
                   0.392*Math.cos(m1-m2)+
                   0.297*Math.cos(10*A)+
                   0.260*Math.cos(m6-B)+
                   0.201*Math.cos(3*A)-
                   0.161*Math.cos(m1+B)+
                   0.157*Math.cos(A+B)-
                   0.138*Math.cos(12*A)-
                   0.127*Math.cos(8*A-B)+
                   0.104*Math.cos(m1+m2)+
                   0.104*Math.cos(m1-m3)-
                   0.079*Math.cos(5*A)+
                   0.068*Math.cos(14*A)+
                   0.067*Math.cos(10*A-B)+
                   0.054*Math.cos(m4+B)-
                   0.038*Math.cos(12*A-B)+
                   0.037*Math.cos(7*A)-
                   0.037*Math.cos(m4+m2)-
                   0.035*Math.cos(16*A)-
                   0.030*Math.cos(3*A+B)+
                   0.029*Math.cos(A-B)-
                   0.025*Math.cos(m6+B)+
                   0.023*Math.cos(m3)+
                   0.023*Math.cos(14*A-B)-
                   0.023*Math.cos(m1+m3)+
                   0.022*Math.cos(m6-m3)-
                   0.021*Math.cos(m1-m2-B)-
                   0.020*Math.cos(9*A)+
                   0.019*Math.cos(18*A)+
                   0.017*Math.cos(m6+m2)+
                   0.014*Math.cos(m2-B)-
                   0.014*Math.cos(16*A-B)+
                   0.013*Math.cos(m4-m2)+
                   0.012*Math.cos(8*A+B)+
                   0.011*Math.cos(11*A)+
                   0.010*Math.cos(5*A+B)-
                   0.010*Math.cos(20*A))/3600)));

        }
        
        // Julian date of the event, in the same day scale CalDate converts.
        return jdagpg;
    }
    
    public boolean mouseDown(Event evt, int x, int y)
    {
        URL url = null;
        // Hit box of the home icon drawn at x = 6, y = height-22; the bottom limit stops at the
        // inner border.
        if (x >= 6 && x <= 19 && y >= (offScreenSize.height-22) && y <= (offScreenSize.height - borderWidth))
        {
          try
          {
            url = new URL("http://observatory.example/sky/index.htm");
          }
          catch (MalformedURLException e)
          {
            showStatus("Malformed URL: " + url);
          }
          // The page is only requested when the URL was built; otherwise only the status message
          // is shown.
          if (url!=null)
          {
            showStatus("Dublin Night Sky Observer Homepage");
            getAppletContext().showDocument( url );
          }
        }
        // Hit box of the about icon at x = 32; the new mode is drawn at the next repaint, which
        // the thread requests about every 800 ms.
        if (x >= 32 && x <= 46 && y >= (offScreenSize.height-22) && y <= (offScreenSize.height - borderWidth))
        {
          about = !about;
        }
        
        // Returning true marks the click as handled.
        return(true);
    }
    
    public boolean mouseEnter(Event evt, int x, int y)
    {
        // Shows a fixed status-bar line whenever the pointer enters the applet.
        showStatus("Lunar Phases, (c) J Skywatcher 1998 [jskywatcher@mail.example]");
        return(true);
    }


    // Julian date of the major phase K (f = fraction of K)
    public double getMoonJD(double K, double f)
    {
        double T, T2, T3;

        // K is the phase number (whole for new moon, .25, .5, .75 for the others) and hides field
        // K; T is K in centuries of 1236.85 lunations.
        T = K / 1236.85;
        T2 = T * T;
        T3 = T2 * T;

        // Mean phase time plus the periodic correction: K = 0 gives 2451550.09765, each whole K
        // adds 29.530588853 days, and K + 0.5 adds about 14.765 days for the full moon.
        return 2451550.09765 + 29.530588853 * K + 0.0001337 * T2 - 0.00000015 * T3 + 0.00000000073 * (T3 * T)
               + calculateMajorPhase(K, f, T);
    }
}

// --------------------------------- END ------------------------------------
