/*
 * Maps MAIN_METADATO rows as a string id with a description. MetadatoHabitat points to one of
 * these through its ID_METADATO column and pairs it with a value.
 */
package it.eng.eremita.jpa.entity;

import io.leangen.graphql.annotations.GraphQLQuery;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "MAIN_METADATO")
public class Metadato implements Serializable {
    String id;
    String descrizione;

    /**
     * No generator is declared, so the id must be set by the caller before persist.
     */
    @Id
    @Column(name = "ID")
    @GraphQLQuery(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Column(name = "DESCRIZIONE")
    @GraphQLQuery(name = "descrizione")
    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    @Override
    public boolean equals(Object o) {
        // Equality, hash and toString rely only on the id, so the description never affects
        // comparison.
        return o instanceof Metadato && Objects.equals(((Metadato) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return "Metadato-" + getId();
    }
}
