/*
 * Maps a MAIN_RUOLO row, keyed by a string id with a NOME_ESTESO text column. Its Permesso entries
 * are linked through the MAIN_RUOLO_PERMESSO join table with RUOLO and PERMESSO columns.
 */
package it.eng.eremita.jpa.entity;

import io.leangen.graphql.annotations.GraphQLQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

@Entity
@Table(name = "MAIN_RUOLO")
public class Ruolo implements Serializable {
    String id;
    String nomeEsteso;
    List<Permesso> permessi = new ArrayList<>();

    @Id
    @Column(name = "ID")
    @GraphQLQuery(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Column(name = "NOME_ESTESO")
    @GraphQLQuery(name = "nomeEsteso")
    public String getNomeEsteso() {
        return nomeEsteso;
    }

    public void setNomeEsteso(String nomeEsteso) {
        this.nomeEsteso = nomeEsteso;
    }

    @ManyToMany
    @JoinTable(name = "MAIN_RUOLO_PERMESSO", joinColumns = @JoinColumn(name = "RUOLO"), inverseJoinColumns = @JoinColumn(name = "PERMESSO"))
    @GraphQLQuery(name = "permessi")
    public List<Permesso> getPermessi() {
        return permessi;
    }

    public void setPermessi(List<Permesso> permessi) {
        // A null argument is stored as given, so getPermessi may then return null.
        this.permessi = permessi;
    }

    @Override
    public boolean equals(Object o) {
        // Compares ids only, so the list of permessi never affects equality.
        return o instanceof Ruolo && Objects.equals(((Ruolo) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return "Ruolo-" + getId();
    }
}
