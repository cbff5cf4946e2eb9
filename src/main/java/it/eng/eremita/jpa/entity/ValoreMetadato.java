/*
 * Maps one value of a Metadato attached to another entity, which is named loosely by a type name
 * in TIPO_ENTITA and a numeric id in ID_ENTITA rather than by a JPA relationship, so the mapping
 * checks neither the type name nor that the row exists. The id comes from a database sequence when
 * the entity is persisted, and getId and setId also implement Identifiable<Long>. Equality,
 * hashing and toString use only the id.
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

/**
 * allocationSize 1 means one sequence call per new row, with no ids reserved in blocks, so
 * consecutive inserts take consecutive sequence values.
 */
@Entity
@Table(name = "MAIN_VALORE_METADATO")
@SequenceGenerator(name = "SEQ_VALORE_METADATO", sequenceName = "SEQ_VALORE_METADATO", initialValue = 1, allocationSize = 1)
public class ValoreMetadato implements Serializable, Identifiable<Long> {
    /**
     * Null until the entity is persisted; the provider then fills it from SEQ_VALORE_METADATO.
     */
    Long id;
    String tipoEntita;
    Long idEntita;
    Metadato metadato;
    String valore;

    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQ_VALORE_METADATO")
    @Column(name = "ID")
    @GraphQLQuery(name = "id")
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Column(name = "TIPO_ENTITA")
    @GraphQLQuery(name = "tipoEntita")
    public String getTipoEntita() {
        return tipoEntita;
    }

    public void setTipoEntita(String tipoEntita) {
        this.tipoEntita = tipoEntita;
    }

    @Column(name = "ID_ENTITA")
    @GraphQLQuery(name = "idEntita")
    public Long getIdEntita() {
        return idEntita;
    }

    public void setIdEntita(Long idEntita) {
        this.idEntita = idEntita;
    }

    @ManyToOne
    @JoinColumn(name = "METADATO")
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
        return o instanceof ValoreMetadato && Objects.equals(((ValoreMetadato) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return "ValoreMetadato-" + getId();
    }
}
