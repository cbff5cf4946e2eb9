package it.eng.eremita.jpa.entity;

import io.leangen.graphql.annotations.GraphQLQuery;

import it.eng.eremita.graphql.types.Identifiable;
import it.eng.eremita.graphql.types.Trackable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "EREMITA_INTERVENTO")
@SequenceGenerator(name = "SEQ_INTERVENTO", sequenceName = "SEQ_INTERVENTO", initialValue = 1, allocationSize = 1)
public class Intervento implements Serializable, Identifiable<Long>, Trackable<Utente, Long> {
    Long id;
    String idScheda;
    Specie specie;
    SitoNatura2000 sito;
    String ente;
    String rilevatore;
    String transetto;
    String info;
    Utente utenteCreazione;
    Utente utenteModifica;
    Date dataCreazione;
    Date dataModifica;
    List<Documento> documenti = new ArrayList<>();

    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQ_INTERVENTO")
    @Column(name = "ID")
    @GraphQLQuery(name = "id")
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Column(name = "ID_SCHEDA")
    @GraphQLQuery(name = "idScheda")
    public String getIdScheda() {
        return idScheda;
    }

    public void setIdScheda(String idScheda) {
        this.idScheda = idScheda;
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

    @ManyToOne
    @JoinColumn(name = "ID_SITO")
    @GraphQLQuery(name = "sitoNatura2000")
    public SitoNatura2000 getSito() {
        return sito;
    }

    public void setSito(SitoNatura2000 sito) {
        this.sito = sito;
    }

    @Column(name = "ENTE")
    @GraphQLQuery(name = "ente")
    public String getEnte() {
        return ente;
    }

    public void setEnte(String ente) {
        this.ente = ente;
    }

    @Column(name = "RILEVATORI")
    @GraphQLQuery(name = "rilevatori")
    public String getRilevatore() {
        return rilevatore;
    }

    public void setRilevatore(String rilevatore) {
        this.rilevatore = rilevatore;
    }

    @Column(name = "TRANSETTO")
    @GraphQLQuery(name = "transetto")
    public String getTransetto() {
        return transetto;
    }

    public void setTransetto(String transetto) {
        this.transetto = transetto;
    }

    @Column(name = "INFO")
    @GraphQLQuery(name = "info")
    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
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

    @OneToMany(cascade = CascadeType.REMOVE)
    @JoinTable(name = "EREMITA_INTERVENTO_DOC", joinColumns = @JoinColumn(name = "INTERVENTO"), inverseJoinColumns = @JoinColumn(name = "DOCUMENTO"))
    @GraphQLQuery(name = "documenti")
    public List<Documento> getDocumenti() {
        return documenti;
    }

    public void setDocumenti(List<Documento> documenti) {
        this.documenti = documenti == null ? new ArrayList<>() : documenti;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Intervento && Objects.equals(((Intervento) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return "Intervento-" + getId();
    }
}
