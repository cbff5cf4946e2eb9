/*
 * Lookup entity in EREMITA_TIPOLOGIA_MONITORAGGIO; DBImporter finds rows by ids such as BCWT,VES.
 */
package it.eng.eremita.jpa.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "EREMITA_TIPOLOGIA_MONITORAGGIO")
public class TipologiaMonitoraggio extends VoceElenco {
}
