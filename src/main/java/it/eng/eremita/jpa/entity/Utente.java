/*
 * Maps a MAIN_UTENTE row: a text id plus name, surname, email, a many-to-one role and an account
 * expiry date, each exposed to GraphQL through its getter. Accessor.getUtenteAttuale finds a user
 * by using the request's codicefiscale header value as this id, and Accessor.haPermesso reads the
 * role's permissions. Equality and hashing rest on the id alone.
 */
package it.eng.eremita.jpa.entity;

import io.leangen.graphql.annotations.GraphQLQuery;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "MAIN_UTENTE")
public class Utente implements Serializable {
    String id;
    String nome;
    String cognome;
    String email;
    Ruolo ruolo;
    Date scadenzaAccount;

    @Id
    @Column(name = "ID")
    @GraphQLQuery(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Column(name = "NOME")
    @GraphQLQuery(name = "nome")
    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    @Column(name = "COGNOME")
    @GraphQLQuery(name = "cognome")
    public String getCognome() {
        return cognome;
    }

    public void setCognome(String cognome) {
        this.cognome = cognome;
    }

    @Column(name = "EMAIL")
    @GraphQLQuery(name = "email")
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * RUOLO holds the role's key; a user with no role has no permission at all in
     * Accessor.haPermesso.
     */
    @ManyToOne
    @JoinColumn(name = "RUOLO")
    @GraphQLQuery(name = "ruolo")
    public Ruolo getRuolo() {
        return ruolo;
    }

    public void setRuolo(Ruolo ruolo) {
        this.ruolo = ruolo;
    }

    /**
     * TemporalType.DATE stores only the calendar day; the time of day of a Date set here is not
     * kept.
     */
    @Column(name = "SCADENZA_ACCOUNT")
    @Temporal(TemporalType.DATE)
    @GraphQLQuery(name = "scadenzaAccount")
    public Date getScadenzaAccount() {
        return scadenzaAccount;
    }

    public void setScadenzaAccount(Date scadenzaAccount) {
        this.scadenzaAccount = scadenzaAccount;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Utente && Objects.equals(((Utente) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return "Utente-" + getId();
    }
}
