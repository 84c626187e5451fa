package hob.hlc.srv.res;

import hob.tools.HashtableResourceBundle;

public class Rcsipset_es extends HashtableResourceBundle
{
	protected final void getContents()
	{
		put("\u0004","la inicializaci\u00f3n de HOBLink Secure ha fallado ");
		put("\u0003","HOBLink Secure: ");
		put("\u0001"," fallo de LECTURA ");
		put("\u0002","No pudo obtenerse un socket de lectura: ");
		put("\u7000","Servidor en ejecuci\u00f3n. Esperando conexi\u00f3n en el puerto ");
		put("\u7001","El servidor no puede ejecutarse. ");
		put("\u7002","Accept loop was left");
		put("\u7003","Conectarse");
		put("\u7004","Cerrar");
		put("\u7005","El archivo con las opciones de inicio no se ha encontrado. Usar configuraciones predeterminadas.");
		put("\u7006","Est\u00e1 ocupado el puerto TCP, por favor verifique ");
		put("\u7007","No se puede escribir el archivo de registro ");
		put("\u7008","Reescribir configuraciones del Servidor EA");
		put("\u7009","Fecha/Hora\tAcci\u00f3n\tDirecci\u00f3n IP\tPropietario                \tComentario                       ");
		put("\u700a"," (configuraci\u00f3n de Servidor EA)");
		put("\u700b"," (Archivo de configuraci\u00f3n/estad\u00edsticas de Servidor EA)");
		put("\u700c"," (lista de archivos)");
		put("\u700d","Apagar Servidor");
		put("\u700e"," - Acceso denegado.");
		put("\u700f","Ha sido guardado el archivo de configuraciones del servidor.");
		put("\u7010","La conexi\u00f3n ser\u00e1 cerrada debido a que el tiempo de espera ha sido excedido.");
		put("\u7011","Elemento creado: ");
		put("\u7012","Elemento eliminado: ");
		put("\u7013","Archivo guardado: ");
		put("\u7014","Archivo de registro inicializado.");
		put("\u7015", "Enviar e-mail inicializado."); 
		put("\u7016","Archivo le\u00eddo: ");
		put("\u7017","Terminar Servidor RADIUS.");
		put("\u7018","Ha sido iniciado el Servidor RADIUS");
		put("\u7019","Autenticando con el Servidor RADIUS: ");
		put("\u701a","El servidor RADIUS ({0}:{1}) no ha dado respuesta en gave {2} segundos.");
		put("\u701b","Autenticarse con el Servidor RADIUS: ");
		put("\u701c","Ha fallado la autenticaci\u00f3n a trav\u00e9s del certificado SSL");
		put("\u701d","El acceso debe ser concluido a trav\u00e9s de una conexi\u00f3n SSL.");
		put("\u701e","No se transfirieron certificados finales mientras se establec\u00eda la conexi\u00f3n actual. Este error pudo deberse a una de dos causas: no hay un certificado v\u00e1lido con una llave privada en el cliente, o el servidor no pidi\u00f3 un certificado.");
		put("\u701f","La conexi\u00f3n ha sido desconectada por el equipo remoto.");
		put("\u7020","Pasar la conexi\u00f3n a un servidor LDAP");
		put("\u7021","La autenticaci\u00f3n a trav\u00e9s del certificado fu\u00e9 exitosa.");
		put("\u7022","La autenticaci\u00f3n a trav\u00e9s de passticket ha comenzado.");
		put("\u7023","La autenticaci\u00f3n a trav\u00e9s del passticket fu\u00e9 exitosa.");
		put("\u7024","El usuario \"{0}\" se ha autenticado en el RADIUS.");			
		put("\u7025","El elemento {0} fue copiado a {1}");
		put("\u7026","La configuracion del elemento {0} fue copiada a {1}");
		put("\u7027","HOB RDVPN est\u00e1 desabilitado para el usuario ");

		// ADMIN RIGHTS
		put("\u7028","Administraci\u00f3n remota...");
		put("\u7029","Configurar logfile...");

		put("\u7030","El elemento \"{0}\" es manager del elemento(s) \"{1}\"");
		put("\u7031","Tiene que eliminar este enlace antes.");
		// ADMIN RIGHTS

		put("\u7032","Eliminar elemento: ");
		put("\u7033","Inicio de WSP fall\u00f3");
		put("\u7034","Finalizaci\u00f3n de WSP fall\u00f3");
	}
}
