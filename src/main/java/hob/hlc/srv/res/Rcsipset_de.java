package hob.hlc.srv.res;

import hob.tools.HashtableResourceBundle;

public class Rcsipset_de extends HashtableResourceBundle
{
	protected final void getContents()
	{
		put("\u0004","HOBLink Secure-Initialisierung gescheitert. ");
		put("\u0003","HOBLink Secure: ");
		put("\u0001"," Lesevorgang gescheitert. ");
		put("\u0002","Listener Socket kann nicht ge\u00f6ffnet werden: ");
		put("\u7000","Server gestartet. Warten auf Verbindung zu Port ");
		put("\u7001","Server kann nicht gestartet werden. ");
		put("\u7002","Accept-Schleife wurde verlassen");
		put("\u7003","Verbunden");
		put("\u7004","Trennen");
		put("\u7005","Datei mit Startoptionen nicht gefunden. Standardeinstellungen werden verwendet.");
		put("\u7006","TCP-Port ist belegt. Bitte pruefen ");
		put("\u7007","Log-Datei kann nicht geschrieben werden ");
		put("\u7008","Laden der EA-Server-Einstellungen");
		put("\u7009","Datum/Uhrzeit\tVorgangstyp\tIP-Adresse\tBesitzer             \tKommentar                     ");
		put("\u700a"," (EA-Server Konfiguration)");
		put("\u700b"," (EA-Server Logbuch/Statistik)");
		put("\u700c"," (Datei-Liste)");
		put("\u700d","Server beenden");
		put("\u700e"," - abgewiesen.");
		put("\u700f","Datei f\u00fcr Servereinstellungen wurde gespeichert.");
		put("\u7010","Verbindung wird getrennt wegen Zeit\u00fcberschreitung.");
		put("\u7011","Element angelegt: ");			
		put("\u7012","Element gel\u00f6scht: ");
		put("\u7013","Datei gespeichert: ");
		put("\u7014","Log-Datei initialisiert.");
		put("\u7015","E-Mail senden initialisiert.");
		put("\u7016","Datei lesen: ");
		put("\u7017","RADIUS-Server beenden.");
		put("\u7018","RADIUS-Server erfolgreich gestartet");
		put("\u7019","Authentifizierungs-RADIUS-Server: ");
		put("\u701a","RADIUS-Server ({0}:{1}) antwortete nicht innerhalb {2} Sekunden.");
		put("\u701b","Authentifizierung am RADIUS server: ");
		put("\u701c","Authentifizierung mittels SSL-Zertifikat schlug fehl");
		put("\u701d","Die Anmeldung muss \u00fcber eine SSL-Verbindung erfolgen.");
		put("\u701e","Beim Aufbau der aktuellen Verbindung wurde kein Client-Endzertifikat \u00fcbertragen. Dieser Fehler kann zweierlei Ursachen haben: entweder ein fehlendes g\u00fcltiges Zertifikat mit privatem Schl\u00fcssel auf dem Client oder die fehlende Anforderung des Zertifikats auf der Server-Seite.");
		put("\u701f","Die Verbindung wurde von der Gegenseite geschlossen.");
		put("\u7020","Weiterleitung der Verbindung zu LDAP Server");
		put("\u7021","Authentifizierung mittels Zertifikat war erfolgreich.");
		put("\u7022","Authentifizierung mittels Passticket wurde gestartet.");
		put("\u7023","Authentifizierung mittels Passticket war erfolgreich.");
		put("\u7024","Benutzer \"{0}\" wurde authentifiziert durch RADIUS.");			
		put("\u7025","Element {0} kopiert nach {1}");
		put("\u7026","Konfiguration von Element {0} kopiert nach {1}");
		put("\u7027","HOB RDVPN ist nicht freigeschaltet f\u00fcr den Benutzer ");

		// ADMIN RIGHTS
		put("\u7028","Remote Management...");
		put("\u7029","Logbuch konfigurieren...");
		
		put("\u7030","Das Element \"{0}\" ist Manager des Elements/der Elemente \"{1}\"");
		put("\u7031","Sie m\u00fcssen die Verlinkungen erst entfernen.");
		// ADMIN RIGHTS

		put("\u7032","Element l\u00f6schen: ");
		put("\u7033","Starten des WSP gescheitert");
		put("\u7034","WSP konnte nicht beendet werden");
	}
}
