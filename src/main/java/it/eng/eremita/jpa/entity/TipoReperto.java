/*
 * Lookup entity with VoceElenco's id and label, stored in table EREMITA_TIPO_REPERTO.
 */
package it.eng.eremita.jpa.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "EREMITA_TIPO_REPERTO")
public class TipoReperto extends VoceElenco {
}
