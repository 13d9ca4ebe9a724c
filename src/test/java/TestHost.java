/*
 * Stands in for the browser. It gives the applet a stub for its codebase and parameters, a frame
 * that makes it displayable, and a context. The context records the last status text and document
 * URL, so the tests can assert on them.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * The host's part, for the tests: a Frame holding the applet, a stub whose codebase is the folder
 * of the placeholder images, and a context that loads images and records showStatus and
 * showDocument.
 */
class TestHost implements AppletStub, AppletContext
{
    final LunarPhases applet = new LunarPhases();
    final Frame frame = new Frame("LunarPhases - Applet");
    /**
     * The last showStatus text; null until the applet sets one.
     */
    String status;
    /**
     * The last URL passed to either showDocument; null until one is called.
     */
    URL document;

    TestHost()
    {
        // The stub must be set before init, so the applet can reach its codebase and context
        // there.
        applet.setStub(this);
        frame.add(applet);
        // A component that is not displayable gets null from createImage and getGraphics, so this
        // must come before init.
        frame.pack();                                       // Makes the applet displayable
        applet.init();
    }

    void close()
    {
        applet.stop();
        frame.dispose();
    }

    public URL getCodeBase()
    {
        // A relative path, resolved against the working directory, so the tests must run from the
        // project root.
        try { return new File("src/main/applet/").toURI().toURL(); }
        catch (java.net.MalformedURLException e) { throw new IllegalStateException(e); }
    }

    public URL getDocumentBase() { return getCodeBase(); }
    public boolean isActive() { return true; }
    /**
     * Every parameter reads as absent.
     */
    public String getParameter(String name) { return null; }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public void showStatus(String status) { this.status = status; }
    public void showDocument(URL url) { document = url; }
    /**
     * The target is ignored; only the URL is recorded.
     */
    public void showDocument(URL url, String target) { document = url; }
    public AudioClip getAudioClip(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
