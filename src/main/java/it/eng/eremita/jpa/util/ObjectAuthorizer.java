/*
 * Decides whether a user may act on an object, and builds SQL row conditions for reads. Permission
 * names are made of a prefix, an action and the upper-cased simple name of the object's entity
 * class. PERMESSO_TUTTO grants everything; otherwise table-wide permissions are checked first,
 * then per-creator ones for Trackable objects and validated-only reads for Validable ones. Every
 * lookup goes through Accessor.haPermesso.
 */
package it.eng.eremita.jpa.util;

import it.eng.eremita.graphql.types.Trackable;
import it.eng.eremita.graphql.types.Validable;
import it.eng.eremita.jpa.entity.Utente;
import it.eng.eremita.jpa.manager.Accessor;
import it.eng.eremita.jpa.manager.EremitaManager;

import java.util.ArrayList;

public class ObjectAuthorizer<X>
{
    public boolean isAuthorized(Utente u, X x, String permissionType)
    {
        // se l'utente ha il permesso_tutto, va sempre bene
        boolean puoTutto = Accessor.haPermesso(u, "PERMESSO_TUTTO");
        if(puoTutto)
        {
            return true;
        }

        // se l'utente ha il permesso richiesto sulla tabella, va bene
        String nomeTabella = EremitaManager.getEntityClass(x).getSimpleName().toUpperCase();
        // For example, action WRITE on a Utente builds PERMESSO_WRITE_UTENTE, and the owner check
        // below builds PERMESSO_WRITE_OWN_UTENTE.
        String nomePermesso = "PERMESSO_" + permissionType + "_" + nomeTabella;
        boolean puoWriteTabella = Accessor.haPermesso(u, nomePermesso);
        if(puoWriteTabella)
        {
            return true;
        }

        // Per gli oggetti tracciati ammettiamo l'operazione solo se lui e' l'utente di creazione
        // (o questo non e' impostato) e ha il permesso sui propri oggetti; gli altri sono sempre ammessi
        if(x instanceof Trackable)
        {
            Trackable t = (Trackable)x;
            Utente ut = (Utente)t.getUtenteCreazione();
            // A missing creator is treated like a match, so any user holding the OWN permission
            // passes; the creator comparison uses Utente.equals.
            if(ut==null || u.equals(ut))
            {
                nomePermesso = "PERMESSO_" + permissionType + "_OWN_" + nomeTabella;
                boolean puoWriteOwn = Accessor.haPermesso(u, nomePermesso);
                if (puoWriteOwn)
                {
                    return true;
                }
            }
        }
        else
        {
            return true;
        }
        return false;
    }


    public boolean isAuthorized(Utente u, X x)
    {
        // Uses the WRITE action.
        return isAuthorized(u,x,"WRITE");
    }


    public boolean canInsert(Utente u, X x)
    {
        return isAuthorized(u,x,"INSERT");
    }


    /**
     * Returns a condition for a native where clause: an empty string means no restriction, and 1=0
     * matches no row. x is used only for its entity class and its interfaces. aliasTabella is
     * prepended as is, so pass it with its dot, such as "t.", or empty.
     */
    public String getQueryCondition(Utente u, X x, String aliasTabella)
    {
        // se l'utente ha il permesso_tutto, va sempre bene
        boolean puoTutto = Accessor.haPermesso(u, "PERMESSO_TUTTO");
        if(puoTutto)
        {
            return "";
        }

        // se l'utente ha il permesso di read sulla tabella, va bene
        String nomeTabella = EremitaManager.getEntityClass(x).getSimpleName().toUpperCase();
        String nomePermesso = "PERMESSO_READ_" + nomeTabella;
        boolean puoReadTabella = Accessor.haPermesso(u, nomePermesso);
        if(puoReadTabella)
        {
            return "";
        }

        ArrayList<String> condizioni = new ArrayList<>();

        // Posso leggere sull'oggetto se ne sono il creatore e ho il permesso READ_OWN
        if(x instanceof Trackable)
        {
            nomePermesso = "PERMESSO_READ_OWN_" + nomeTabella;
            boolean puoReadOwn = Accessor.haPermesso(u, nomePermesso);
            if(puoReadOwn)
            {
                // le virgolette vengono raddoppiate perche' la condizione finisce nella query senza parametri
                condizioni.add(aliasTabella + "utente_creazione = '" + String.valueOf(u.getId()).replace("'", "''")+"'");
            }
        }

        // Posso leggere sull'oggetto se e' validato e ho il permesso READVALIDATI
        if(x instanceof Validable)
        {
            nomePermesso = "PERMESSO_READVALIDATI_" + nomeTabella;
            boolean puoReadValidati = Accessor.haPermesso(u, nomePermesso);
            if(puoReadValidati)
            {
                condizioni.add(aliasTabella + "validato = 'true'");
            }
        }

        // With no readable subset, 1=0 keeps the SQL valid while returning nothing.
        if(condizioni.size()==0)
        {
            return "1=0";
        }
        if(condizioni.size()==1)
        {
            return condizioni.get(0);
        }

        // condizioni.size() > 1
        String condizione ="(";
        // Several conditions are joined with or, each in parentheses; with alias "t." both give
        // ((t.utente_creazione = '7') or (t.validato = 'true')).
        for(int k=0;k<condizioni.size();k++)
        {
            condizione+="("+condizioni.get(k)+")";
            if(k<condizioni.size()-1)
            {
                condizione+=" or ";
            }
        }
        condizione+=")";
        return condizione;
    }
}
