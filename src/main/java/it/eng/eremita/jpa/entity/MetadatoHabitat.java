/*
 * Maps one EREMITA_METADATO_HABITAT row that attaches a VALORE text to a MonitoraggioHabitat for a
 * given Metadato, through foreign keys ID_HABITAT and ID_METADATO. Ids come from sequence
 * SEQ_METADATO_HABITAT. This class owns the link to its MonitoraggioHabitat, which lists it
 * through mappedBy, so the link is saved only by setting monitoraggioHabitat here.
 */
package it.eng.eremita.jpa.entity;

import io.leangen.graphql.annotations.GraphQLQuery;

import it.eng.eremita.graphql.types.Identifiable;

import java.io.Serializable;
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
@Table(name = "EREMITA_METADATO_HABITAT")
@SequenceGenerator(name = "SEQ_METADATO_HABITAT", sequenceName = "SEQ_METADATO_HABITAT", initialValue = 1, allocationSize = 1)
public class MetadatoHabitat implements Serializable, Identifiable<Long> {
    Long id;
    MonitoraggioHabitat monitoraggioHabitat;
    Metadato metadato;
    /**
     * Free text; nothing here ties its form to the referenced Metadato.
     */
    String valore;

    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQ_METADATO_HABITAT")
    @Column(name = "ID")
    @GraphQLQuery(name = "id")
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Owning side of MonitoraggioHabitat.metadati, so the ID_HABITAT column is written from this
     * property. Deleting the parent through JPA cascades removal to the rows that reference it.
     */
    @ManyToOne
    @JoinColumn(name = "ID_HABITAT")
    @GraphQLQuery(name = "monitoraggioHabitat")
    public MonitoraggioHabitat getMonitoraggioHabitat() {
        return monitoraggioHabitat;
    }

    public void setMonitoraggioHabitat(MonitoraggioHabitat monitoraggioHabitat) {
        this.monitoraggioHabitat = monitoraggioHabitat;
    }

    /**
     * Plain many-to-one with no cascade, so the referenced Metadato must already exist and is
     * never deleted with this row.
     */
    @ManyToOne
    @JoinColumn(name = "ID_METADATO")
    @GraphQLQuery(name = "metadato")
    public Metadato getMetadato() {
        return metadato;
    }

    public void setMetadato(Metadato metadato) {
        this.metadato = metadato;
    }

    @Column(name = "VALORE")
    @GraphQLQuery(name = "valore")
    public String getValore() {
        return valore;
    }

    public void setValore(String valore) {
        this.valore = valore;
    }

    @Override
    public boolean equals(Object o) {
        // Compares ids only, so two rows with the same habitat, metadato and value but different
        // ids are distinct.
        return o instanceof MetadatoHabitat && Objects.equals(((MetadatoHabitat) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return "MetadatoHabitat-" + getId();
    }
}
