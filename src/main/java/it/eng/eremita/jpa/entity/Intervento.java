/*
 * Maps an EREMITA_INTERVENTO row, keyed by an id from sequence SEQ_INTERVENTO, with tracking
 * columns inherited from EntitaTracciata. It links by foreign key to one Specie and one
 * SitoNatura2000 and keeps text for scheda id, ente, rilevatori, transetto and info. It also owns
 * a list of Documento through the EREMITA_INTERVENTO_DOC join table. Deleting an intervento
 * through JPA also removes its linked documents.
 */
package it.eng.eremita.jpa.entity;

import io.leangen.graphql.annotations.GraphQLQuery;

import java.util.ArrayList;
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

@Entity
@Table(name = "EREMITA_INTERVENTO")
@SequenceGenerator(name = "SEQ_INTERVENTO", sequenceName = "SEQ_INTERVENTO", initialValue = 1, allocationSize = 1)
public class Intervento extends EntitaTracciata {
    /**
     * Assigned from SEQ_INTERVENTO on persist, one sequence value per row because allocationSize
     * is 1.
     */
    Long id;
    String idScheda;
    Specie specie;
    SitoNatura2000 sito;
    String ente;
    String rilevatore;
    String transetto;
    String info;
    /**
     * Starts as an empty list so callers can add documents without a null check, and setDocumenti
     * keeps that rule.
     */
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

    /**
     * The Java property sito is published to GraphQL as sitoNatura2000, so schema and code names
     * differ here.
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

    @Column(name = "ENTE")
    @GraphQLQuery(name = "ente")
    public String getEnte() {
        return ente;
    }

    public void setEnte(String ente) {
        this.ente = ente;
    }

    /**
     * The Java name is singular while column RILEVATORI and GraphQL field rilevatori are plural,
     * and a single string holds the value.
     */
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

    /**
     * Only REMOVE cascades, so saving an intervento does not persist new Documento objects in the
     * list; they must be persisted on their own. The join table records the link without adding
     * any column to EREMITA_DOCUMENTO.
     */
    @OneToMany(cascade = CascadeType.REMOVE)
    @JoinTable(name = "EREMITA_INTERVENTO_DOC", joinColumns = @JoinColumn(name = "INTERVENTO"), inverseJoinColumns = @JoinColumn(name = "DOCUMENTO"))
    @GraphQLQuery(name = "documenti")
    public List<Documento> getDocumenti() {
        return documenti;
    }

    public void setDocumenti(List<Documento> documenti) {
        // A null argument is replaced by a fresh empty list, so getDocumenti never returns null
        // after a set. A non-null list is kept as the same object, not copied.
        this.documenti = documenti == null ? new ArrayList<>() : documenti;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the id alone, so two unsaved interventi with null ids compare equal.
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
