/*
 * Maps a MAIN_DATI_BINARI row: a string id with two byte-array columns, DATI and ANTEPRIMA, both
 * exposed through GraphQL. Equality, hash code and toString use only the id, so the byte contents
 * never take part in comparison.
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
@Table(name = "MAIN_DATI_BINARI")
public class DatiBinari implements Serializable {
    String id;
    byte[] dati;
    byte[] anteprima;

    @Id
    @Column(name = "ID")
    @GraphQLQuery(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Column(name = "DATI")
    @GraphQLQuery(name = "dati")
    public byte[] getDati() {
        return dati;
    }

    public void setDati(byte[] dati) {
        this.dati = dati;
    }

    @Column(name = "ANTEPRIMA")
    @GraphQLQuery(name = "anteprima")
    public byte[] getAnteprima() {
        return anteprima;
    }

    public void setAnteprima(byte[] anteprima) {
        this.anteprima = anteprima;
    }

    @Override
    public boolean equals(Object o) {
        // Compares ids only, so two rows with identical bytes but different ids are not equal.
        return o instanceof DatiBinari && Objects.equals(((DatiBinari) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return "DatiBinari-" + getId();
    }
}
