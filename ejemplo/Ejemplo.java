import co.belverel.generador.reporte.principal.Generador;

/**
 * Example: renders the form page at a URL to a PDF in a folder, with the default rules and the
 * bundled stylesheet. Usage: java Ejemplo.java URL FOLDER
 */
public class Ejemplo {
	public static void main(String[] args) throws Exception {
		String nombreReporte = Generador.generarReporte(args[0], args[1], null, null);
		System.out.println(nombreReporte);
	}
}
