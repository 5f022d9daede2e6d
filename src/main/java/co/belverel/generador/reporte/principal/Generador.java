/*
 * Turns a web page into a PDF snapshot of its form. It fetches and cleans the page through
 * Utilidades, applies tag rules that replace form controls with text spans or drop them, then
 * renders the rewritten HTML into a letter-size PDF with iText XMLWorker. generarReporte chooses
 * the caller's rules or the defaults, generarPdf checks the destination and rewrites the jsoup
 * tree in place, and generarPdfItext writes the file. A failed destination, rule or document check
 * prints a message and yields null; network, I/O and parsing errors propagate as exceptions.
 */
package co.belverel.generador.reporte.principal;

import co.belverel.generador.reporte.utilidades.Parametros;
import co.belverel.generador.reporte.utilidades.Utilidades;
import co.belverel.generador.reporte.vo.EtiquetaVO;

import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorker;
import com.itextpdf.tool.xml.XMLWorkerHelper;
import com.itextpdf.tool.xml.css.CssFile;
import com.itextpdf.tool.xml.css.StyleAttrCSSResolver;
import com.itextpdf.tool.xml.html.CssAppliers;
import com.itextpdf.tool.xml.html.CssAppliersImpl;
import com.itextpdf.tool.xml.html.Tags;
import com.itextpdf.tool.xml.parser.XMLParser;
import com.itextpdf.tool.xml.pipeline.css.CSSResolver;
import com.itextpdf.tool.xml.pipeline.css.CssResolverPipeline;
import com.itextpdf.tool.xml.pipeline.end.PdfWriterPipeline;
import com.itextpdf.tool.xml.pipeline.html.HtmlPipeline;
import com.itextpdf.tool.xml.pipeline.html.HtmlPipelineContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class Generador {


	@SuppressWarnings("deprecation")
	public static String generarReporte(String url, String rutaDestinoReporte, List<EtiquetaVO> listaEtiquetaVO, InputStream inputStreamCss) throws Exception {
		List<EtiquetaVO> listaReglas = null;
		Document documento = null;
		// The page is always fetched with POST and no parameters, before any destination check, so
		// a network error is thrown even when the folder is invalid.
		documento = Utilidades.obtenerDocumento(url, Parametros.METODO_POST, null);
		
		// A null or empty list falls back to the defaults; a non-empty list replaces them
		// entirely, with no merging.
		if(listaEtiquetaVO != null && listaEtiquetaVO.size() > 0)
			listaReglas = listaEtiquetaVO;
		else
			listaReglas = obtenerReglasDefecto();
		
		// Yields the generated file name without folder or ".pdf" extension, or null when a check
		// in generarPdf fails.
		return generarPdf(rutaDestinoReporte, listaReglas, documento, inputStreamCss);
	}

	/**
	 * Text fields, selects, radios, checkboxes and textareas become spans with class
	 * "formulario_inputTextFormulario". Buttons and links get no destination tag, which makes
	 * generarPdf remove them. Rules run in list order, so the textarea rule runs last.
	 */
	private static List<EtiquetaVO> obtenerReglasDefecto() throws Exception {
		List<EtiquetaVO> listaEtiquetaVO = null;
		listaEtiquetaVO = new ArrayList<EtiquetaVO>();
		
		EtiquetaVO etiquetaVOReemplazarInput = new EtiquetaVO(Parametros.CAMPOTEXTO, Parametros.SPAN, "formulario_inputTextFormulario", null, null);
		EtiquetaVO etiquetaVOReemplazarSelect = new EtiquetaVO(Parametros.SELECT, Parametros.SPAN, "formulario_inputTextFormulario", null, null);
		EtiquetaVO etiquetaVOReemplazarRadio = new EtiquetaVO(Parametros.RADIO, Parametros.SPAN, "formulario_inputTextFormulario", null, null);
		EtiquetaVO etiquetaVOReemplazarCheck = new EtiquetaVO(Parametros.CHECK, Parametros.SPAN, "formulario_inputTextFormulario", null, null);
		EtiquetaVO etiquetaVOReemplazarTextArea = new EtiquetaVO(Parametros.AREATEXTO, Parametros.SPAN, "formulario_inputTextFormulario", null, null);
		EtiquetaVO etiquetaVOEliminarBoton = new EtiquetaVO(Parametros.BOTON, null, null, null, null);
		EtiquetaVO etiquetaVOEliminarEnlace = new EtiquetaVO(Parametros.ENLACE, null, null, null, null);
		
		listaEtiquetaVO.add(etiquetaVOReemplazarInput);
		listaEtiquetaVO.add(etiquetaVOReemplazarSelect);
		listaEtiquetaVO.add(etiquetaVOReemplazarRadio);
		listaEtiquetaVO.add(etiquetaVOReemplazarCheck);
		listaEtiquetaVO.add(etiquetaVOEliminarBoton);
		listaEtiquetaVO.add(etiquetaVOEliminarEnlace);
		listaEtiquetaVO.add(etiquetaVOReemplazarTextArea);

		return listaEtiquetaVO;
	}

	/**
	 * Each nested check prints its own error and leaves the result null. Only when all pass is the
	 * tree rewritten and the PDF written.
	 */
	private static String generarPdf(String rutaDestino, List<EtiquetaVO> listaEtiquetaVO, Document documento, InputStream inputStreamCss) throws Exception {
		Elements elementos = null;
		String nombreReporte = null;
		File file = null;
		if(rutaDestino != null
				&& !rutaDestino.equals(null)
				&& !rutaDestino.equals("")){
			file = new File(rutaDestino);
			if(file.isDirectory()){
				if(file.canWrite()){
					if(listaEtiquetaVO != null
							&& listaEtiquetaVO.size() > 0){
						if(documento != null
								&& documento.childNodes() != null
								&& documento.childNodes().size() > 0){
							// Every rule works on the same tree as it changes, so a rule only sees
							// elements that earlier rules left in place.
							for(EtiquetaVO etiquetaVO : listaEtiquetaVO){
								if(etiquetaVO.getEtiquetaActual() != null
										&& !etiquetaVO.getEtiquetaActual().equals(null)){
									// A key that buscarElementos does not recognise yields null,
									// and the rule is skipped.
									elementos = Utilidades.buscarElementos(documento, etiquetaVO.getEtiquetaActual());
									if(elementos != null
											&& elementos.size() > 0){
										for(Element elementoActual : elementos){
											String valorElemento = null;
											// A rule with a null or empty destination tag removes
											// every matched element instead of replacing it.
											if(etiquetaVO.getEtiquetaDestino() != null
													&& !etiquetaVO.getEtiquetaDestino().equals(null)
													&& !etiquetaVO.getEtiquetaDestino().equals("")){


												// A null value leaves the element untouched. For
												// radios this is the only outcome: the checked radio
												// stays in place, while obtenerValorElemento has
												// already removed the unchecked ones of its group.
												valorElemento = Utilidades.obtenerValorElemento(documento, elementoActual, etiquetaVO.getEtiquetaActual());
												if(valorElemento != null
														&& !valorElemento.equals(null)){
													// The replacement uses the document's base URI and
													// holds the value text followed by a br child.
													Element elementoDestino = new Element(Tag.valueOf(etiquetaVO.getEtiquetaDestino()), documento.baseUri());
													elementoDestino.appendText(valorElemento);
													elementoDestino.appendElement("br");
													// Without a class in the rule, the span still gets
													// "formulario_inputTextFormulario", so the default
													// stylesheet can style it.
													if(etiquetaVO.getEstiloClassDestino() != null
															&& !etiquetaVO.getEstiloClassDestino().equals(null)
															&& !etiquetaVO.getEstiloClassDestino().equals(""))
														elementoDestino.addClass(etiquetaVO.getEstiloClassDestino());
													else
														elementoDestino.addClass("formulario_inputTextFormulario");

													if(etiquetaVO.getEstiloInlineDestino() != null
															&& !etiquetaVO.getEstiloInlineDestino().equals(null)
															&& !etiquetaVO.getEstiloInlineDestino().equals(""))
														elementoDestino.attr("style", etiquetaVO.getEstiloInlineDestino());

													if(etiquetaVO.getIdDestino() != null
															&& !etiquetaVO.getIdDestino().equals(null)
															&& !etiquetaVO.getIdDestino().equals(""))
														elementoDestino.attr("id", etiquetaVO.getIdDestino());


													// replaceWith keeps the new element at the
													// original's position within its parent.
													elementoActual.replaceWith(elementoDestino);
												}
											}
											else
												elementoActual.remove();
										}
									}
								}
							}
							// The separator is added because generarPdfItext concatenates folder
							// and file name directly; "/out" becomes "/out/" and then
							// "/out/reporte<millis>.pdf".
							if(!rutaDestino.endsWith(File.separator))
								rutaDestino += File.separator;
							nombreReporte = generarPdfItext(rutaDestino, documento, inputStreamCss);
						}
						else
							System.out.println("ERROR: EL DOCUMENTO NO TIENE ELEMENTOS HIJOS");
					}
					else
						System.out.println("ERROR: NO EXISTEN REGLAS DEFINIDAS PARA GENERARA EL REPORTE.");

				}
				else
					System.out.println("ERROR: NO SE PUEDE ESCRIBIR EN EL DESTINO ESPECIFICADO.");
			}
			else
				System.out.println("ERROR: LA RUTA DE DESTINO NO ES UN DIRECTORIO VALIDO.");
		}
		else
			System.out.println("ERROR: SE DEBE ESPECIFICAR UNA RUTA DE DESTINO.");
		
		return nombreReporte;
	}

	/**
	 * The file name comes from the current time in milliseconds. The tree is serialized to HTML,
	 * then passed through a chain of CSS resolution, HTML tag processing and PDF writing.
	 */
	private static String generarPdfItext(String rutaDestino, Document documento, InputStream inputStreamCss) throws Exception  {
		String codigoHtml = documento.outerHtml();
		String nombreArchivo = "reporte" + new Date().getTime();
		FileOutputStream fileOutputStream = new FileOutputStream(rutaDestino + nombreArchivo + ".pdf");
		InputStream inputStream = null;    		
		try{
			XMLWorkerHelper instance = XMLWorkerHelper.getInstance();
			// With no stylesheet given, a classpath resource is read and parsed as CSS even though
			// its name ends in ".properties".
			if(inputStreamCss != null)
				inputStream = inputStreamCss;
			else
				inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("co/belverel/generador/reporte/recursos/estilo.properties");
			CSSResolver cssResolver = new StyleAttrCSSResolver();
			CssFile cssFile = instance.getCSS(inputStream);
			cssResolver.addCss(cssFile);

			// The iText document must be open before parsing, because PdfWriterPipeline writes
			// elements into it as they arrive.
			com.itextpdf.text.Document documentXmlWorker = new com.itextpdf.text.Document(PageSize.LETTER);
			PdfWriter pdfWriterXmlworker = PdfWriter.getInstance(documentXmlWorker, fileOutputStream);
			documentXmlWorker.open();

			CssAppliers cssAppliers = new CssAppliersImpl();
			HtmlPipelineContext htmlPipelineContext = new HtmlPipelineContext(cssAppliers);
			htmlPipelineContext.setTagFactory(Tags.getHtmlTagProcessorFactory());
			PdfWriterPipeline pdfWriterPipeline = new PdfWriterPipeline(documentXmlWorker, pdfWriterXmlworker);
			HtmlPipeline htmlPipeline = new HtmlPipeline(htmlPipelineContext, pdfWriterPipeline);

			CssResolverPipeline cssResolverPipeline = new CssResolverPipeline(cssResolver, htmlPipeline);

			// The true flag puts XMLWorker in HTML mode, so tags are handled as HTML rather than
			// arbitrary XML.
			XMLWorker xmlWorker = new XMLWorker(cssResolverPipeline, true);        		
			XMLParser xmlParser = new XMLParser(xmlWorker);

			xmlParser.parse(new StringReader(codigoHtml));
		
			// Closing the iText document is what finishes the PDF content in the output stream.
			documentXmlWorker.close();
		}
		finally{
			// The PDF file is closed even when parsing fails. This also closes a stream the
			// caller passed in, so the caller cannot reuse it afterwards.
			fileOutputStream.close();
			if(inputStream != null)
				inputStream.close();
		}
		
		return nombreArchivo;
		
	}
}
