/*
 * Lookup entity with VoceElenco's id and label in EREMITA_STADIO_SVILUPPO; DBImporter matches
 * stage cells to it.
 */
package it.eng.eremita.jpa.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "EREMITA_STADIO_SVILUPPO")
public class StadioSviluppo extends VoceElenco {
}
