/*
 * Audit contract adding creator, modifier and their timestamps to an identified entity, with a
 * default ownership test.
 */
package it.eng.eremita.graphql.types;

import it.eng.eremita.jpa.entity.Utente;

import java.util.Date;

/**
 * 
 * interface for tracking the changes in entities. Is associated with an User to know who modified
 * the entity 
 * 
 * @param <X>
 *            the type of the information identifying the user ( ex. entity, cf, email, etc )
 * @param <Y> the type of the id in the entity
 */
public interface Trackable<X, Y> extends Identifiable<Y> {

	/**
	 * user who created the entity
	 * 
	 * @return X
	 */
	X getUtenteCreazione();

	void setUtenteCreazione(X utenteCreazione);

	X getUtenteModifica();

	void setUtenteModifica(X utenteModifica);

	Date getDataCreazione();

	void setDataCreazione(Date dataCreazione);

	Date getDataModifica();

	void setDataModifica(Date dataModifica);
	
	/**
	 * True only when a creator is set and its equals accepts u; with X as a String such as a cf or
	 * email, a Utente never matches, so ownership needs X to be Utente or an equals that accepts
	 * one.
	 */
	default boolean ownedBy(Utente u) {
		
		if( getUtenteCreazione()!= null
			&&getUtenteCreazione().equals(u))
			return true;		
		return false;
	}

}
