/*
 * Shared base for lookup entities: as a @MappedSuperclass it has no table of its own, and each
 * subclass maps the same ID and ETICHETTA columns into its own table. DBImporter matches file
 * cells to such rows by either id or label.
 */
package it.eng.eremita.jpa.entity;

import io.leangen.graphql.annotations.GraphQLQuery;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * A value of a lookup list: its id and its label.
 */
@MappedSuperclass
public abstract class VoceElenco implements Serializable {
    String id;
    String etichetta;

    @Id
    @Column(name = "ID")
    @GraphQLQuery(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Column(name = "ETICHETTA")
    @GraphQLQuery(name = "etichetta")
    public String getEtichetta() {
        return etichetta;
    }

    public void setEtichetta(String etichetta) {
        this.etichetta = etichetta;
    }

    @Override
    public boolean equals(Object o) {
        // getClass equality, not instanceof: two different lookup types holding the same id are
        // not equal.
        return o != null && o.getClass() == getClass() && Objects.equals(((VoceElenco) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "-" + getId();
    }
}
