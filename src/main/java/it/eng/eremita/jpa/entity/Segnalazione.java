/*
 * Maps one EREMITA_SEGNALAZIONE row tied to a MonitoraggioSpecie, with tracking columns from
 * EntitaTracciata and an id from sequence SEQ_SEGNALAZIONE. It records X/Y coordinates, an
 * idHabitat text and three Integer counts: esemplariM, esemplariF and esemplariMF. It also holds a
 * StadioSviluppo link, text ids for marcatura and ricattura, and a note. Both links are
 * many-to-one foreign keys with no cascade, so the referenced rows must already exist.
 */
package it.eng.eremita.jpa.entity;

import io.leangen.graphql.annotations.GraphQLQuery;

import java.math.BigDecimal;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "EREMITA_SEGNALAZIONE")
@SequenceGenerator(name = "SEQ_SEGNALAZIONE", sequenceName = "SEQ_SEGNALAZIONE", initialValue = 1, allocationSize = 1)
public class Segnalazione extends EntitaTracciata {
    /**
     * Assigned from SEQ_SEGNALAZIONE on persist, one value per row because allocationSize is 1.
     */
    Long id;
    MonitoraggioSpecie monitoraggioSpecie;
    /**
     * Exact decimals, with no coordinate system or range checked here.
     */
    BigDecimal coordinataX;
    BigDecimal coordinataY;
    /**
     * Plain text column, not a relation mapping, so no join checks the value.
     */
    String idHabitat;
    /**
     * Integer wrappers, so a count can be null, meaning unset, which is distinct from 0. Unboxing
     * a null count into an int throws NullPointerException, so sums must check for null first.
     */
    Integer esemplariM;
    Integer esemplariF;
    Integer esemplariMF;
    StadioSviluppo stadioSviluppo;
    /**
     * Both are stored as plain strings with no relation mapping, so nothing here links them to the
     * Marcatura entity, whose id is a Long.
     */
    String idMarcatura;
    String idRicattura;
    String note;

    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQ_SEGNALAZIONE")
    @Column(name = "ID")
    @GraphQLQuery(name = "id")
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @ManyToOne
    @JoinColumn(name = "ID_MONITORAGGIO_SPECIE")
    @GraphQLQuery(name = "monitoraggioSpecie")
    public MonitoraggioSpecie getMonitoraggioSpecie() {
        return monitoraggioSpecie;
    }

    public void setMonitoraggioSpecie(MonitoraggioSpecie monitoraggioSpecie) {
        this.monitoraggioSpecie = monitoraggioSpecie;
    }

    @Column(name = "COORDINATA_X")
    @GraphQLQuery(name = "coordinataX")
    public BigDecimal getCoordinataX() {
        return coordinataX;
    }

    public void setCoordinataX(BigDecimal coordinataX) {
        this.coordinataX = coordinataX;
    }

    @Column(name = "COORDINATA_Y")
    @GraphQLQuery(name = "coordinataY")
    public BigDecimal getCoordinataY() {
        return coordinataY;
    }

    public void setCoordinataY(BigDecimal coordinataY) {
        this.coordinataY = coordinataY;
    }

    @Column(name = "ID_HABITAT")
    @GraphQLQuery(name = "idHabitat")
    public String getIdHabitat() {
        return idHabitat;
    }

    public void setIdHabitat(String idHabitat) {
        this.idHabitat = idHabitat;
    }

    @Column(name = "ESEMPLARI_M")
    @GraphQLQuery(name = "esemplariM")
    public Integer getEsemplariM() {
        return esemplariM;
    }

    public void setEsemplariM(Integer esemplariM) {
        this.esemplariM = esemplariM;
    }

    @Column(name = "ESEMPLARI_F")
    @GraphQLQuery(name = "esemplariF")
    public Integer getEsemplariF() {
        return esemplariF;
    }

    public void setEsemplariF(Integer esemplariF) {
        this.esemplariF = esemplariF;
    }

    @Column(name = "ESEMPLARI_MF")
    @GraphQLQuery(name = "esemplariMF")
    public Integer getEsemplariMF() {
        return esemplariMF;
    }

    public void setEsemplariMF(Integer esemplariMF) {
        this.esemplariMF = esemplariMF;
    }

    /**
     * The join column is nullable by default, so a segnalazione may have no stadioSviluppo and
     * this getter can return null.
     */
    @ManyToOne
    @JoinColumn(name = "ID_STADIO_SVILUPPO")
    @GraphQLQuery(name = "stadioSviluppo")
    public StadioSviluppo getStadioSviluppo() {
        return stadioSviluppo;
    }

    public void setStadioSviluppo(StadioSviluppo stadioSviluppo) {
        this.stadioSviluppo = stadioSviluppo;
    }

    @Column(name = "ID_MARCATURA")
    @GraphQLQuery(name = "idMarcatura")
    public String getIdMarcatura() {
        return idMarcatura;
    }

    public void setIdMarcatura(String idMarcatura) {
        this.idMarcatura = idMarcatura;
    }

    @Column(name = "ID_RICATTURA")
    @GraphQLQuery(name = "idRicattura")
    public String getIdRicattura() {
        return idRicattura;
    }

    public void setIdRicattura(String idRicattura) {
        this.idRicattura = idRicattura;
    }

    @Column(name = "NOTE")
    @GraphQLQuery(name = "note")
    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the id alone, so two reports with the same data but different ids are
        // distinct, and two unsaved ones with null ids compare equal.
        return o instanceof Segnalazione && Objects.equals(((Segnalazione) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return "Segnalazione-" + getId();
    }
}
