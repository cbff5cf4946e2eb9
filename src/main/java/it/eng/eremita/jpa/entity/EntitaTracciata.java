/*
 * Gives every entity that extends it four tracking properties: creating and modifying user as
 * many-to-one links to Utente, plus creation and modification timestamps. As a mapped superclass
 * it has no table of its own, so each subclass table carries the UTENTE_CREAZIONE,
 * UTENTE_MODIFICA, DATA_CREAZIONE and DATA_MODIFICA columns. Nothing here fills these values; they
 * stay null until a setter is called.
 */
package it.eng.eremita.jpa.entity;

import io.leangen.graphql.annotations.GraphQLQuery;

import it.eng.eremita.graphql.types.Trackable;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The tracking columns (who and when created and changed the row) of the tracked entities.
 */
@MappedSuperclass
public abstract class EntitaTracciata implements Serializable, Trackable<Utente, Long> {
    Utente utenteCreazione;
    Utente utenteModifica;
    Date dataCreazione;
    Date dataModifica;

    @Override
    @ManyToOne
    @JoinColumn(name = "UTENTE_CREAZIONE")
    @GraphQLQuery(name = "utenteCreazione")
    public Utente getUtenteCreazione() {
        return utenteCreazione;
    }

    @Override
    public void setUtenteCreazione(Utente utenteCreazione) {
        this.utenteCreazione = utenteCreazione;
    }

    @Override
    @ManyToOne
    @JoinColumn(name = "UTENTE_MODIFICA")
    @GraphQLQuery(name = "utenteModifica")
    public Utente getUtenteModifica() {
        return utenteModifica;
    }

    @Override
    public void setUtenteModifica(Utente utenteModifica) {
        this.utenteModifica = utenteModifica;
    }

    @Override
    @Column(name = "DATA_CREAZIONE")
    @Temporal(TemporalType.TIMESTAMP)
    @GraphQLQuery(name = "dataCreazione")
    public Date getDataCreazione() {
        return dataCreazione;
    }

    @Override
    public void setDataCreazione(Date dataCreazione) {
        this.dataCreazione = dataCreazione;
    }

    @Override
    @Column(name = "DATA_MODIFICA")
    @Temporal(TemporalType.TIMESTAMP)
    @GraphQLQuery(name = "dataModifica")
    public Date getDataModifica() {
        return dataModifica;
    }

    @Override
    public void setDataModifica(Date dataModifica) {
        this.dataModifica = dataModifica;
    }
}
