package co.belverel.generador.reporte.utilidades;

/**
 * Rule keys compared with equals. CAMPOTEXTO and RADIO also serve as literal input type values
 * when searching; CHECK is searched as type "checkbox".
 */
public class Parametros {
	public static final String METODO_GET = "GET";
	public static final String METODO_POST = "POST";
	public static final String TIPO_CONTENIDO = "application/x-www-form-urlencoded";
	public static final String AREATEXTO = "textarea";
	public static final String CAMPOTEXTO = "text";
	public static final String SELECT = "select";
	public static final String RADIO = "radio";
	public static final String CHECK = "check";
	public static final String SPAN = "span";
	public static final String BOTON = "button";
	public static final String ENLACE = "link";
}
