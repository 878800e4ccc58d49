package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.zaltavex.config.GuardConfig;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the guard's update server: an HTTPS server for the host of the update URLs, reached
 * through the JVM's proxy settings (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT): the proxy on
 * PORT tunnels each CONNECT to it. Its key and certificate are made by keytool into KEYSTORE (password
 * changeit) when that file is missing; the guard's JVM trusts them with
 * -Djavax.net.ssl.trustStore=KEYSTORE -Djavax.net.ssl.trustStorePassword=changeit.
 * Answers a GET with the file under FOLDER at the request's path, 404 when there is none.
 * Closing the returned proxy socket stops the server.
 * Usage: UpdateServer PORT FOLDER KEYSTORE
 */
public class UpdateServer
{
	public static final String PASSWORD = "changeit";
	
	public static ServerSocket start(int port, String folder, String keystore) throws Exception
	{
		if (!new File(keystore).exists())
		{
			String host = new URL(GuardConfig.STRIX_SERVER_UPDATE_CHECK_URL).getHost();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "update", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-validity", "3650", "-keystore", keystore, "-storepass", PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool could not make " + keystore);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(KeyStore.getInstance(new File(keystore), PASSWORD.toCharArray()), PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange ->
		{
			Path file = Paths.get(folder, exchange.getRequestURI().getPath());
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody())
			{
				if (body != null)
					out.write(body);
			}
		});
		server.start();
		
		ServerSocket proxy = new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"));
		daemon(() ->
		{
			try
			{
				while (true)
				{
					Socket client = proxy.accept();
					daemon(() -> tunnel(client, server.getAddress().getPort()));
				}
			}
			catch (IOException e)
			{
				server.stop(0);
			}
		});
		return proxy;
	}
	
	private static void tunnel(Socket client, int serverPort)
	{
		try
		{
			// The CONNECT request names the host; every host goes to the one server.
			InputStream in = client.getInputStream();
			StringBuilder request = new StringBuilder();
			while (request.indexOf("\r\n\r\n") < 0)
			{
				int c = in.read();
				if (c < 0)
					throw new IOException("CONNECT request cut short");
				request.append((char) c);
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Socket inner = new Socket("127.0.0.1", serverPort);
			daemon(() -> pipe(inner, client));
			pipe(client, inner);
		}
		catch (IOException e)
		{
			try { client.close(); } catch (IOException ignored) { }
		}
	}
	
	private static void pipe(Socket from, Socket to)
	{
		try
		{
			from.getInputStream().transferTo(to.getOutputStream());
		}
		catch (IOException e)
		{
		}
		finally
		{
			try { from.close(); to.close(); } catch (IOException ignored) { }
		}
	}
	
	private static void daemon(Runnable task)
	{
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}
	
	public static void main(String... args) throws Exception
	{
		ServerSocket proxy = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Update server through proxy 127.0.0.1:" + proxy.getLocalPort() + " serving " + args[1]);
		// The server's threads are daemons: wait here until killed.
		Thread.currentThread().join();
	}
}
