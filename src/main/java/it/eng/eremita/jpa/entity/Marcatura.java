/*
 * Maps EREMITA_MARCATURA as an entity with nothing but a Long id. Unlike the sequence-backed
 * entities, the id has no @GeneratedValue, so it must be set before persisting.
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
@Table(name = "EREMITA_MARCATURA")
public class Marcatura implements Serializable {
    Long id;

    @Id
    @Column(name = "ID")
    @GraphQLQuery(name = "id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use the id alone, so two instances with the same id are equal.
        return o instanceof Marcatura && Objects.equals(((Marcatura) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return "Marcatura-" + getId();
    }
}
