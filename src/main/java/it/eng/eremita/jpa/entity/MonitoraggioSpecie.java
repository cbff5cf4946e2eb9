/*
 * Maps one species monitoring survey to the EREMITA_MONITORAGGIO_SPECIE table through JPA
 * annotations on the getters, and exposes the same getters as GraphQL fields, a few under a
 * different name. Most properties are plain columns or many-to-one links to lookup entities such
 * as species, site, weather, water clarity and monitoring type. The three child lists keep their
 * links consistent through their setters: reports and other-species reports get a back-reference
 * to this monitoring, while documents get an entity name and this monitoring's id. The validation
 * flag is stored as text and read as a Boolean, and equality and hashing rest on the id alone.
 */
package it.eng.eremita.jpa.entity;

import io.leangen.graphql.annotations.GraphQLQuery;

import it.eng.eremita.graphql.types.Identifiable;
import it.eng.eremita.graphql.types.Trackable;
import it.eng.eremita.graphql.types.Validable;

import java.io.Serializable;
import java.math.BigDecimal;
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
import javax.persistence.Transient;

/**
 * The mapping annotations sit on the getters, so JPA uses property access and reads and writes
 * state through these getters and setters; the setter logic for the child lists therefore also
 * runs when the provider fills an entity.
 */
@Entity
@Table(name = "EREMITA_MONITORAGGIO_SPECIE")
@SequenceGenerator(name = "SEQ_MONITORAGGIO_SPECIE", sequenceName = "SEQ_MONITORAGGIO_SPECIE", initialValue = 1, allocationSize = 1)
public class MonitoraggioSpecie
        implements Serializable, Identifiable<Long>, Trackable<Utente, Long>, Validable {
    /**
     * The fields carry no annotations and have package access; every column, link and GraphQL name
     * is declared on the matching getter instead.
     */
    Long id;

    /**
     * Raw text of the VALIDATO column, shared by both the String and the Boolean accessors; only
     * the exact string "true" reads as true.
     */
    String validato;
    Specie specie;

    String idScheda;
    String rilevatore;
    SitoNatura2000 sito;
    BigDecimal coordinataX;
    BigDecimal coordinataY;
    String provincia;
    String comune;
    String localita;
    Date timestampInizioRilievo;
    Date timestampFineRilievo;

    String transetto;
    BigDecimal lunghezzaTransetto;
    BigDecimal numeroPunti;

    CondizioniMeteo meteoInizio;
    CondizioniMeteo meteoFine;
    BigDecimal temperaturaAria;
    String vento;
    BigDecimal umiditaRelativa;

    TipologiaMonitoraggio tipologiaMonitoraggio;
    String note;
    String ente;
    String minacce;

    BigDecimal profonditaMinAcqua;
    BigDecimal profonditaMaxAcqua;
    Limpidezza limpidezza;
    BigDecimal visibilitaAcqua;
    BigDecimal temperaturaAcquaInizioTransetto;
    BigDecimal temperaturaAcquaFineTransetto;
    BigDecimal pH;
    BigDecimal conducibilita;
    BigDecimal durezza;

    Utente utenteCreazione;
    Utente utenteModifica;
    Date dataCreazione;
    Date dataModifica;

    /**
     * Child lists start empty, and each setter puts an empty list back when given null, so code
     * can iterate them on a new or reset entity without a null check.
     */
    List<Segnalazione> segnalaziones = new ArrayList<>();
    List<SegnalazioneAltreSpecie> segnalazioneAltreSpecies = new ArrayList<>();
    List<Documento> documenti = new ArrayList<>();

    /**
     * Null until the entity is persisted, when the provider assigns the next value of
     * SEQ_MONITORAGGIO_SPECIE.
     */
    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQ_MONITORAGGIO_SPECIE")
    @Column(name = "ID")
    @GraphQLQuery(name = "id", description = "Id oggetto, univoco.")
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Many-to-one link stored as the ID_SPECIE foreign key; many monitorings may point to the same
     * species.
     */
    @ManyToOne
    @JoinColumn(name = "ID_SPECIE")
    @GraphQLQuery(name = "specie", description = "La specie del monitoraggio, tra quelle presenti in {specieProgettos}")
    public Specie getSpecie() {
        return specie;
    }

    public void setSpecie(Specie specie) {
        this.specie = specie;
    }

    @Column(name = "ID_SCHEDA")
    @GraphQLQuery(name = "idScheda")
    public String getIdScheda() {
        return idScheda;
    }

    public void setIdScheda(String idScheda) {
        this.idScheda = idScheda;
    }

    /**
     * Only this text form is mapped to the column; the Boolean pair below is transient, so the two
     * views always stay in step.
     */
    @Column(name = "VALIDATO")
    public String getValidatoString() {
        return validato;
    }

    public void setValidatoString(String validato) {
        this.validato = validato;
    }

    @Transient
    @GraphQLQuery(name = "validato")
    public Boolean getValidatoBoolean() {
        // Case-sensitive: "true" gives TRUE, while "TRUE", "1" or any other non-null text gives
        // FALSE, and a null column stays null rather than becoming false.
        return validato == null ? null : (validato.equals("true"));
    }

    /**
     * Writes exactly the strings that getValidatoBoolean reads back, so null, true and false each
     * survive a round trip unchanged.
     */
    public void setValidatoBoolean(Boolean v) {
        if (v == null)
            this.validato = null;
        else if (v)
            this.validato = "true";
        else
            this.validato = "false";
    }

    @Column(name = "RILEVATORI")
    @GraphQLQuery(name = "rilevatori")
    public String getRilevatore() {
        return rilevatore;
    }

    public void setRilevatore(String rilevatore) {
        this.rilevatore = rilevatore;
    }

    @ManyToOne
    @JoinColumn(name = "ID_SITO")
    @GraphQLQuery(name = "sitoNatura2000", description = "La lista dei valori possibili si ottiene con {sitoNatura2000s} e {sitoNatura2000SmartFilter}")
    public SitoNatura2000 getSito() {
        return sito;
    }

    public void setSito(SitoNatura2000 sito) {
        this.sito = sito;
    }

    @Column(name = "PROVINCIA")
    @GraphQLQuery(name = "provincia")
    public String getProvincia() {
        return provincia;
    }

    public void setProvincia(String provincia) {
        this.provincia = provincia;
    }

    @Column(name = "COMUNE")
    @GraphQLQuery(name = "comune")
    public String getComune() {
        return comune;
    }

    public void setComune(String comune) {
        this.comune = comune;
    }

    @Column(name = "LOCALITA")
    @GraphQLQuery(name = "localita")
    public String getLocalita() {
        return localita;
    }

    public void setLocalita(String localita) {
        this.localita = localita;
    }

    /**
     * Stored with both date and time, as are the end timestamp and the audit dates further down.
     */
    @Column(name = "TS_INIZIO_RILIEVO")
    @Temporal(TemporalType.TIMESTAMP)
    @GraphQLQuery(name = "inizioRilievo")
    public Date getTimestampInizioRilievo() {
        return timestampInizioRilievo;
    }

    public void setTimestampInizioRilievo(Date timestampInizioRilievo) {
        this.timestampInizioRilievo = timestampInizioRilievo;
    }

    @Column(name = "TS_FINE_RILIEVO")
    @Temporal(TemporalType.TIMESTAMP)
    @GraphQLQuery(name = "fineRilievo")
    public Date getTimestampFineRilievo() {
        return timestampFineRilievo;
    }

    public void setTimestampFineRilievo(Date timestampFineRilievo) {
        this.timestampFineRilievo = timestampFineRilievo;
    }

    @Column(name = "TRANSETTO")
    @GraphQLQuery(name = "transetto")
    public String getTransetto() {
        return transetto;
    }

    public void setTransetto(String transetto) {
        this.transetto = transetto;
    }

    @Column(name = "LUNGHEZZA_TRANSETTO")
    @GraphQLQuery(name = "lunghezzaTransetto")
    public BigDecimal getLunghezzaTransetto() {
        return lunghezzaTransetto;
    }

    public void setLunghezzaTransetto(BigDecimal lunghezzaTransetto) {
        this.lunghezzaTransetto = lunghezzaTransetto;
    }

    @Column(name = "NUMERO_PUNTI")
    @GraphQLQuery(name = "numeroPunti")
    public BigDecimal getNumeroPunti() {
        return numeroPunti;
    }

    public void setNumeroPunti(BigDecimal numeroPunti) {
        this.numeroPunti = numeroPunti;
    }

    /**
     * Start and end weather are two separate foreign keys into the same lookup entity, so they may
     * hold the same or different entries.
     */
    @ManyToOne
    @JoinColumn(name = "ID_METEO_INIZIO")
    @GraphQLQuery(name = "meteoInizio", description = "Menu, la lista dei valori possibili si ottiene con {condizioniMeteos}")
    public CondizioniMeteo getMeteoInizio() {
        return meteoInizio;
    }

    public void setMeteoInizio(CondizioniMeteo meteoInizio) {
        this.meteoInizio = meteoInizio;
    }

    @ManyToOne
    @JoinColumn(name = "ID_METEO_FINE")
    @GraphQLQuery(name = "meteoFine", description = "Menu, la lista dei valori possibili si ottiene con {condizioniMeteos}")
    public CondizioniMeteo getMeteoFine() {
        return meteoFine;
    }

    public void setMeteoFine(CondizioniMeteo meteoFine) {
        this.meteoFine = meteoFine;
    }

    @Column(name = "COORDINATA_X")
    @GraphQLQuery(name = "coordinataX")
    public BigDecimal getCoordinataX() {
        return coordinataX;
    }

    public void setCoordinataX(BigDecimal coordinataX) {
        this.coordinataX = coordinataX;
    }

    @Column(name = "COORDINATA_Y")
    @GraphQLQuery(name = "coordinataY")
    public BigDecimal getCoordinataY() {
        return coordinataY;
    }

    public void setCoordinataY(BigDecimal coordinataY) {
        this.coordinataY = coordinataY;
    }

    @Column(name = "TEMPERATURA_ARIA")
    @GraphQLQuery(name = "temperaturaAria")
    public BigDecimal getTemperaturaAria() {
        return temperaturaAria;
    }

    public void setTemperaturaAria(BigDecimal temperaturaAria) {
        this.temperaturaAria = temperaturaAria;
    }

    @Column(name = "VENTO")
    @GraphQLQuery(name = "vento")
    public String getVento() {
        return vento;
    }

    public void setVento(String vento) {
        this.vento = vento;
    }

    @Column(name = "UR")
    @GraphQLQuery(name = "umiditaRelativa")
    public BigDecimal getUmiditaRelativa() {
        return umiditaRelativa;
    }

    public void setUmiditaRelativa(BigDecimal umiditaRelativa) {
        this.umiditaRelativa = umiditaRelativa;
    }

    @ManyToOne
    @JoinColumn(name = "ID_TIPOLOGIA_MONITORAGGIO")
    @GraphQLQuery(name = "tipologiaMonitoraggio", description = "Menu, la lista dei valori possibili si ottiene con {tipologiaMonitoraggios}")
    public TipologiaMonitoraggio getTipologiaMonitoraggio() {
        return tipologiaMonitoraggio;
    }

    public void setTipologiaMonitoraggio(TipologiaMonitoraggio tipologiaMonitoraggio) {
        this.tipologiaMonitoraggio = tipologiaMonitoraggio;
    }

    @Column(name = "NOTE")
    @GraphQLQuery(name = "note")
    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * The water fields from here to durezza are plain nullable columns; nothing in this class
     * checks them against the species type.
     */
    @Column(name = "PROFONDITA_MIN_ACQUA")
    @GraphQLQuery(name = "profonditaMinAcqua", description = "Campo solo per specie acquatiche.")
    public BigDecimal getProfonditaMinAcqua() {
        return profonditaMinAcqua;
    }

    public void setProfonditaMinAcqua(BigDecimal profonditaMinAcqua) {
        this.profonditaMinAcqua = profonditaMinAcqua;
    }

    @Column(name = "PROFONDITA_MAX_ACQUA")
    @GraphQLQuery(name = "profonditaMaxAcqua", description = "Campo solo per specie acquatiche.")
    public BigDecimal getProfonditaMaxAcqua() {
        return profonditaMaxAcqua;
    }

    public void setProfonditaMaxAcqua(BigDecimal profonditaMaxAcqua) {
        this.profonditaMaxAcqua = profonditaMaxAcqua;
    }

    @ManyToOne
    @JoinColumn(name = "ID_LIMPIDEZZA")
    @GraphQLQuery(name = "limpidezza", description = "Campo solo per specie acquatiche, menu con lista {limpidezzas}")
    public Limpidezza getLimpidezza() {
        return limpidezza;
    }

    public void setLimpidezza(Limpidezza limpidezza) {
        this.limpidezza = limpidezza;
    }

    @Column(name = "VISIBILITA_ACQUA")
    @GraphQLQuery(name = "visibilitaAcqua", description = "Campo solo per specie acquatiche.")
    public BigDecimal getVisibilitaAcqua() {
        return visibilitaAcqua;
    }

    public void setVisibilitaAcqua(BigDecimal visibilitaAcqua) {
        this.visibilitaAcqua = visibilitaAcqua;
    }

    @Column(name = "TEMP_ACQUA_INIZIO_TRANSETTO")
    @GraphQLQuery(name = "temperaturaAcquaInizioTransetto", description = "Campo solo per specie acquatiche.")
    public BigDecimal getTemperaturaAcquaInizioTransetto() {
        return temperaturaAcquaInizioTransetto;
    }

    public void setTemperaturaAcquaInizioTransetto(BigDecimal temperaturaAcquaInizioTransetto) {
        this.temperaturaAcquaInizioTransetto = temperaturaAcquaInizioTransetto;
    }

    @Column(name = "TEMP_ACQUA_FINE_TRANSETTO")
    @GraphQLQuery(name = "temperaturaAcquaFineTransetto", description = "Campo solo per specie acquatiche.")
    public BigDecimal getTemperaturaAcquaFineTransetto() {
        return temperaturaAcquaFineTransetto;
    }

    public void setTemperaturaAcquaFineTransetto(BigDecimal temperaturaAcquaFineTransetto) {
        this.temperaturaAcquaFineTransetto = temperaturaAcquaFineTransetto;
    }

    @Column(name = "PH")
    @GraphQLQuery(name = "pH", description = "Campo solo per specie acquatiche.")
    public BigDecimal getpH() {
        return pH;
    }

    public void setpH(BigDecimal pH) {
        this.pH = pH;
    }

    @Column(name = "CONDUCIBILITA")
    @GraphQLQuery(name = "conducibilita", description = "Campo solo per specie acquatiche.")
    public BigDecimal getConducibilita() {
        return conducibilita;
    }

    public void setConducibilita(BigDecimal conducibilita) {
        this.conducibilita = conducibilita;
    }

    @Column(name = "DUREZZA")
    @GraphQLQuery(name = "durezza", description = "Campo solo per specie acquatiche.")
    public BigDecimal getDurezza() {
        return durezza;
    }

    public void setDurezza(BigDecimal durezza) {
        this.durezza = durezza;
    }

    @Column(name = "ENTE")
    @GraphQLQuery(name = "ente")
    public String getEnte() {
        return ente;
    }

    public void setEnte(String ente) {
        this.ente = ente;
    }

    @Column(name = "MINACCE", length = 256)
    @GraphQLQuery(name = "minacce")
    public String getMinacce() {
        return minacce;
    }

    public void setMinacce(String minacce) {
        this.minacce = minacce;
    }

    /**
     * These audit setters only store the given user or date; nothing in this class stamps them on
     * save.
     */
    @Override
    @ManyToOne
    @JoinColumn(name = "UTENTE_CREAZIONE")
    @GraphQLQuery(name = "utenteCreazione")
    public Utente getUtenteCreazione() {
        return utenteCreazione;
    }

    @Override
    public void setUtenteCreazione(Utente creatoDa) {
        this.utenteCreazione = creatoDa;
    }

    @Override
    @ManyToOne
    @JoinColumn(name = "UTENTE_MODIFICA")
    @GraphQLQuery(name = "utenteModifica")
    public Utente getUtenteModifica() {
        return utenteModifica;
    }

    @Override
    public void setUtenteModifica(Utente modificatoDa) {
        this.utenteModifica = modificatoDa;
    }

    @Override
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATA_CREAZIONE")
    @GraphQLQuery(name = "dataCreazione")
    public Date getDataCreazione() {
        return dataCreazione;
    }

    @Override
    public void setDataCreazione(Date creatoIl) {
        this.dataCreazione = creatoIl;
    }

    @Override
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATA_MODIFICA")
    @GraphQLQuery(name = "dataModifica")
    public Date getDataModifica() {
        return dataModifica;
    }

    @Override
    public void setDataModifica(Date modificatoIl) {
        this.dataModifica = modificatoIl;
    }

    /**
     * Inverse side: the foreign key belongs to the monitoraggioSpecie property of Segnalazione, so
     * JPA saves the link only from that side. Removing a report from this list deletes it, and
     * deleting the monitoring deletes all of its reports.
     */
    @OneToMany(mappedBy = "monitoraggioSpecie", cascade = CascadeType.REMOVE, orphanRemoval = true)
    @GraphQLQuery(name = "segnalazioni")
    public List<Segnalazione> getSegnalaziones() {
        return segnalaziones;
    }

    public void setSegnalaziones(List<Segnalazione> segnalaziones) {
        // The given list object itself is kept, not copied, so later changes to it by the caller
        // show up in this entity.
        this.segnalaziones = segnalaziones;
        // link each plain list element back to this monitoring
        if (segnalaziones != null && segnalaziones.getClass().equals(ArrayList.class)) {
            // The exact-class test skips null and any list that is not a plain ArrayList,
            // subclasses included, so such a list is stored without touching its elements. A null
            // element in a plain list throws NullPointerException here.
            for (Segnalazione s : segnalaziones)
                s.setMonitoraggioSpecie(this);
        }
        // Checked after the assignment so that a null argument ends as an empty list rather than a
        // null field.
        if (this.segnalaziones == null)
            this.segnalaziones = new ArrayList<>();
    }

    /**
     * Same inverse mapping and removal rules as the reports list, owned by the monitoraggioSpecie
     * property of SegnalazioneAltreSpecie.
     */
    @OneToMany(mappedBy = "monitoraggioSpecie", cascade = CascadeType.REMOVE, orphanRemoval = true)
    @GraphQLQuery(name = "segnalazioniAltreSpecie")
    public List<SegnalazioneAltreSpecie> getSegnalazioneAltreSpecies() {
        return segnalazioneAltreSpecies;
    }

    public void setSegnalazioneAltreSpecies(List<SegnalazioneAltreSpecie> segnalazioneAltreSpecies) {
        // Kept as given, with the same plain-ArrayList back-reference rule and null-to-empty rule
        // as setSegnalaziones.
        this.segnalazioneAltreSpecies = segnalazioneAltreSpecies;
        // link each plain list element back to this monitoring
        if (segnalazioneAltreSpecies != null && segnalazioneAltreSpecies.getClass().equals(ArrayList.class)) {
            for (SegnalazioneAltreSpecie s : segnalazioneAltreSpecies)
                s.setMonitoraggioSpecie(this);
        }
        if (this.segnalazioneAltreSpecies == null)
            this.segnalazioneAltreSpecies = new ArrayList<>();
    }

    /**
     * Unidirectional link through the join table EREMITA_MONIT_SPECIE_DOC, so Documento needs no
     * back-reference; removing a document from the list or deleting the monitoring deletes the
     * document.
     */
    @GraphQLQuery(name = "documenti")
    @OneToMany(cascade = CascadeType.REMOVE, orphanRemoval = true)
    @JoinTable(name = "EREMITA_MONIT_SPECIE_DOC", joinColumns = {
            @JoinColumn(name = "MONITORAGGIO_SPECIE", referencedColumnName = "ID") }, inverseJoinColumns = {
                    @JoinColumn(name = "DOCUMENTO", referencedColumnName = "ID") })
    public List<Documento> getDocumenti() {
        return documenti;
    }

    public void setDocumenti(List<Documento> documenti) {
        // The list is kept as given; its elements are changed in place only when it is a plain
        // ArrayList.
        this.documenti = documenti;
        // fill in the owning table name and id on each plain list element
        if (documenti != null && documenti.getClass().equals(ArrayList.class)) {
            for (Documento s : documenti) {
                // Tags each document with this fixed entity name, the same value for every
                // document of every monitoring.
                s.setEntita("eremita_monitoraggio_specie");
                // getId() is null until this monitoring has been persisted, so documents set on an
                // unsaved monitoring get a null entity id; for a monitoring with id 42, each
                // document gets 42.
                s.setIdEntita(this.getId());
            }
        }
        // As with the other lists, a null argument leaves an empty list behind.
        if (this.documenti == null) {
            this.documenti = new ArrayList<>();
        }
    }

    /**
     * Compares only the id, or identity while the id is unset, and ignores every other field. It
     * uses instanceof and getId() rather than the field, so an instance of a subclass with the same
     * id is also equal.
     */
    @Override
    public boolean equals(Object o) {
        // A null argument is never equal to anything.
        if (o == null)
            return false;
        if (o instanceof MonitoraggioSpecie == false)
            return false;
        MonitoraggioSpecie ms = (MonitoraggioSpecie) o;

        // Example: two unsaved instances with identical fields are unequal, while two separately
        // loaded copies with id 7 are equal.
        if (this.getId() == null ? ms == this : Objects.equals(ms.getId(), this.getId()))
            return true;
        return false;
    }

    @Override
    public String toString() {
        // Shows only the class prefix and the id, for example "MonitoraggioSpecie-42", or
        // "MonitoraggioSpecie-null" before the id is assigned.
        return new StringBuilder("MonitoraggioSpecie-").append(getId()).toString();
    }

    /**
     * Equality and hash both rest on the id alone, so equal ids always give equal hashes; an
     * unsaved monitoring, with no id, gives 0. The
     * remainder keeps a long id inside int range: id 2147483648 gives 1, and ids 5 and 2147483652
     * both give 5. A negative id gives a negative hash.
     */
    @Override
    public int hashCode() {
        // to overcome Integer bounds and fit the variable
        return getId() == null ? 0 : (int) (getId() % Integer.MAX_VALUE);
    }
}
