package standin;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the guard's update server, reached through the JVM's proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). Answers a GET for any host with the file
 * under FOLDER at the request's path, 404 when there is none.
 * Usage: UpdateServer PORT FOLDER
 */
public class UpdateServer
{
	public static HttpServer start(int port, String folder) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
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
		return server;
	}
	
	public static void main(String... args) throws Exception
	{
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Update server on 127.0.0.1:" + server.getAddress().getPort() + " serving " + args[1]);
	}
}
