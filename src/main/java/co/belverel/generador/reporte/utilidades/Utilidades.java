/*
 * Fetches a page over HTTP, normalizes it to XHTML with JTidy, parses it with jsoup, and strips
 * scripts, comments, images, meta tags, hidden inputs and elements hidden by inline style. The
 * other helpers find form controls by rule key and compute the text that stands in for each.
 * obtenerDocumento must run for each new page on a thread, since it resets that thread's record of
 * handled radio groups. obtenerValorElemento also changes the document: it removes unchecked
 * radios and some of their labels.
 */
package co.belverel.generador.reporte.utilidades;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.w3c.tidy.Tidy;

public class Utilidades {
	/**
	 * Radio group names already handled in the current document, kept per thread so concurrent
	 * reports don't share it. obtenerDocumento clears it for each new document.
	 */
	private static ThreadLocal<HashMap<String,Boolean>> hashMapRadioEvaluados = new ThreadLocal<HashMap<String,Boolean>>();
	/**
	 * Connect and read timeouts are 15 seconds each. The form-urlencoded content type is sent
	 * whatever the method.
	 */
	public static Document obtenerDocumento(String url, String metodo, List <String> parametrosPeticion) throws Exception {
		HttpURLConnection httpURLConnection = null;
		DataOutputStream dataOutputStream = null;
		InputStream inputStream = null;
		BufferedReader bufferedReader = null;
		StringBuffer stringBuffer = null;
		String linea = null;
		String codigoHtml = null;
		StringWriter stringWriter = null;
		httpURLConnection = (HttpURLConnection)new URL(url).openConnection();
		httpURLConnection.setConnectTimeout(15000);
		httpURLConnection.setReadTimeout(15000);
		httpURLConnection.setRequestMethod(metodo);
		httpURLConnection.setRequestProperty("Content-Type", Parametros.TIPO_CONTENIDO);
		httpURLConnection.setDoInput(true);
		httpURLConnection.setDoOutput(true);
		// For POST the body is opened and closed empty. getOutputStream needs setDoOutput(true),
		// which is set above, and would turn a GET into a POST, so GET opens no body.
		if(metodo.equals(Parametros.METODO_POST)){
			dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
			dataOutputStream.flush();
			dataOutputStream.close();
		}
		// The connection and the reader are released even when the server answers an error or
		// the read times out.
		try{
			inputStream = httpURLConnection.getInputStream();
			// InputStreamReader without a charset decodes with the platform default encoding.
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			stringBuffer = new StringBuffer();
			while ((linea = bufferedReader.readLine()) != null) {
				stringBuffer.append(linea);
				// readLine strips line terminators, so each line is rejoined with a single
				// carriage return.
				stringBuffer.append("\r");
			}
		}
		finally{
			httpURLConnection.disconnect();
			if(bufferedReader != null)
				bufferedReader.close();
		}
		// If getInputStream throws, for example on an error status, the exception propagates after
		// the finally block and this point is never reached.
		codigoHtml = stringBuffer.toString();
		stringWriter = new StringWriter();
		Tidy tidy = new Tidy();
		// Tidy emits XHTML, drops comments, merges styles, replaces presentational markup with
		// CSS, and writes output even when the input has errors, with warnings silenced.
		tidy.setXHTML(true);
		tidy.setHideComments(true);
		tidy.setJoinStyles(true);
		tidy.setMakeClean(true);
		tidy.setForceOutput(true);
		tidy.setShowWarnings(false);
		tidy.parse(new StringReader(codigoHtml), stringWriter);
		Document documento = Jsoup.parse(stringWriter.toString());
		// The radio record is cleared here, so groups handled for a previous page on this thread
		// do not suppress radios with the same name.
		hashMapRadioEvaluados.remove();
		eliminarElementosInnecesarios(documento);
		return documento;
	}

	/**
	 * Matching by type attribute value catches any element carrying that value, not only inputs.
	 * An empty document or an unrecognised key yields null; CHECK searches type "checkbox".
	 */
	public static Elements buscarElementos(Document documento, String tipoElemento) throws Exception {
		Elements elementos = null;
		if(documento != null
				&& documento.childNodes() != null
				&& documento.childNodes().size() > 0){
			if(tipoElemento.equals(Parametros.CAMPOTEXTO)){
				elementos = documento.getElementsByAttributeValue("type", "text");
			}
			else if(tipoElemento.equals(Parametros.AREATEXTO)){
				elementos = documento.getElementsByTag(Parametros.AREATEXTO);
			}
			else if(tipoElemento.equals(Parametros.SELECT)){
				elementos = documento.getElementsByTag(Parametros.SELECT);
			}
			else if(tipoElemento.equals(Parametros.CHECK)){
				elementos = documento.getElementsByAttributeValue("type", "checkbox");
			}
			else if(tipoElemento.equals(Parametros.RADIO)){
				elementos = documento.getElementsByAttributeValue("type", "radio");
			}
			else if(tipoElemento.equals(Parametros.BOTON)){
				// The button rule gathers elements of type button, then submit, then reset into
				// one list.
				elementos = documento.getElementsByAttributeValue("type", "button");
				if(elementos == null)
					elementos = documento.getElementsByAttributeValue("type", "submit");
				else
					elementos.addAll(documento.getElementsByAttributeValue("type", "submit"));
				
				if(elementos == null)
					elementos = documento.getElementsByAttributeValue("type", "reset");
				else
					elementos.addAll(documento.getElementsByAttributeValue("type", "reset"));
			}
			else if(tipoElemento.equals(Parametros.ENLACE)){
				elementos = documento.getElementsByTag("a");
			}
		}
		return elementos;
	}

	/**
	 * Text fields and textareas return their value. Selects return the selected option's text or
	 * "--". Radios always return null. Any other key, checkbox included, returns "--".
	 */
	public static String obtenerValorElemento(Document documento, Element elemento, String tipoElemento) throws Exception {
		String valorElemento = null;
		String valorPropiedadName = null;
		if(tipoElemento.equals(Parametros.CAMPOTEXTO)
				|| tipoElemento.equals(Parametros.AREATEXTO)){
			// An empty value becomes a single space, so "" gives " " and the span still has
			// content.
			valorElemento = elemento.val();
			if(valorElemento == null
					|| valorElemento.equals(null)
					|| valorElemento.equals(""))
				valorElemento = " ";
		}
		else if(tipoElemento.equals(Parametros.SELECT)){
			List<Node> listaNode = null;
			listaNode = elemento.childNodes();
			if(listaNode != null
					&& listaNode.size() > 0){
				// The first option with a selected attribute decides the value. If options exist
				// but none is selected, the last unselected one sets "--". A select with no child
				// nodes returns null.
				for(Node nodeOption : listaNode){
					if(nodeOption.nodeName().toLowerCase().equals("option")){
						if(nodeOption.hasAttr("selected")){
							if(nodeOption.childNodes() != null
									&& nodeOption.childNodes().size() == 1){
								// Only a selected option with exactly one child node is read, via
								// that child's "text" attribute; any other child count gives "--".
								valorElemento = nodeOption.childNodes().get(0).attr("text");
								break;
							}
							else{
								valorElemento = "--";
								break;
							}
						}
						else{
							valorElemento = "--";
						}
					}
				}
			}
		}
		else if(tipoElemento.equals(Parametros.RADIO)){
			// A group is handled once per name: the first radio seen records it, and later radios
			// of the same name return null at once. A radio without a name is skipped.
			boolean evaluarRadio = true;
			String idRadio = null;
			valorPropiedadName = elemento.attr("name");
			if(valorPropiedadName != null
					&& !valorPropiedadName.equals(null)
					&& !valorPropiedadName.equals("")){
				if(hashMapRadioEvaluados.get() != null
						&& hashMapRadioEvaluados.get().size() > 0
						&& hashMapRadioEvaluados.get().get(valorPropiedadName) != null)
					evaluarRadio = false;
				
				if(evaluarRadio){
					Elements elementosRadio = null;
					if(hashMapRadioEvaluados.get() == null
							|| hashMapRadioEvaluados.get().equals(null))
						hashMapRadioEvaluados.set(new HashMap<String, Boolean>());
					hashMapRadioEvaluados.get().put(valorPropiedadName, true);
					elementosRadio = documento.getElementsByAttributeValue("name", valorPropiedadName);
					if(elementosRadio != null
							&& elementosRadio.size() > 0){
						for(Element elementoRadio : elementosRadio){
							// Each unchecked radio is removed. Its label goes too, but only when
							// exactly one element points to its id through "for" and that element
							// has a single child node.
							if(!elementoRadio.hasAttr("checked")){
								idRadio = elementoRadio.attr("id");
								if(idRadio != null
										&& !idRadio.equals(null)
										&& !idRadio.equals("")){
									Elements elementosLabelRadio = documento.getElementsByAttributeValue("for", idRadio);
									if(elementosLabelRadio != null
											&& elementosLabelRadio.size() == 1
											&& elementosLabelRadio.get(0).childNodes() != null
											&& elementosLabelRadio.get(0).childNodes().size() == 1){
										elementosLabelRadio.get(0).remove();
									}
								}
								elementoRadio.remove();
							}
						}
					}
				}
			}
		}
		else
			valorElemento = "--";
		return valorElemento;
	}

	/**
	 * Comments and scripts are collected during the walk and removed afterwards, since removing
	 * them mid-walk would change the child lists being iterated.
	 */
	public static void eliminarElementosInnecesarios(Document documento) throws Exception {
		Elements elementos = documento.getAllElements();
		List<Node> listaNodosComentarios = new ArrayList<Node>();
		Iterator<Element> iteradorScripts;
		Iterator<Element> iteradorEntradasOcultas;
		Iterator<Element> iteradorImagenes;
		Iterator<Element> iteradorAccion;
		Iterator<Element> iteradorMeta;
		Iterator<Element> iteradorEstilos;
		
		Elements scripts = new Elements();
		// All selections are taken before any removal, so each list reflects the tree as it was
		// before cleanup.
		Elements images = documento.getElementsByTag("img");
		// Hidden inputs are removed. Elements with an action attribute keep it, blanked.
		Elements entradasOcultas = documento.getElementsByAttributeValue("type", "hidden");
		Elements elementosAccion = documento.getElementsByAttribute("action");
		Elements elementosMeta = documento.getElementsByTag("meta");
		// Removes any element whose inline style holds display:none, along with its whole subtree.
		Elements elementosOcultos = documento.select("*[style~=(?i)display\\s*:\\s*none]");
		if(elementos != null
				&& elementos.size() > 0){
			for(Element elemento : elementos){
				if(elemento.tagName().toLowerCase().equals("script")){
					scripts.add(elemento);
				}
				List<Node> nodos = elemento.childNodes();
				if(nodos != null
						&& nodos.size() > 0){
					for(Node nodo : nodos){
						if (nodo instanceof Comment) {
							listaNodosComentarios.add(nodo);
						}
					}
				}
			}
		}
		if(listaNodosComentarios != null
				&& listaNodosComentarios.size() > 0){
			for(Node nodoComentario : listaNodosComentarios){
				nodoComentario.remove();
			}
		}

		if(entradasOcultas != null
				&& entradasOcultas.size() > 0){
			iteradorEntradasOcultas = entradasOcultas.iterator();
			while(iteradorEntradasOcultas.hasNext()){
				Element elementoEliminar = iteradorEntradasOcultas.next();
				elementoEliminar.remove();
			}
		}

		if(scripts != null
				&& scripts.size() > 0){
			iteradorScripts = scripts.iterator();
			while(iteradorScripts.hasNext()){
				Element elementoEliminar = iteradorScripts.next();
				elementoEliminar.remove();
			}
		}

		if(images != null
				&& images.size() > 0){
			iteradorImagenes = images.iterator();
			while(iteradorImagenes.hasNext()){
				Element elementoEliminar = iteradorImagenes.next();
				elementoEliminar.remove();
			}

		}
		if(elementosAccion != null
				&& elementosAccion.size() > 0){
			iteradorAccion = elementosAccion.iterator();
			while(iteradorAccion.hasNext()){
				Element elementoAccion = iteradorAccion.next();
				// The action attribute is set to an empty value rather than removed.
				elementoAccion.attr("action", "");
			}
		}
		
		if(elementosMeta != null
				&& elementosMeta.size() > 0){
			iteradorMeta = elementosMeta.iterator();
			while(iteradorMeta.hasNext()){
				Element elementoEliminar = iteradorMeta.next();
				elementoEliminar.remove();
			}
		}
		
		if(elementosOcultos != null
				&& elementosOcultos.size() > 0){
			iteradorEstilos = elementosOcultos.iterator();
			while(iteradorEstilos.hasNext()){
				Element elementoEliminar = iteradorEstilos.next();
				elementoEliminar.remove();
			}
		}
	}
}
