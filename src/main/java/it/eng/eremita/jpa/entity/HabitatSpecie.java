/*
 * Maps table EREMITA_HABITAT_SPECIE; every property comes from VoceElenco and none is added here.
 */
package it.eng.eremita.jpa.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "EREMITA_HABITAT_SPECIE")
public class HabitatSpecie extends VoceElenco {
}
