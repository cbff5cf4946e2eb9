/*
 * Maps EREMITA_SPECIE_PROGETTO rows, each with its own id and a many-to-one link to a Specie
 * through the ID_SPECIE column; GraphQL sees the id and the whole linked Specie. Equality, hashing
 * and toString rest on this row's own id, not on the linked species.
 */
package it.eng.eremita.jpa.entity;

import io.leangen.graphql.annotations.GraphQLQuery;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "EREMITA_SPECIE_PROGETTO")
public class SpecieProgettoEremita implements Serializable {
    Long id;
    Specie specie;

    @Id
    @Column(name = "ID")
    @GraphQLQuery(name = "id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * ID_SPECIE holds the Specie key; JPA resolves it to the Specie entity, so getSpecie returns
     * the entity, not the number.
     */
    @ManyToOne
    @JoinColumn(name = "ID_SPECIE")
    @GraphQLQuery(name = "specie")
    public Specie getSpecie() {
        return specie;
    }

    public void setSpecie(Specie specie) {
        this.specie = specie;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SpecieProgettoEremita && Objects.equals(((SpecieProgettoEremita) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return "SpecieProgettoEremita-" + getId();
    }
}
