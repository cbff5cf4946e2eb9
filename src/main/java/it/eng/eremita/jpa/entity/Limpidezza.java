/*
 * Maps table EREMITA_LIMPIDEZZA; every property comes from VoceElenco and none is added here.
 */
package it.eng.eremita.jpa.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "EREMITA_LIMPIDEZZA")
public class Limpidezza extends VoceElenco {
}
