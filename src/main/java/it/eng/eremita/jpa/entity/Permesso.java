/*
 * Maps a MAIN_PERMESSO row that has nothing but its string id, which is also the GraphQL id field.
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
@Table(name = "MAIN_PERMESSO")
public class Permesso implements Serializable {
    String id;

    @Id
    @Column(name = "ID")
    @GraphQLQuery(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        // With the id as the only column, equality, hash and toString depend on it alone, so two
        // Permesso objects with the same id are interchangeable.
        return o instanceof Permesso && Objects.equals(((Permesso) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return "Permesso-" + getId();
    }
}
