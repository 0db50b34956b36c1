/*
 * Serves stored worlds through a servlet, with the query string choosing either an action or a
 * world file in the working folder. service handles the built-in queries (empty, info, down, save,
 * dir) with helper methods. Every other query is treated as a world name: getContainer loads it
 * once into the static worldMap, a POST merges text into it through getData, and a GET writes it
 * back as text. GET queries ending in gif, jpg or jpeg go to serveImage instead. Status lines and
 * errors collect in the static lastInput buffer, which info shows and save appends to log.txt.
 */
import com.vm.app.VMServer;
import com.vm.mind.MIWorld;
import com.vm.visual.VMContainer;
import com.vm.visual.VMSpace;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.GenericServlet;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Extends GenericServlet, so service receives every request whatever its method, and HTTP details
 * are reached by casting the request.
 */
public class WorldServlet extends GenericServlet {

	public void _service(ServletRequest request, ServletResponse response) {
		doSimpleTest(request,response);
	}

	public void doSimpleTest(ServletRequest request, ServletResponse response) {
		try {
			response.setContentType("text/html");
			ServletOutputStream out = response.getOutputStream();
			// writeBytes keeps only the low eight bits of each char, so the page goes out as
			// single bytes.
			DataOutputStream out2 = new DataOutputStream(new BufferedOutputStream(out));
			out2.writeBytes("<html>\n");
			out2.writeBytes("<head>\n");
			out2.writeBytes("<title>TestServlet</title>\n");
			out2.writeBytes("</head>\n");
			out2.writeBytes("<body>\n");
			out2.writeBytes("<h1>My Generic TestServlet !!!</h1>\n");
			out2.writeBytes("<p>This is a test.\n");
			out2.writeBytes("<p>Your IP address is " + request.getRemoteAddr() + "\n");
			out2.writeBytes("<p>Your request class is " + request.getClass().getName() + "\n");
			out2.writeBytes("<p>Your current directory is " + System.getProperty("user.dir") + "\n");
			// The query string is escaped so that markup characters in it show as text; a missing
			// query prints as null.
			if(request instanceof HttpServletRequest)
				out2.writeBytes("<p>Your query string is " + escape(((HttpServletRequest)request).getQueryString()) + "\n");
			else
				out2.writeBytes("<p>Your request is not Http one\n");
			out2.writeBytes("</body>\n");
			out2.writeBytes("</html>\n");
			out2.flush();
			out2.close();
			response.flushBuffer();
		} catch (Exception e){
			// Errors are not sent to the client; they are recorded in lastInput, which the info
			// query shows.
			lastInput.append("doSimpleTest: "+e.toString()+"\n");
		}
	}

	/**
	 * Filled by logRequestProperty and written into the response by doUpload while debug is set.
	 */
	Properties requestProps = new Properties();
	String udir;
	String content;
	String method;
	String query;
	int length;
	/**
	 * Incremented under the class lock in service and read without that lock by doInfo.
	 */
	static int callCount = 0;
	/**
	 * Shared by all requests and also handed to each world server as its output, so it holds
	 * whatever was written since the last setLength(0).
	 */
	static StringBuffer lastInput = new StringBuffer();
	/**
	 * Keys are full world file paths ending in .txt; values are the servers built by
	 * VMServer.make, used as VMContainer.
	 */
	static Hashtable worldMap = new Hashtable();
	static boolean debug = true;

	static void println(String s) {
		lastInput.append(s+"\n");
	}

	/** the text with the characters that mark up a page written as entities */
	static String escape(String s) {
		// A null input gives null back; for example "a<b" becomes "a&lt;b".
		if(s == null) return null;
		StringBuffer b = new StringBuffer();
		for(int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			if(c == '<') b.append("&lt;");
			else if(c == '>') b.append("&gt;");
			else if(c == '&') b.append("&amp;");
			else if(c == '"') b.append("&quot;");
			else if(c == '\'') b.append("&#39;");
			else b.append(c);
		}
		return b.toString();
	}

	/**
	 * Writes every loaded world back when the container unloads the servlet, but does not append
	 * to log.txt.
	 */
	public void destroy() {
		save();
	}

	/**
	 * Clears lastInput first, so afterwards it holds only the saving lines and whatever the worlds
	 * write while saving.
	 */
	synchronized void save() {
		lastInput.setLength(0);
		Enumeration e = worldMap.elements();
		while(e.hasMoreElements()) {
			VMContainer container = (VMContainer) e.nextElement();
			lastInput.append("saving world "+container.getSpace().m_world.m_name+"\n");
			container.getSpace().save();
		}
	}

	/**
	 * Drops every loaded world without saving it, so changes merged since the last save are lost
	 * and the next request reloads the world from its file.
	 */
	synchronized void doDown() {
		Enumeration e = worldMap.keys();
		while(e.hasMoreElements()) {
			String key = (String)e.nextElement();
			VMContainer container = (VMContainer) worldMap.get(key);
			lastInput.append("closing world "+container.getSpace().m_world.m_name+"\n");
			worldMap.remove(key);
		}
	}

	public void service(ServletRequest request, ServletResponse response) {
		try {
			// callCount is static, so the class lock is used rather than the instance lock.
			synchronized(WorldServlet.class) { callCount++; }
			String query = null;
			if(request instanceof HttpServletRequest) query = ((HttpServletRequest)request).getQueryString();
			String dir = System.getProperty("user.dir");
			// fallback when the working directory is the root
			if(dir.equals("/"))
					dir = "/usr44/home/worlduser/public_html/worlds/"; 
			// every use of the folder appends a file name to it
			if(!dir.endsWith(File.separator))
				dir += File.separator;
			// An empty or missing query shows the test page.
			if(query == null || query.equalsIgnoreCase("")) {
				doSimpleTest(request, response);
			} else if (query.equalsIgnoreCase("info")){
				doInfo(request, response);
			} else if (query.equalsIgnoreCase("down")){
				doDown();
			} else if (query.equalsIgnoreCase("save")){
				save();
				// The log is opened in append mode, so each save query adds the current lastInput
				// to the end of log.txt.
				BufferedWriter log = new BufferedWriter(new FileWriter(dir+"log.txt", true));
				log.write(lastInput.toString());
				log.close();
			} else if (query.equalsIgnoreCase("dir")){
				doDir(request, response, dir);
			}
			// This runs after the dispatch above for every non-null query, so a query such as info
			// also looks for a world file named info.txt.
			if(query != null && request instanceof HttpServletRequest) {
				String method = ((HttpServletRequest)request).getMethod();
				String q = query.toLowerCase();
				// Only a GET whose query ends in an image suffix goes to the image branch; a POST
				// named x.gif is still treated as a world.
				if(!method.equalsIgnoreCase("get") || !(q.endsWith(".gif") || q.endsWith(".jpg") || q.endsWith(".jpeg"))) {
					VMContainer container;
					// The name plus .txt must resolve inside the folder, and getContainer returns
					// null when that file is missing, so an unknown name does nothing.
					if(isWithin(dir, dir+query+".txt") && (container = getContainer(dir+query)) != null) {
						if(method.equalsIgnoreCase("POST")){
							lastInput.setLength(0);
							lastInput.append("getting input\n");
							int i = 0;
							try {
								StringBuffer in = new StringBuffer();
								BufferedReader reader = request.getReader();
								String line;
								while((line = reader.readLine()) != null) {
									in.append(line).append('\n');
									++i;
								}
								// Locking the container makes merges and text dumps of the same
								// world take turns.
								synchronized(container) {
									getData(container.getSpace(), in.toString());
								}
								lastInput.append("got "+i+" input lines:"+in+"\n");
							} catch (Exception e){
								lastInput.append("got POST error:"+e.toString()+"\n");
							}
							lastInput.append("saving all\n");
							// This saves every loaded world, not just this one, and clears
							// lastInput, so the input lines recorded above are not kept.
							save();
						}
						if(method.equalsIgnoreCase("GET")){
							ServletInputStream in = request.getInputStream();
							ServletOutputStream out2 = response.getOutputStream();
							BufferedReader reader = new BufferedReader(new InputStreamReader(in));
							BufferedWriter w = new BufferedWriter(new OutputStreamWriter(out2));
							synchronized(container) {
								w.write(container.getSpace().toString(container.getSpace().m_world));
							}
							w.flush();
							response.flushBuffer();
						}
					}
				} else {
					// image request
					if(!q.startsWith("http://")) {
						// Local image names are relative to the folder, and any that resolve
						// outside it are ignored.
						query = dir+query;
						if(!isWithin(dir, query)) return;
					} else if(!isImageHost(new URL(query))) return;
					lastInput.setLength(0);
					lastInput.append("serving image "+query+"\n");
					try {
						serveImage(request, response, request.getInputStream(), response.getOutputStream(), query);
					} catch (Exception e){
						lastInput.append("got POST error:"+e.toString()+"\n");
					}
				}
			}
		} catch (Exception e){
			lastInput.append("service: "+e.toString()+"\n");
		}
	}

	/**
	 * Appending "." and taking the parent gives the folder itself without a trailing separator.
	 * Both paths are made canonical, which resolves .. and symbolic links. The separator is added
	 * before the prefix test so that a sibling folder does not match. Example: for dir /srv/w/,
	 * /srv/w/a.txt passes, /srv/w/../b.txt becomes /srv/b.txt and fails, and /srv/w2/a.txt fails.
	 */
	private static boolean isWithin(String dir, String path) throws IOException {
		File parent = new File(dir + ".").getParentFile();
		String base = (parent == null ? new File("") : parent).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/** whether images may be fetched from the host and port of url: the setting imagehosts lists them */
	private boolean isImageHost(URL url) {
		// Entries may be separated by spaces, commas, tabs or line breaks; when the setting is
		// absent, no host is allowed.
		String hosts = getInitParameter("imagehosts");
		String host = url.getHost() + ":" + (url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
		StringTokenizer st = new StringTokenizer(hosts == null ? "" : hosts, " ,\t\r\n");
		while(st.hasMoreTokens())
			if(st.nextToken().equalsIgnoreCase(host)) return true;
		return false;
	}

	/**
	 * Appends .txt and builds each world at most once per path while holding the worldMap lock, so
	 * two first requests for the same world share one server; returns null when the file does not
	 * exist.
	 */
	VMContainer getContainer(String s) {
		VMServer server = null;
		if(s != null) {
			s += ".txt";
			if((new File(s)).exists()) {
				synchronized (worldMap) {
					server = (VMServer) worldMap.get(s);
					if(server == null) {
						server = (VMServer) VMServer.make(new String[]{s});
						server.setOutput(lastInput);
						worldMap.put(s,server);
					}
				}
			}
		}
		return server;
	}

	/**
	 * Copies the request body byte by byte into the file at path. A failure while writing the file
	 * is logged, and the response is still sent.
	 */
	void doUpload(InputStream is, OutputStream os, ServletResponse response, String path) {
		try{
			BufferedInputStream in = new BufferedInputStream(is);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(os));
			try {
				File file = new File(path);
				BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(file));
				int c;
				while ((c = in.read()) != -1) {
					fout.write(c);
				}
				fout.flush();
				fout.close();
			} catch (Exception e) {
				lastInput.append("doUpload 1: "+e.toString()+"\n");
			}
			if(debug)
				requestProps.save(out, "debug");
			out.flush();
			out.close();
			response.flushBuffer();
		} catch (Exception e){
			lastInput.append("doUpload 2: "+e.toString()+"\n");
		}
	}

	/**
	 * Streams the file at path to the response without setting a content type; a missing file
	 * gives an empty body.
	 */
	void doImage(InputStream is, OutputStream os, ServletResponse response, String path) {
		try{
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(os));
			File file = new File(path);
			if(file.exists()) {
				int i = 0;
				BufferedInputStream fin = new BufferedInputStream(new FileInputStream(file));
				int c;
				while ((c = fin.read()) != -1) {
					out.write(c);
					++i;
				}
			}
			out.flush();
			out.close();
			response.flushBuffer();
		} catch (Exception e){
			lastInput.append("doImage : "+e.toString()+"\n");
		}
	}

	/**
	 * Reads from an http URL or from a local file, sets the content type from the suffix, then
	 * copies the bytes one at a time.
	 */
	public void serveImage(ServletRequest request, ServletResponse response, InputStream is, OutputStream os, String path)
			throws Exception
	{
		BufferedInputStream in = new BufferedInputStream(is);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(os));
		BufferedInputStream fin = null;
		int c;
		String q = path.toLowerCase();
		if(q.startsWith("http://")) {
			URLConnection uc = (new URL(path)).openConnection();
			// a listed host may not send the request on to another
			if(uc instanceof HttpURLConnection) ((HttpURLConnection)uc).setInstanceFollowRedirects(false);
			fin = new BufferedInputStream(uc.getInputStream());
		} else {
			File file = new File(path);
			if(file.exists()) {
				fin = new BufferedInputStream(new FileInputStream(file));
			}
		}
		// A missing local file leaves the response empty and without a content type.
		if(fin != null) {
			// The suffix test has no dot, so both a.gif and agif match.
			if(q.endsWith("gif")) {
				response.setContentType("image/gif");
			} else
			if(q.endsWith("jpeg") || q.endsWith("jpg")) {
				response.setContentType("image/jpeg");
			}
			int i = 0;
			try {
				while ((c = fin.read()) != -1) {
					out.write(c);
					++i;
				}
			} finally {
				fin.close();
			}
			// The length is the count of bytes copied; for example, a 1234-byte file gives 1234.
			response.setContentLength(i);
		}
		out.flush();
		out.close();
		response.flushBuffer();
	}

	void logRequestProperty(String prop, String def) {
		if(prop != null && def != null) {
			requestProps.put(prop, def);
		}
	}

	/**
	 * Parses the posted text into a new MIWorld tied to the space, then merges it into the live
	 * world; service calls this while holding the container lock.
	 */
	void getData(VMSpace space, String data) {
		MIWorld in = new MIWorld(space);
		in.receive(data);
		space.m_world.merge(in);
		System.gc();
	}

	/**
	 * Writes a plain key=value report; the lastInput value can run over several lines.
	 */
	void doInfo(ServletRequest request, ServletResponse response)
		throws IOException
	{
		println("begin info");
		ServletInputStream in = request.getInputStream();
		ServletOutputStream out = response.getOutputStream();
		DataOutputStream out2 = new DataOutputStream(new BufferedOutputStream(out));
		out2.writeBytes("protocol=" + request.getProtocol()+"\n");
		out2.writeBytes("udir=" + System.getProperty("user.dir")+"\n");
		out2.writeBytes("count=" + callCount+"\n");
		out2.writeBytes("entries="+ worldMap.size()+"\n");
		out2.writeBytes("lastInput="+ lastInput.toString()+"\n");
		out2.flush();
		response.flushBuffer();
		println("end info");
	}

	/**
	 * Lists each entry of the folder with its paths, existence and size; if list returns null, the
	 * error is caught and logged by service.
	 */
	void doDir(ServletRequest request, ServletResponse response, String dir)
		throws IOException
	{
		ServletInputStream in = request.getInputStream();
		ServletOutputStream out = response.getOutputStream();
		DataOutputStream out2 = new DataOutputStream(new BufferedOutputStream(out));
		File path = new File(dir);
		String[] names = path.list();
		out2.writeBytes("directory=" + dir+"\n");
		for(int i = 0; i < names.length; ++i) {
			File p = new File(dir + names[i]);
			out2.writeBytes("name="+p.getName()+" path="+p.getPath()+" abs="+p.getAbsolutePath()+" exists="+p.exists()+" size="+p.length()+"\n");
		}
		out2.flush();
		response.flushBuffer();
	}

	/**
	 * Clears lastInput, then streams the file at path to the response and records in lastInput
	 * whether it existed and how many bytes were written.
	 */
	void doTest(ServletRequest request, ServletResponse response, String path)
		throws IOException
	{
		lastInput.setLength(0);
		println("beging test");
		ServletInputStream in = request.getInputStream();
		ServletOutputStream out = response.getOutputStream();
		DataOutputStream out2 = new DataOutputStream(new BufferedOutputStream(out));
		File file = new File(path);
		if(file.exists()) {
			println("file " + path + " exists");
			int i = 0;
			BufferedInputStream fin = new BufferedInputStream(new FileInputStream(file));
			int c;
			while ((c = fin.read()) != -1) {
				out2.write(c);
				++i;
			}
			println("wrote " + i + " bytes");
		} else
			println("file " + path + " doesn't exist");
		out2.flush();
		out2.close();
		response.flushBuffer();
		println("end test");
	}

}
