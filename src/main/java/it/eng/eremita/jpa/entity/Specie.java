/*
 * Maps a row of the taxonomy table N2000_TAXON_TASSONOMIA to a bean whose getters carry both the
 * JPA column and the GraphQL field name, so column, property and GraphQL field line up one to one.
 * Because @Id sits on getId, JPA uses property access and goes through these getter and setter
 * pairs rather than the fields. Identity, hashing and toString depend on the numeric id alone.
 * DBImporter loads one Specie by id per import and compares its denominazioneTaxon with the
 * species name written in the file.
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
@Table(name = "N2000_TAXON_TASSONOMIA")
public class Specie implements Serializable {
    /**
     * Numeric key; DBImporter passes the species ids of its layouts to getById with this type, and
     * a missing row stops that whole import.
     */
    Long id;
    /**
     * The fields carry no annotations; the mapping lives only on the getters, so a new column
     * needs an annotated getter and a matching setter.
     */
    String autore;
    String classe;
    String denominazioneCompletaTaxon;
    String denominazioneTaxon;
    String denominazioneTaxonBuono;
    String famiglia;
    String genere;
    String nomeItaliano;
    String nonTaxon;
    String note;
    String ordine;
    String sinonimoAccettato;
    String sottospecie;
    String specie;
    String taxgroup;
    String taxonBuono;
    String phylumdivisione;
    /**
     * Wrapper type, so a NULL column reads back as null rather than 0.
     */
    Integer referenzaTassomica;

    @Id
    @Column(name = "ID")
    @GraphQLQuery(name = "id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Column(name = "AUTORE")
    @GraphQLQuery(name = "autore")
    public String getAutore() {
        return autore;
    }

    public void setAutore(String autore) {
        this.autore = autore;
    }

    @Column(name = "CLASSE")
    @GraphQLQuery(name = "classe")
    public String getClasse() {
        return classe;
    }

    public void setClasse(String classe) {
        this.classe = classe;
    }

    @Column(name = "DENOMINAZIONE_COMPLETA_TAXON")
    @GraphQLQuery(name = "denominazioneCompletaTaxon")
    public String getDenominazioneCompletaTaxon() {
        return denominazioneCompletaTaxon;
    }

    public void setDenominazioneCompletaTaxon(String denominazioneCompletaTaxon) {
        this.denominazioneCompletaTaxon = denominazioneCompletaTaxon;
    }

    /**
     * DBImporter.notaSpecie compares the file's species name with this value, ignoring case; when
     * this is null every name written in a file ends up in the note.
     */
    @Column(name = "DENOMINAZIONE_TAXON")
    @GraphQLQuery(name = "denominazioneTaxon")
    public String getDenominazioneTaxon() {
        return denominazioneTaxon;
    }

    public void setDenominazioneTaxon(String denominazioneTaxon) {
        this.denominazioneTaxon = denominazioneTaxon;
    }

    @Column(name = "DENOMINAZIONE_TAXON_BUONO")
    @GraphQLQuery(name = "denominazioneTaxonBuono")
    public String getDenominazioneTaxonBuono() {
        return denominazioneTaxonBuono;
    }

    public void setDenominazioneTaxonBuono(String denominazioneTaxonBuono) {
        this.denominazioneTaxonBuono = denominazioneTaxonBuono;
    }

    @Column(name = "FAMIGLIA")
    @GraphQLQuery(name = "famiglia")
    public String getFamiglia() {
        return famiglia;
    }

    public void setFamiglia(String famiglia) {
        this.famiglia = famiglia;
    }

    @Column(name = "GENERE")
    @GraphQLQuery(name = "genere")
    public String getGenere() {
        return genere;
    }

    public void setGenere(String genere) {
        this.genere = genere;
    }

    @Column(name = "NOME_ITALIANO")
    @GraphQLQuery(name = "nomeItaliano")
    public String getNomeItaliano() {
        return nomeItaliano;
    }

    public void setNomeItaliano(String nomeItaliano) {
        this.nomeItaliano = nomeItaliano;
    }

    @Column(name = "NON_TAXON")
    @GraphQLQuery(name = "nonTaxon")
    public String getNonTaxon() {
        return nonTaxon;
    }

    public void setNonTaxon(String nonTaxon) {
        this.nonTaxon = nonTaxon;
    }

    @Column(name = "NOTE")
    @GraphQLQuery(name = "note")
    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Column(name = "ORDINE")
    @GraphQLQuery(name = "ordine")
    public String getOrdine() {
        return ordine;
    }

    public void setOrdine(String ordine) {
        this.ordine = ordine;
    }

    @Column(name = "SINONIMO_ACCETTATO")
    @GraphQLQuery(name = "sinonimoAccettato")
    public String getSinonimoAccettato() {
        return sinonimoAccettato;
    }

    public void setSinonimoAccettato(String sinonimoAccettato) {
        this.sinonimoAccettato = sinonimoAccettato;
    }

    @Column(name = "SOTTOSPECIE")
    @GraphQLQuery(name = "sottospecie")
    public String getSottospecie() {
        return sottospecie;
    }

    public void setSottospecie(String sottospecie) {
        this.sottospecie = sottospecie;
    }

    @Column(name = "SPECIE")
    @GraphQLQuery(name = "specie")
    public String getSpecie() {
        return specie;
    }

    public void setSpecie(String specie) {
        this.specie = specie;
    }

    @Column(name = "TAXGROUP")
    @GraphQLQuery(name = "taxgroup")
    public String getTaxgroup() {
        return taxgroup;
    }

    public void setTaxgroup(String taxgroup) {
        this.taxgroup = taxgroup;
    }

    @Column(name = "TAXON_BUONO")
    @GraphQLQuery(name = "taxonBuono")
    public String getTaxonBuono() {
        return taxonBuono;
    }

    public void setTaxonBuono(String taxonBuono) {
        this.taxonBuono = taxonBuono;
    }

    @Column(name = "PHYLUMDIVISIONE")
    @GraphQLQuery(name = "phylumdivisione")
    public String getPhylumdivisione() {
        return phylumdivisione;
    }

    public void setPhylumdivisione(String phylumdivisione) {
        this.phylumdivisione = phylumdivisione;
    }

    @Column(name = "REFERENZA_TASSOMICA")
    @GraphQLQuery(name = "referenzaTassomica")
    public Integer getReferenzaTassomica() {
        return referenzaTassomica;
    }

    public void setReferenzaTassomica(Integer referenzaTassomica) {
        this.referenzaTassomica = referenzaTassomica;
    }

    @Override
    public boolean equals(Object o) {
        // Equal whenever the ids are equal, whatever the other columns hold; hashCode uses the
        // same id, so the two agree in hashed collections.
        return o instanceof Specie && Objects.equals(((Specie) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        // Prints the prefix and the id only, e.g. Specie-1874, so log lines show just the key.
        return "Specie-" + getId();
    }
}
