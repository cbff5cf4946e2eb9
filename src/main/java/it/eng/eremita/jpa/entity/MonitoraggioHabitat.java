/*
 * Maps one EREMITA_MONITORAGGIO_HABITAT record, with tracking columns from EntitaTracciata and the
 * validation flag required by Validable. It references Specie, SitoNatura2000 and
 * TipologiaMonitoraggio by foreign key and stores transect, its length, place, start and end
 * timestamps and X/Y coordinates. It owns two lists: MetadatoHabitat rows that point back through
 * their monitoraggioHabitat property, and Documento rows linked through the
 * EREMITA_MONIT_HABITAT_DOC join table. The validato column is kept as text and offered to GraphQL
 * as a Boolean through a transient pair of accessors.
 */
package it.eng.eremita.jpa.entity;

import io.leangen.graphql.annotations.GraphQLQuery;

import it.eng.eremita.graphql.types.Validable;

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
import javax.persistence.Transient;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "EREMITA_MONITORAGGIO_HABITAT")
@SequenceGenerator(name = "SEQ_MONITORAGGIO_HABITAT", sequenceName = "SEQ_MONITORAGGIO_HABITAT", initialValue = 1, allocationSize = 1)
public class MonitoraggioHabitat extends EntitaTracciata implements Validable {
    Long id;
    /**
     * This one field backs both the string and the Boolean accessors, so whatever one pair writes
     * the other reads.
     */
    String validato;
    String idScheda;
    Specie specie;
    String ente;
    SitoNatura2000 sito;
    String rilevatore;
    TipologiaMonitoraggio tipologiaMonitoraggio;
    String transetto;
    /**
     * BigDecimal keeps the exact decimal value of the column, with no floating-point rounding.
     */
    BigDecimal lunghezzaTransetto;
    String comune;
    String localita;
    Date timestampInizioRilievo;
    Date timestampFineRilievo;
    /**
     * Two separate decimal columns; no coordinate system or range is checked here.
     */
    BigDecimal coordinataX;
    BigDecimal coordinataY;
    List<MetadatoHabitat> metadati = new ArrayList<>();
    List<Documento> documenti = new ArrayList<>();

    /**
     * Assigned from SEQ_MONITORAGGIO_HABITAT on persist, one sequence value per row because
     * allocationSize is 1.
     */
    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQ_MONITORAGGIO_HABITAT")
    @Column(name = "ID")
    @GraphQLQuery(name = "id")
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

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
        // Null stays null, and otherwise only the exact lowercase text "true" yields true. For
        // example, "true" gives true, while "TRUE", "false" or "1" all give false.
        return validato == null ? null : (validato.equals("true"));
    }

    public void setValidatoBoolean(Boolean v) {
        // Boolean.toString writes "true" or "false", which getValidatoBoolean reads back
        // unchanged. A null argument clears the column.
        this.validato = v == null ? null : v.toString();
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

    @Column(name = "ENTE")
    @GraphQLQuery(name = "ente")
    public String getEnte() {
        return ente;
    }

    public void setEnte(String ente) {
        this.ente = ente;
    }

    /**
     * The Java property sito is published as GraphQL field sitoNatura2000.
     */
    @ManyToOne
    @JoinColumn(name = "ID_SITO")
    @GraphQLQuery(name = "sitoNatura2000")
    public SitoNatura2000 getSito() {
        return sito;
    }

    public void setSito(SitoNatura2000 sito) {
        this.sito = sito;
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
    @JoinColumn(name = "ID_TIPOLOGIA_MONITORAGGIO")
    @GraphQLQuery(name = "tipologiaMonitoraggio")
    public TipologiaMonitoraggio getTipologiaMonitoraggio() {
        return tipologiaMonitoraggio;
    }

    public void setTipologiaMonitoraggio(TipologiaMonitoraggio tipologiaMonitoraggio) {
        this.tipologiaMonitoraggio = tipologiaMonitoraggio;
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
     * GraphQL exposes the start and end timestamps as inizioRilievo and fineRilievo, shorter than
     * the Java names, and TIMESTAMP stores date and time together.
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

    /**
     * mappedBy makes MetadatoHabitat.monitoraggioHabitat the owning side, so adding an item to
     * this list without setting its monitoraggioHabitat stores no link. REMOVE cascades deletion
     * of this record to its metadata rows.
     */
    @OneToMany(mappedBy = "monitoraggioHabitat", cascade = CascadeType.REMOVE)
    @GraphQLQuery(name = "metadati")
    public List<MetadatoHabitat> getMetadati() {
        return metadati;
    }

    public void setMetadati(List<MetadatoHabitat> metadati) {
        // Null becomes a new empty list, keeping the never-null rule set up by the field
        // initialiser. A given list is kept as is.
        this.metadati = metadati == null ? new ArrayList<>() : metadati;
    }

    /**
     * Unlike metadati, documents are linked through a join table that this side writes. Only
     * REMOVE cascades, so new Documento entities must be persisted separately.
     */
    @OneToMany(cascade = CascadeType.REMOVE)
    @JoinTable(name = "EREMITA_MONIT_HABITAT_DOC", joinColumns = @JoinColumn(name = "MONITORAGGIO_HABITAT"), inverseJoinColumns = @JoinColumn(name = "DOCUMENTO"))
    @GraphQLQuery(name = "documenti")
    public List<Documento> getDocumenti() {
        return documenti;
    }

    public void setDocumenti(List<Documento> documenti) {
        this.documenti = documenti == null ? new ArrayList<>() : documenti;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the id alone, so before persist two records with null ids compare equal and
        // hash alike.
        return o instanceof MonitoraggioHabitat && Objects.equals(((MonitoraggioHabitat) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return "MonitoraggioHabitat-" + getId();
    }
}
