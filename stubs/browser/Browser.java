/*
 * STAND-IN for the web browser that hosts the applet: no browser here runs applets. It is not
 * part of the program. Like a browser it gives VMApplet an AppletStub and an AppletContext for a
 * page (its document base) and the page's parameters, puts the applet in a window and calls
 * init() and start(). showStatus and showDocument print what the browser would show.
 *
 *   java -cp target/classes browser.Browser http://localhost:8080/demo.html world=servlet/w?demo
 */
package browser;

import com.vm.app.VMApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import javax.imageio.ImageIO;

public class Browser implements AppletStub, AppletContext {

	URL page;
	Hashtable parameters = new Hashtable();
	Applet applet;

	/** args: the page address, then the page's parameters as name=value */
	public static void main(String[] args) throws Exception {
		Browser browser = new Browser();
		browser.page = new URL(args[0]);
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			browser.parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		browser.applet = new VMApplet();
		browser.applet.setStub(browser);
		Frame window = new Frame(args[0]) {
			public boolean handleEvent(Event evt) {
				if (evt.id == Event.WINDOW_DESTROY)
					System.exit(0);
				return super.handleEvent(evt);
			}
		};
		window.add("Center", browser.applet);
		browser.applet.init();
		window.pack();
		window.show();
		browser.applet.start();
	}

	// AppletStub

	public boolean isActive() {
		// Always true here, even before start() runs. A browser reports true only between start()
		// and stop().
		return true;
	}

	public URL getDocumentBase() {
		return page;
	}

	public URL getCodeBase() {
		// Gives the page address itself. A browser gives the directory the applet's classes load
		// from.
		return page;
	}

	public String getParameter(String name) {
		return (String) parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		applet.setSize(width, height);
	}

	// AppletContext

	public Image getImage(URL url) {
		try {
			return ImageIO.read(url);
		} catch (Exception e) {
			System.out.println("Browser: no image " + url + ": " + e);
			return null;
		}
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		System.out.println("Browser: would show " + url + " in " + target);
	}

	public void showStatus(String status) {
		System.out.println("Browser status: " + status);
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration getApplets() {
		return Collections.enumeration(Collections.singleton(applet));
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator getStreamKeys() {
		return Collections.emptyIterator();
	}
}
