/*
 * Maps one MAIN_CONFIG row as a string ID key with a string VALORE, both exposed as GraphQL
 * fields. Identity rests on the id alone: equals and hashCode use only getId(), so two instances
 * with equal ids are equal whatever their values.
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
@Table(name = "MAIN_CONFIG")
public class Config implements Serializable {
    String id;
    String valore;

    /**
     * The mapping annotations sit on the getters, so JPA uses property access here, and any new
     * column must be annotated on its getter.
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
        // Two instances whose ids are both null compare equal, since Objects.equals(null, null) is
        // true.
        return o instanceof Config && Objects.equals(((Config) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return "Config-" + getId();
    }
}
