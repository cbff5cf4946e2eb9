package it.eng.eremita.jpa.entity;

import io.leangen.graphql.annotations.GraphQLQuery;

import it.eng.eremita.graphql.annotations.Metadata;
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
@Table(name = "EREMITA_DOCUMENTO")
@SequenceGenerator(name = "SEQ_DOCUMENTO", sequenceName = "SEQ_DOCUMENTO", initialValue = 1, allocationSize = 1)
@Metadata(prefixes = { "DOC_" }, nomeEntita = "documento")
public class Documento implements Serializable, Identifiable<Long>, Trackable<Utente, Long> {
    Long id;
    String uuid;
    String nomeFile;
    String descrizione;
    String idInterno;
    String formato;
    String entita;
    Long idEntita;
    String inElenco;
    Utente utenteCreazione;
    Utente utenteModifica;
    Date dataCreazione;
    Date dataModifica;

    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQ_DOCUMENTO")
    @Column(name = "ID")
    @GraphQLQuery(name = "id")
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Column(name = "UUID")
    @GraphQLQuery(name = "uuid")
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Column(name = "NOME_FILE")
    @GraphQLQuery(name = "nomeFile")
    public String getNomeFile() {
        return nomeFile;
    }

    public void setNomeFile(String nomeFile) {
        this.nomeFile = nomeFile;
    }

    @Column(name = "DESCRIZIONE")
    @GraphQLQuery(name = "descrizione")
    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    @Column(name = "ID_INTERNO")
    @GraphQLQuery(name = "idInterno")
    public String getIdInterno() {
        return idInterno;
    }

    public void setIdInterno(String idInterno) {
        this.idInterno = idInterno;
    }

    @Column(name = "FORMATO")
    @GraphQLQuery(name = "formato")
    public String getFormato() {
        return formato;
    }

    public void setFormato(String formato) {
        this.formato = formato;
    }

    @Column(name = "ENTITA")
    @GraphQLQuery(name = "entita")
    public String getEntita() {
        return entita;
    }

    public void setEntita(String entita) {
        this.entita = entita;
    }

    @Column(name = "ID_ENTITA")
    @GraphQLQuery(name = "idEntita")
    public Long getIdEntita() {
        return idEntita;
    }

    public void setIdEntita(Long idEntita) {
        this.idEntita = idEntita;
    }

    @Column(name = "IN_ELENCO")
    @GraphQLQuery(name = "inElenco")
    public String getInElenco() {
        return inElenco;
    }

    public void setInElenco(String inElenco) {
        this.inElenco = inElenco;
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
        return o instanceof Documento && Objects.equals(((Documento) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return "Documento-" + getId();
    }
}
