/*
 * Maps table EREMITA_CONDIZIONI_METEO; every property comes from VoceElenco and none is added
 * here.
 */
package it.eng.eremita.jpa.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "EREMITA_CONDIZIONI_METEO")
public class CondizioniMeteo extends VoceElenco {
}
