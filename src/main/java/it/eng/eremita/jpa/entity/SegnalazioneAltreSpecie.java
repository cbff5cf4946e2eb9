/*
 * Maps an EREMITA_SEGNAL_ALTRE_SPECIE row that attaches a Specie and a note to a
 * MonitoraggioSpecie, with tracking columns from EntitaTracciata and ids from sequence
 * SEQ_SEGNAL_ALTRE_SPECIE. Both links are plain many-to-one foreign keys, ID_MONITORAGGIO_SPECIE
 * and ID_SPECIE, with no cascade. The referenced rows must therefore already exist and are never
 * removed with this one.
 */
package it.eng.eremita.jpa.entity;

import io.leangen.graphql.annotations.GraphQLQuery;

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
@Table(name = "EREMITA_SEGNAL_ALTRE_SPECIE")
@SequenceGenerator(name = "SEQ_SEGNAL_ALTRE_SPECIE", sequenceName = "SEQ_SEGNAL_ALTRE_SPECIE", initialValue = 1, allocationSize = 1)
public class SegnalazioneAltreSpecie extends EntitaTracciata {
    /**
     * Null until persist, then filled from the sequence one value per row because allocationSize
     * is 1.
     */
    Long id;
    MonitoraggioSpecie monitoraggioSpecie;
    Specie specie;
    String note;

    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQ_SEGNAL_ALTRE_SPECIE")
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

    @ManyToOne
    @JoinColumn(name = "ID_SPECIE")
    @GraphQLQuery(name = "specie")
    public Specie getSpecie() {
        return specie;
    }

    public void setSpecie(Specie specie) {
        this.specie = specie;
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
        // Equality uses only the id, so rows with the same Specie and note but different ids stay
        // distinct.
        return o instanceof SegnalazioneAltreSpecie && Objects.equals(((SegnalazioneAltreSpecie) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return "SegnalazioneAltreSpecie-" + getId();
    }
}
