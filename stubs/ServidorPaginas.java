// Stand-in web server for the host site that serves the form pages, not part of the library.
// Serves the files of one folder on 127.0.0.1 for GET and POST alike, since generarReporte
// always asks with POST. Usage: java stubs/ServidorPaginas.java PORT FOLDER
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ServidorPaginas {
	public static void main(String[] args) throws Exception {
		int puerto = Integer.parseInt(args[0]);
		Path carpeta = Paths.get(args[1]).toAbsolutePath().normalize();
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		servidor.createContext("/", intercambio -> {
			// The request body, if any, is read and ignored.
			intercambio.getRequestBody().readAllBytes();
			Path archivo = carpeta.resolve(intercambio.getRequestURI().getPath().substring(1)).normalize();
			byte[] contenido = null;
			int codigo = 404;
			if(archivo.startsWith(carpeta) && Files.isRegularFile(archivo)){
				contenido = Files.readAllBytes(archivo);
				codigo = 200;
				if(archivo.toString().endsWith(".html"))
					intercambio.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			}
			else
				contenido = "404 Not Found".getBytes();
			intercambio.sendResponseHeaders(codigo, contenido.length);
			try(OutputStream salida = intercambio.getResponseBody()){
				salida.write(contenido);
			}
		});
		servidor.start();
		System.out.println("Serving " + carpeta + " on http://127.0.0.1:" + puerto + "/");
	}
}
