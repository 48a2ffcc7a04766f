// Part of the local stand-in servers (TranscribeServer, DriveServer): a JDK HttpServer on
// 127.0.0.1 with a working folder and the set of tokens it accepts.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class LoopbackServer
{
	protected final Set<String> mValidTokens = ConcurrentHashMap.newKeySet();
	protected final File mDir;
	private final HttpServer mServer;
	private final ExecutorService mHandlers = Executors.newCachedThreadPool();

	/** Starts on 127.0.0.1; port 0 takes a free port. */
	protected LoopbackServer(String dirPrefix, int port) throws IOException
	{
		mDir = Files.createTempDirectory(dirPrefix).toFile();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mHandlers);
		mServer.start();
	}

	protected abstract void handle(HttpExchange ex) throws IOException;

	/** Without a trailing slash. */
	public String baseUrl()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** The tokens accepted (live set, empty at start). */
	public Set<String> validTokens()
	{
		return mValidTokens;
	}

	public void stop()
	{
		mServer.stop(0);
		mHandlers.shutdownNow();
	}

	/** For main(): the arguments after the port are the valid tokens; prints the base URL. */
	protected void serve(String[] args)
	{
		mValidTokens.addAll(Arrays.asList(args).subList(Math.min(1, args.length), args.length));
		System.out.println(baseUrl());
	}

	protected static int port(String[] args)
	{
		return args.length > 0 ? Integer.parseInt(args[0]) : 0;
	}

	protected static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(body);
		}
	}

	protected static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buf = new byte[65536];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
	}
}
