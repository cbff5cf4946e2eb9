/*
 * Maps an EREMITA_DOCUMENTO row, keyed by a Long id drawn from sequence SEQ_DOCUMENTO, with uuid,
 * file name, description, internal id and format strings. The entita and idEntita columns hold a
 * name and a numeric id as plain values, not as a JPA relation. @Metadata attaches prefix DOC_ and
 * entity name documento to the class. The tracking columns come from EntitaTracciata.
 */
package it.eng.eremita.jpa.entity;

import io.leangen.graphql.annotations.GraphQLQuery;

import it.eng.eremita.graphql.annotations.Metadata;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "EREMITA_DOCUMENTO")
@SequenceGenerator(name = "SEQ_DOCUMENTO", sequenceName = "SEQ_DOCUMENTO", initialValue = 1, allocationSize = 1)
@Metadata(prefixes = { "DOC_" }, nomeEntita = "documento")
public class Documento extends EntitaTracciata {
    Long id;
    String uuid;
    String nomeFile;
    String descrizione;
    String idInterno;
    String formato;
    String entita;
    Long idEntita;
    String inElenco;

    // Implements the id accessor declared by an implemented interface. The id stays null until
    // persist, when the sequence assigns it.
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

    // Plain numeric column, not a foreign key mapping, so no referential check happens here.
    @Column(name = "ID_ENTITA")
    @GraphQLQuery(name = "idEntita")
    public Long getIdEntita() {
        return idEntita;
    }

    public void setIdEntita(Long idEntita) {
        this.idEntita = idEntita;
    }

    // Stored as a String, not a Boolean, and whatever text is set is written as is.
    @Column(name = "IN_ELENCO")
    @GraphQLQuery(name = "inElenco")
    public String getInElenco() {
        return inElenco;
    }

    public void setInElenco(String inElenco) {
        this.inElenco = inElenco;
    }

    // Equality follows the id alone, so while unsaved, two documents both have a null id and
    // compare equal with the same hash.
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
