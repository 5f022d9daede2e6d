/*
 * A mutable value object that holds five strings: a current label, and a destination label with
 * its class style, inline style and id. Each field has a plain getter and setter. Nothing is
 * derived or checked.
 */
package co.belverel.generador.reporte.vo;

public class EtiquetaVO {
	/**
	 * The only field not named for the destination; the other four describe the destination
	 * together.
	 */
	private String etiquetaActual;
	private String etiquetaDestino;
	private String estiloClassDestino;
	private String estiloInlineDestino;
	private String idDestino;	
	/**
	 * Values are stored as given, with no null or empty check.
	 */
	public EtiquetaVO(String etiquetaActual, String etiquetaDestino,
			String estiloClassDestino, String estiloInlineDestino,
			String idDestino) {
		super();
		this.etiquetaActual = etiquetaActual;
		this.etiquetaDestino = etiquetaDestino;
		this.estiloClassDestino = estiloClassDestino;
		this.estiloInlineDestino = estiloInlineDestino;
		this.idDestino = idDestino;
	}
	/**
	 * Setters overwrite the stored value with no checks, so an instance can change after
	 * construction, and every holder of the same reference sees the change.
	 */
	public void setEtiquetaActual(String etiquetaActual) {
		this.etiquetaActual = etiquetaActual;
	}
	public String getEtiquetaActual() {
		return etiquetaActual;
	}
	public void setEtiquetaDestino(String etiquetaDestino) {
		this.etiquetaDestino = etiquetaDestino;
	}
	public String getEtiquetaDestino() {
		return etiquetaDestino;
	}
	public void setEstiloClassDestino(String estiloClassDestino) {
		this.estiloClassDestino = estiloClassDestino;
	}
	public String getEstiloClassDestino() {
		return estiloClassDestino;
	}
	public void setEstiloInlineDestino(String estiloInlineDestino) {
		this.estiloInlineDestino = estiloInlineDestino;
	}
	public String getEstiloInlineDestino() {
		return estiloInlineDestino;
	}
	public void setIdDestino(String idDestino) {
		this.idDestino = idDestino;
	}
	public String getIdDestino() {
		return idDestino;
	}	 
}
