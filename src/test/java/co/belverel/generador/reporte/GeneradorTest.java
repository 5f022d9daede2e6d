/*
 * Tests the PDF report and its helper steps against pages served by an in-process HTTP server on a
 * free loopback port. The server starts once for the class and serves pages from a map keyed by
 * request path. Each request stores its HTTP method in a shared static field, so a test can check
 * which method the last fetch used. Each test writes into a fresh temporary folder and reads
 * generated PDFs back with iText text extraction.
 */
package co.belverel.generador.reporte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.belverel.generador.reporte.principal.Generador;
import co.belverel.generador.reporte.utilidades.Parametros;
import co.belverel.generador.reporte.utilidades.Utilidades;
import co.belverel.generador.reporte.vo.EtiquetaVO;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the report and its steps against pages served by a server of the test's own on 127.0.0.1.
 */
public class GeneradorTest {
	private static HttpServer servidor;
	private static String urlBase;
	/**
	 * Written by the server's handler thread and read by the tests, so it only reflects the most
	 * recent request.
	 */
	private static String ultimoMetodo;
	/**
	 * Only paths put into this map before the server starts are served.
	 */
	private static final Map<String, byte[]> paginas = new HashMap<String, byte[]>();

	/**
	 * A new folder is created for each test and removed afterwards, so report names and file
	 * counts never carry over between tests.
	 */
	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	@BeforeClass
	public static void iniciarServidor() throws Exception {
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		paginas.put("/formulario.html", Files.readAllBytes(Paths.get("ejemplo/formulario.html")));
		paginas.put("/controles.html", ("<html><body><form>"
				+ "<input type=\"text\" name=\"vacio\" value=\"\" />"
				+ "<select name=\"ciudad\"><option>Bogota</option><option>Cali</option></select>"
				+ "<input type=\"checkbox\" name=\"acepto\" />"
				+ "</form></body></html>").getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the system pick any free port, and a backlog of 0 uses the system default.
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servidor.createContext("/", intercambio -> {
			ultimoMetodo = intercambio.getRequestMethod();
			byte[] contenido = paginas.get(intercambio.getRequestURI().getPath());
			intercambio.sendResponseHeaders(200, contenido.length);
			try(OutputStream salida = intercambio.getResponseBody()){
				salida.write(contenido);
			}
		});
		servidor.start();
		// Built from the port actually bound, since it is not known until the server starts.
		urlBase = "http://127.0.0.1:" + servidor.getAddress().getPort();
	}

	@AfterClass
	public static void detenerServidor() {
		servidor.stop(0);
	}

	/**
	 * iText numbers pages from 1, and a newline after each page keeps words on adjacent pages from
	 * running together.
	 */
	private String leerTexto(File pdf) throws Exception {
		PdfReader lector = new PdfReader(pdf.getPath());
		String texto = "";
		for(int pagina = 1; pagina <= lector.getNumberOfPages(); pagina++)
			texto += PdfTextExtractor.getTextFromPage(lector, pagina) + "\n";
		lector.close();
		return texto;
	}

	@Test
	public void reporteConReglasPorDefecto() throws Exception {
		// The second report of the same page in the same run must give the same result.
		for(int vez = 0; vez < 2; vez++){
			String nombreReporte = Generador.generarReporte(urlBase + "/formulario.html", carpeta.getRoot().getPath(), null, null);
			// The report fetches the page with POST, unlike the plain GET fetch tested below.
			assertEquals("POST", ultimoMetodo);
			File pdf = new File(carpeta.getRoot(), nombreReporte + ".pdf");
			// The name is "reporte" followed by digits, and the file on disk has that name plus
			// ".pdf".
			assertTrue(nombreReporte.matches("reporte\\d+") && pdf.isFile());
			String texto = leerTexto(pdf);
			// Every string in the first list must appear in the extracted text, and no string in
			// the second list may appear.
			for(String visible : new String[]{"Ana Torres", "Medellin", "Empresa", "Acepto: --", "Entrega en la tarde"})
				assertTrue(visible + " in " + texto, texto.contains(visible));
			for(String oculto : new String[]{"Hogar", "Bogota", "Ayuda", "Enviar", "SCRIPT_TEXT", "Oculto"})
				assertFalse(oculto + " in " + texto, texto.contains(oculto));
		}
	}

	@Test
	public void reporteConReglasYEstiloDelLlamador() throws Exception {
		// Courier comes from the class, bold from the id and italic from the inline style.
		String css = ".valorCampo { font-family: Courier; } #campoNombre { font-weight: bold; }";
		// Text fields get a div with a class, inline style and id. The select rule has only nulls,
		// and the assertions below expect no select value in the PDF.
		String nombreReporte = Generador.generarReporte(urlBase + "/formulario.html", carpeta.getRoot().getPath(),
				Arrays.asList(new EtiquetaVO(Parametros.CAMPOTEXTO, "div", "valorCampo", "font-style: italic", "campoNombre"),
						new EtiquetaVO(Parametros.SELECT, null, null, null, null)),
				new ByteArrayInputStream(css.getBytes(StandardCharsets.UTF_8)));
		File pdf = new File(carpeta.getRoot(), nombreReporte + ".pdf");
		String texto = leerTexto(pdf);
		assertTrue(texto, texto.contains("Ana Torres"));
		assertFalse(texto, texto.contains("Medellin") || texto.contains("Bogota"));
		// Reading the bytes as ISO-8859-1 maps each byte to one character, so the font name can be
		// found in the raw PDF. Bold plus oblique Courier shows that the class, id and inline
		// style were all applied.
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).contains("/Courier-BoldOblique"));
	}

	@Test
	public void destinoInvalidoRechazado() throws Exception {
		File archivo = carpeta.newFile("archivo.txt");
		// The three cases are an empty path, a null path and an existing regular file, and each
		// must return null.
		for(String destino : new String[]{"", null, archivo.getPath()})
			assertNull(Generador.generarReporte(urlBase + "/formulario.html", destino, null, null));
		// Only archivo.txt remains, so none of the rejected calls wrote any output.
		assertEquals(1, carpeta.getRoot().list().length);
	}

	@Test
	public void obtenerDocumentoLimpioConGet() throws Exception {
		Document documento = Utilidades.obtenerDocumento(urlBase + "/formulario.html", Parametros.METODO_GET, null);
		assertEquals("GET", ultimoMetodo);
		assertTrue(documento.select("script, img, input[type=hidden], meta").isEmpty());
		// Only display:none hides an element; "none" in another property keeps it.
		assertTrue(documento.text().contains("Sin borde") && !documento.text().contains("Oculto"));
		for(Element elemento : documento.getAllElements())
			for(Node nodo : elemento.childNodes())
				assertFalse(nodo instanceof Comment);
		// The form's action attribute is expected to be emptied.
		assertEquals("", documento.getElementsByTag("form").attr("action"));
	}

	@Test
	public void buscarYLeerControles() throws Exception {
		Document documento = Utilidades.obtenerDocumento(urlBase + "/controles.html", Parametros.METODO_POST, null);
		Elements campos = Utilidades.buscarElementos(documento, Parametros.CAMPOTEXTO);
		// An empty text value is read as a single space.
		assertEquals(" ", Utilidades.obtenerValorElemento(documento, campos.get(0), Parametros.CAMPOTEXTO));
		Elements selects = Utilidades.buscarElementos(documento, Parametros.SELECT);
		// A select with no selected option reads as "--".
		assertEquals("--", Utilidades.obtenerValorElemento(documento, selects.get(0), Parametros.SELECT));
		Elements checks = Utilidades.buscarElementos(documento, Parametros.CHECK);
		assertEquals("acepto", checks.get(0).attr("name"));
		// Radio groups handled for a document in another thread don't mark this document's groups.
		Document primero = Utilidades.obtenerDocumento(urlBase + "/formulario.html", Parametros.METODO_POST, null);
		FutureTask<Object> otroHilo = new FutureTask<Object>(() -> {
			Document segundo = Utilidades.obtenerDocumento(urlBase + "/formulario.html", Parametros.METODO_POST, null);
			for(Element radio : Utilidades.buscarElementos(segundo, Parametros.RADIO))
				Utilidades.obtenerValorElemento(segundo, radio, Parametros.RADIO);
			return null;
		});
		new Thread(otroHilo).start();
		// get waits for the other thread and rethrows any exception it threw.
		otroHilo.get();
		for(Element radio : Utilidades.buscarElementos(primero, Parametros.RADIO))
			assertNull(Utilidades.obtenerValorElemento(primero, radio, Parametros.RADIO));
		// For Elements, jsoup's attr returns the value from the first matched element that has the
		// attribute.
		assertEquals("tipoEmpresa", Utilidades.buscarElementos(primero, Parametros.RADIO).attr("id"));
	}
}
