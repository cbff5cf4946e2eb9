package it.eng.eremita.jpa.entity;

import io.leangen.graphql.annotations.GraphQLQuery;

import it.eng.eremita.graphql.types.Identifiable;
import it.eng.eremita.graphql.types.Trackable;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "EREMITA_SEGNAL_ALTRE_SPECIE")
@SequenceGenerator(name = "SEQ_SEGNAL_ALTRE_SPECIE", sequenceName = "SEQ_SEGNAL_ALTRE_SPECIE", initialValue = 1, allocationSize = 1)
public class SegnalazioneAltreSpecie implements Serializable, Identifiable<Long>, Trackable<Utente, Long> {
    Long id;
    MonitoraggioSpecie monitoraggioSpecie;
    Specie specie;
    String note;
    Utente utenteCreazione;
    Utente utenteModifica;
    Date dataCreazione;
    Date dataModifica;

    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQ_SEGNAL_ALTRE_SPECIE")
    @Column(name = "ID")
    @GraphQLQuery(name = "id")
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @ManyToOne
    @JoinColumn(name = "ID_MONITORAGGIO_SPECIE")
    @GraphQLQuery(name = "monitoraggioSpecie")
    public MonitoraggioSpecie getMonitoraggioSpecie() {
        return monitoraggioSpecie;
    }

    public void setMonitoraggioSpecie(MonitoraggioSpecie monitoraggioSpecie) {
        this.monitoraggioSpecie = monitoraggioSpecie;
    }

    @ManyToOne
    @JoinColumn(name = "ID_SPECIE")
    @GraphQLQuery(name = "specie")
    public Specie getSpecie() {
        return specie;
    }

    public void setSpecie(Specie specie) {
        this.specie = specie;
    }

    @Column(name = "NOTE")
    @GraphQLQuery(name = "note")
    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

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

    @Override
    public boolean equals(Object o) {
        return o instanceof SegnalazioneAltreSpecie && Objects.equals(((SegnalazioneAltreSpecie) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return "SegnalazioneAltreSpecie-" + getId();
    }
}
