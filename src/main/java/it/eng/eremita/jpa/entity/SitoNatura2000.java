/*
 * Maps a row of EREMITA_SITI_N2000 (id, type, name) and exposes the same three properties to
 * GraphQL through the annotated getters. Identity is the text id alone: equals and hashCode use
 * only getId, and toString prints a fixed prefix and the id. DBImporter looks sites up by this id,
 * a code such as IT4040004, and otherwise by a unique name prefix.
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
@Table(name = "EREMITA_SITI_N2000")
public class SitoNatura2000 implements Serializable {
    String id;
    String tipo;
    String nome;

    @Id
    @Column(name = "ID")
    @GraphQLQuery(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Column(name = "TIPO")
    @GraphQLQuery(name = "tipo")
    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    @Column(name = "NOME")
    @GraphQLQuery(name = "nome")
    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SitoNatura2000 && Objects.equals(((SitoNatura2000) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return "SitoNatura2000-" + getId();
    }
}
