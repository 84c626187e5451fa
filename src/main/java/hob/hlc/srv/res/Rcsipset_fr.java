package hob.hlc.srv.res;

import hob.tools.HashtableResourceBundle;

/**
 * This class is the FRENCH-Language resource of the HOBLink Secure Connect Server
 */
public class  Rcsipset_fr extends HashtableResourceBundle
{
// The Resources follow here
protected final void getContents()
{
  put("\u0004","Initialisation de HOBLink Secure a échoué. ");
  put("\u0003","HOBLink Secure: ");
  put("\u0001"," Lecture impossible. ");
  put("\u0002","Impossible d´ouvrir 'Listener Socket': ");
  put("\u7000","Serveur tourne. Attente de connexion sur port ");
  put("\u7001","Server ne peut pas démarrer. ");
  put("\u7002","Accept loop was left");
  put("\u7003","Connecté");
  put("\u7004","Séparer");
  put("\u7005","Fichier d´options de démarrage inaccessible.\n"+
               "Valeurs de défaut ont été utilisées.");
  put("\u7006","Port TCP occupé. Veuillez vérifier.");
  put("\u7007","Écriture de journal impossible ");
  put("\u7008","Lecture de paramètres de serveur EA");
  put("\u7009","Date/Heure\tAction\tAdresse IP\tPossesseur             \tCommentaire                     ");
  put("\u700a", " (Paramétrage serveur EA)");
  put("\u700b", " (Journal/Statistique serveur EA)");
  put("\u700c", " (Liste de fichiers)");
  put("\u700d", "Terminer serveur");
  put("\u700e", " - refusé.");
  put("\u700f", "Fichier de paramètres serveur a été enregistré.");
  put("\u7010", "Connexion est séparée - temps d´attente a écoulé.");
  put("\u7011", "Élément créé: ");
  put("\u7012", "Élément supprimé: ");
  put("\u7013", "Fichier enregistré: ");
  put("\u7014", "Journal initialisé.");
  put("\u7015", "Envoi e-mail initialisé.");
  put("\u7016", "Lire fichier: ");
  put("\u7017", "Terminer serveur RADIUS.");
  put("\u7018", "Serveur RADIUS a démarré avec succès");
  put("\u7019", "Serveur d´authentification RADIUS: ");
  put("\u701a", "Serveur RADIUS ({0}:{1}) n´a pas répondu en {2} secondes.");
  put("\u701b", "Authentifizierung am RADIUS server: ");
  put("\u701c", "Authentification avec certificat SSL a échouée");
  put("\u701d", "Le login doit avoir lieu via une connexion chifrée (SSL).");
  put("\u701e", "La connexion actuelle a été établie sans certificat client. " +
                "Raisons possibles: certificat invalide ou expiré avec clé "+
                "privée sur client ou manque de demande de clé privée du "+
                "côté serveur.");
  put("\u701f", "La connexion a été fermée par le système distant.");
  put("\u7020", "La connexion est transmise à l´annuaire LDAP");
  put("\u7021", "Succès de l´authentification à base de certificats.");
  put("\u7022", "Authentification à ticket de passe a été initialisée.");
  put("\u7023", "Succès de l´authentification à ticket de passe.");
  put("\u7024", "Utilisateur \"{0}\" a été authentifié à l´aide de RADIUS.");
  put("\u7025", "Élément {0} a été copié vers {1}");
  put("\u7026", "Configuration d´élément {0} a été copiée vers {1}");
  put("\u7027","HOB RDVPN is disabled for user ");
  put("\u7028", "Remote management...");
  put("\u7029", "Configure logfile...");
  put("\u7030", "The item \"{0}\" is manager of the item(s) \"{1}\"");
  put("\u7031", "You must remove this link first.");
  put("\u7032", "Delete item: ");
  put("\u7033", "Start of WSP failed");
  put("\u7034", "Termination of WSP failed");
}
}
