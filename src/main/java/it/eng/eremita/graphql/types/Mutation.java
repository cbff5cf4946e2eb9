/*
 * GraphQL mutation resolvers that create, update and delete monitoring records, and link or unlink
 * their documents, reports and metadata. Almost every method follows the same path: it resolves
 * the current user through the session provider, checks that user against the affected object with
 * ObjectAuthorizerFactory, stamps audit fields with aggiornaTracciamento, and persists through the
 * EremitaManager returned by Accessor, with the commit as the last write. The link and unlink
 * methods take only ids from the client objects; they reload the parent and the child from the
 * database and change those stored copies. The only state shared between calls is the session
 * provider given to the constructor.
 */
package it.eng.eremita.graphql.types;

import io.leangen.graphql.annotations.GraphQLArgument;
import io.leangen.graphql.annotations.GraphQLMutation;

import it.eng.eremita.graphql.annotations.Metadata;
import it.eng.eremita.graphql.types.other.EremitaException;
import it.eng.eremita.graphql.types.other.EremitaSecurityException;
import it.eng.eremita.jpa.entity.DatiBinari;
import it.eng.eremita.jpa.entity.Documento;
import it.eng.eremita.jpa.entity.Intervento;
import it.eng.eremita.jpa.entity.Metadato;
import it.eng.eremita.jpa.entity.MetadatoHabitat;
import it.eng.eremita.jpa.entity.MonitoraggioHabitat;
import it.eng.eremita.jpa.entity.MonitoraggioSpecie;
import it.eng.eremita.jpa.entity.Segnalazione;
import it.eng.eremita.jpa.entity.SegnalazioneAltreSpecie;
import it.eng.eremita.jpa.entity.Utente;
import it.eng.eremita.jpa.entity.ValoreMetadato;
import it.eng.eremita.jpa.manager.Accessor;
import it.eng.eremita.jpa.manager.DBImporter;
import it.eng.eremita.jpa.manager.EremitaManager;
import it.eng.eremita.jpa.util.ObjectAuthorizerFactory;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Mutation {
	/**
	 * Source of the current user for every authorization check and for the audit stamps written by
	 * aggiornaTracciamento; it is the only state this resolver holds.
	 */
	private SessionProvider sessionProvider = null;

	public Mutation(SessionProvider provider) {
		this.sessionProvider = provider;
	}

	// Documento
	@GraphQLMutation(name = "updateDocumento")
	public Documento updateDocumento(@GraphQLArgument(name = "documento") Documento m) throws EremitaException {
		// A missing argument is a no-op that returns null, so nothing is checked or written.
		if (m == null)
			return null;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), m))
			throw new EremitaSecurityException();
		// Both checks must pass for an existing row: the submitted object is checked first, and
		// the stored copy with the same id is checked here. For a new document (null id) this call
		// does nothing.
		verificaPermessoSalvato(Documento.class, m.getId());
		// Stamping comes before the save so the persisted row carries the creator or the modifier;
		// with a null id the creation pair is filled.
		aggiornaTracciamento(m);
		// Only new documents get a random uuid; existing ones keep theirs, and deleteDocumento
		// later uses it as the key of the DatiBinari record.
		if (m.getId() == null) {
			m.setUuid(UUID.randomUUID().toString());
		}
		// The instance returned by updateAndCommit, not the argument, is what the client receives.
		m = Accessor.getEremitaManager().updateAndCommit(m);
		return m;
	}

	@GraphQLMutation(name = "deleteDocumento")
	public Boolean deleteDocumento(@GraphQLArgument(name = "id") Long id) throws EremitaException {
		// Binary content keyed by the document's uuid is removed before the document row, which is
		// deleted at the end of the method.
		try {
			// Provo a recuperare l'oggetto per cancellare il file sottostante
			Documento d = Accessor.getEremitaManager().getById(Documento.class, id);
			if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), d))
				throw new EremitaSecurityException();
			// A missing document, or one without a uuid, skips the binary delete; the row delete
			// below still runs.
			if (d != null) {
				if (d.getUuid() != null) {
					Accessor.getEremitaManager().delete(DatiBinari.class, d.getUuid());
				}
			}
		} catch (EremitaSecurityException e) {
			// Authorization failures are rethrown so they abort the whole mutation. Any other
			// failure in this block does not stop the row delete that follows.
			throw e;
		} catch (Exception e) {

		}
		// The Boolean comes straight from deleteAndCommit.
		return Accessor.getEremitaManager().deleteAndCommit(Documento.class, id);
	}

	@GraphQLMutation(name = "updateMetadatoDocumento")
	public ValoreMetadato updateMetadatoDocumento(
			@GraphQLArgument(name = "documento") Documento m, @GraphQLArgument(name = "metadato") String metadato,
			@GraphQLArgument(name = "valore") String valore) throws EremitaException {
		// The documento argument is dereferenced here, so it is required. The permission check
		// uses the stored document with this id, and the value write is then delegated to
		// updateMetadatoOggetto.
		verificaPermessoSalvato(Documento.class, m.getId());
		return updateMetadatoOggetto(m, metadato, valore);
	}

	@GraphQLMutation(name = "updateMonitoraggioHabitat")
	public MonitoraggioHabitat updateMonitoraggioHabitat(
			@GraphQLArgument(name = "monitoraggioHabitat") MonitoraggioHabitat m) throws EremitaException {
		if (m == null)
			return null;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), m))
			throw new EremitaSecurityException();
		verificaPermessoSalvato(MonitoraggioHabitat.class, m.getId());
		aggiornaTracciamento(m);
		// A new record is saved first to obtain the id that the metadata lookup SQL and
		// setMonitoraggioHabitat need. The metadata list from the argument is put back on the
		// saved instance so the loop below still sees it.
		if (m.getId() == null) {
			MonitoraggioHabitat m2 = Accessor.getEremitaManager().updateAndCommit(m);
			m2.setMetadati(m.getMetadati());
			m = m2;
		}
		if (m.getMetadati() != null) {
			for (MetadatoHabitat mm : m.getMetadati()) {
				// A metadata entry without an id is matched against an existing row for the same
				// habitat and metadato pair, so saving it updates that row instead of inserting a
				// duplicate. For example, habitat 10 with metadato X already stored as row 55
				// gives the entry id 55.
				if (mm.getId() == null) {
					// L'id del metadato è un testo: gli apici vengono raddoppiati
					String idMetadato = mm.getMetadato().getId();
					List<MetadatoHabitat> mm2 = Accessor.getEremitaManager().getSql(MetadatoHabitat.class,
							"select * from eremita_metadato_habitat where id_habitat=" + m.getId()
									+ " and id_metadato='"
									+ (idMetadato == null ? null : idMetadato.replace("'", "''")) + "'");
					if (mm2 != null && mm2.size() > 0) {
						// If several rows match, only the first one's id is taken.
						mm.setId(mm2.get(0).getId());
					}
				}
				// The back-reference is set before each save. updateMetadatoHabitat checks
				// authorization on every entry and commits each one separately, before the parent
				// is committed below.
				mm.setMonitoraggioHabitat(m);
				updateMetadatoHabitat(mm);
			}
		}
		m = Accessor.getEremitaManager().updateAndCommit(m);
		// The record is reloaded by id so the response shows the stored state, including the
		// metadata saved in the loop.
		return Accessor.getEremitaManager().getById(MonitoraggioHabitat.class, m.getId());
	}

	@GraphQLMutation(name = "deleteMonitoraggioHabitat")
	public Boolean deleteMonitoraggioHabitat(@GraphQLArgument(name = "id") Long id) throws EremitaException {
		// An unknown id returns false instead of raising an error; authorization is checked only
		// on a row that exists.
		MonitoraggioHabitat ms = Accessor.getEremitaManager().getById(MonitoraggioHabitat.class, id);
		if (ms == null)
			return false;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), ms))
			throw new EremitaSecurityException();
		return Accessor.getEremitaManager().deleteAndCommit(MonitoraggioHabitat.class, id);
	}

	@GraphQLMutation(name = "deleteIntervento")
	public Boolean deleteIntervento(@GraphQLArgument(name = "id") Long id) throws EremitaException {
		// Same pattern as deleteMonitoraggioHabitat: unknown id gives false, then the stored row
		// is authorized before the delete.
		Intervento ms = Accessor.getEremitaManager().getById(Intervento.class, id);
		if (ms == null)
			return false;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), ms))
			throw new EremitaSecurityException();
		return Accessor.getEremitaManager().deleteAndCommit(Intervento.class, id);
	}

	@GraphQLMutation(name = "updateIntervento")
	public Intervento updateIntervento(@GraphQLArgument(name = "intervento") Intervento m) throws EremitaException {
		if (m == null)
			return null;
		// The permission check here looks at the stored row with this id; a new intervention (null
		// id) passes straight on.
		verificaPermessoSalvato(Intervento.class, m.getId());
		aggiornaTracciamento(m);
		// A new intervention is saved once to get its id and then saved again below. Every path
		// ends with a reload by id for the response.
		if (m.getId() == null) {
			m = Accessor.getEremitaManager().updateAndCommit(m);
		}		
		m = Accessor.getEremitaManager().updateAndCommit(m);
		return Accessor.getEremitaManager().getById(Intervento.class, m.getId());
	}

	@GraphQLMutation(name = "addMonitoraggioHabitatDocumento")
	public MonitoraggioHabitat addMonitoraggioHabitatDocumento(@GraphQLArgument(name = "monitoraggioHabitat") MonitoraggioHabitat m, @GraphQLArgument(name = "documento") Documento d) throws EremitaException {
		// Both ids are required. Without a parent id the result is null; without a document id the
		// argument comes back unchanged and nothing is written.
		if (m == null || m.getId() == null)
			return null;
		if (d == null || d.getId() == null)
			return m;
		// The parent is reloaded from the database, so authorization is checked on the stored
		// record and only its stored collection is changed.
		MonitoraggioHabitat ms = Accessor.getEremitaManager().getById(MonitoraggioHabitat.class, m.getId());
		if (ms == null)
			return null;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), ms))
			throw new EremitaSecurityException();
		Documento d2 = Accessor.getEremitaManager().getById(Documento.class, d.getId());
		if (d2 == null)
			return null;
		// The link is kept on both sides: the parent's collection, and the document's entita and
		// idEntita pair naming the owner type and row. The document is written with forceUpdate,
		// and the parent with forceUpdateAndCommit as the only commit call, which comes last.
		ms.getDocumenti().add(d2);
		aggiornaTracciamento(ms);
		aggiornaTracciamento(d2);
		d2.setEntita("monitoraggio_habitat");
		d2.setIdEntita(ms.getId());
		Accessor.getEremitaManager().forceUpdate(d2);
		return Accessor.getEremitaManager().forceUpdateAndCommit(ms);
	}
	
	@GraphQLMutation(name = "addInterventoDocumento")
	public Intervento addInterventoDocumento(@GraphQLArgument(name = "intervento") Intervento m, @GraphQLArgument(name = "documento") Documento d) throws EremitaException {
		// Same guards as addMonitoraggioHabitatDocumento: a missing parent id gives null, and a
		// missing document id returns the argument untouched.
		if (m == null || m.getId() == null)
			return null;
		if (d == null || d.getId() == null)
			return m;
		Intervento ms = Accessor.getEremitaManager().getById(Intervento.class, m.getId());
		if (ms == null)
			return null;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), ms))
			throw new EremitaSecurityException();
		Documento d2 = Accessor.getEremitaManager().getById(Documento.class, d.getId());
		if (d2 == null)
			return null;
		ms.getDocumenti().add(d2);
		aggiornaTracciamento(ms);
		aggiornaTracciamento(d2);
		// The owner tag differs from the habitat variant; entita holds this string and idEntita
		// holds the intervention id.
		d2.setEntita("eremita_intervento");
		d2.setIdEntita(ms.getId());
		Accessor.getEremitaManager().forceUpdate(d2);
		return Accessor.getEremitaManager().forceUpdateAndCommit(ms);
	}

	@GraphQLMutation(name = "removeMonitoraggioHabitatDocumento")
	public MonitoraggioHabitat removeMonitoraggioHabitatDocumento(
			@GraphQLArgument(name = "monitoraggioHabitat") MonitoraggioHabitat m,
			@GraphQLArgument(name = "documento") Documento d) throws EremitaException {
		if (m == null || m.getId() == null)
			return null;
		if (d == null || d.getId() == null)
			return m;
		MonitoraggioHabitat ms = Accessor.getEremitaManager().getById(MonitoraggioHabitat.class, m.getId());
		if (ms == null)
			return null;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), ms))
			throw new EremitaSecurityException();
		Documento d2 = Accessor.getEremitaManager().getById(Documento.class, d.getId());
		// The document must already belong to this parent; otherwise the result is null and
		// nothing changes.
		if (d2 == null || !ms.getDocumenti().contains(d2))
			return null;
		// Unlinking is committed first. The document row is then deleted outright, so removing a
		// document from a parent also removes the document itself.
		ms.getDocumenti().remove(d2);
		aggiornaTracciamento(ms);
		MonitoraggioHabitat mh = Accessor.getEremitaManager().forceUpdateAndCommit(ms);
		// Rimuovo il documento che non è più usato
		Accessor.getEremitaManager().updateSql("delete from eremita_documento where id=" + d.getId(), new ArrayList<Object>());
		return mh;
	}
	
	@GraphQLMutation(name = "removeInterventoDocumento")
	public Intervento removeInterventoDocumento(
			@GraphQLArgument(name = "intervento") Intervento m,
			@GraphQLArgument(name = "documento") Documento d) throws EremitaException {
		if (m == null || m.getId() == null)
			return null;
		if (d == null || d.getId() == null)
			return m;
		Intervento ms = Accessor.getEremitaManager().getById(Intervento.class, m.getId());
		if (ms == null)
			return null;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), ms))
			throw new EremitaSecurityException();
		Documento d2 = Accessor.getEremitaManager().getById(Documento.class, d.getId());
		// Same membership rule as for habitat documents: a document not in this intervention's
		// collection gives null.
		if (d2 == null || !ms.getDocumenti().contains(d2))
			return null;
		ms.getDocumenti().remove(d2);
		aggiornaTracciamento(ms);
		// The parent is committed before the document row is deleted, the same order as
		// removeMonitoraggioHabitatDocumento.
		Intervento i= Accessor.getEremitaManager().forceUpdateAndCommit(ms);
		// Rimuovo il documento che non è più usato
		Accessor.getEremitaManager().updateSql("delete from eremita_documento where id=" + d.getId(), new ArrayList<Object>());
		return i;
	}

	@GraphQLMutation(name = "addMonitoraggioHabitatMetadato")
	public MonitoraggioHabitat addMonitoraggioHabitatMetadato(
			@GraphQLArgument(name = "monitoraggioHabitat") MonitoraggioHabitat m,
			@GraphQLArgument(name = "metadatoHabitat") MetadatoHabitat d) throws EremitaException {
		// Here the child is an existing MetadatoHabitat; it must already have an id, because it is
		// reloaded and moved under this parent.
		if (m == null || m.getId() == null)
			return null;
		if (d == null || d.getId() == null)
			return m;
		MonitoraggioHabitat ms = Accessor.getEremitaManager().getById(MonitoraggioHabitat.class, m.getId());
		if (ms == null)
			return null;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), ms))
			throw new EremitaSecurityException();
		MetadatoHabitat d2 = Accessor.getEremitaManager().getById(MetadatoHabitat.class, d.getId());
		if (d2 == null)
			return null;
		// Both sides of the relation are set so the in-memory parent and the child row agree. Only
		// the parent gets audit stamps.
		ms.getMetadati().add(d2);
		d2.setMonitoraggioHabitat(ms);
		aggiornaTracciamento(ms);
		Accessor.getEremitaManager().forceUpdate(d2);
		return Accessor.getEremitaManager().forceUpdateAndCommit(ms);
	}

	@GraphQLMutation(name = "removeMonitoraggioHabitatMetadato")
	public MonitoraggioHabitat removeMonitoraggioHabitatMetadato(
			@GraphQLArgument(name = "monitoraggioHabitat") MonitoraggioHabitat m,
			@GraphQLArgument(name = "metadatoHabitat") MetadatoHabitat d) throws EremitaException {
		if (m == null || m.getId() == null)
			return null;
		if (d == null || d.getId() == null)
			return m;
		MonitoraggioHabitat ms = Accessor.getEremitaManager().getById(MonitoraggioHabitat.class, m.getId());
		if (ms == null)
			return null;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), ms))
			throw new EremitaSecurityException();
		MetadatoHabitat d2 = Accessor.getEremitaManager().getById(MetadatoHabitat.class, d.getId());
		if (d2 == null || !ms.getMetadati().contains(d2))
			return null;
		ms.getMetadati().remove(d2);
		// Unlike documents, the metadato row is kept: only its back-reference is cleared and
		// written before the parent is committed.
		d2.setMonitoraggioHabitat(null);
		Accessor.getEremitaManager().forceUpdate(d2);
		aggiornaTracciamento(ms);
		return Accessor.getEremitaManager().forceUpdateAndCommit(ms);
	}

	@GraphQLMutation(name = "updateMetadatoHabitat")
	public MetadatoHabitat updateMetadatoHabitat(@GraphQLArgument(name = "metadatoHabitat") MetadatoHabitat m)
			throws EremitaException {
		if (m == null)
			return null;
		// This method is reached directly and from updateMonitoraggioHabitat's loop; each call
		// authorizes the entry and commits it on its own.
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), m))
			throw new EremitaSecurityException();
		m = Accessor.getEremitaManager().updateAndCommit(m);
		return m;
	}

	@GraphQLMutation(name = "deleteMetadatoHabitat")
	public Boolean deleteMetadatoHabitat(@GraphQLArgument(name = "id") Long id) throws EremitaException {
		MetadatoHabitat ms = Accessor.getEremitaManager().getById(MetadatoHabitat.class, id);
		if (ms == null)
			return false;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), ms))
			throw new EremitaSecurityException();
		return Accessor.getEremitaManager().deleteAndCommit(MetadatoHabitat.class, id);
	}

	// Monitagg
	@GraphQLMutation(name = "updateMonitoraggioSpecie")
	public MonitoraggioSpecie updateMonitoraggioSpecie(
			@GraphQLArgument(name = "monitoraggioSpecie") MonitoraggioSpecie m) throws EremitaException {
		if (m == null)
			return null;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), m))
			throw new EremitaSecurityException();
		// For an existing record, the child collections sent by the client are replaced with the
		// stored ones. This mutation therefore never adds or removes documents or reports; the
		// dedicated add and remove mutations do that.
		if (m.getId() != null) {
			MonitoraggioSpecie ms = Accessor.getEremitaManager().getById(MonitoraggioSpecie.class, m.getId());
			// The stored record is authorized as well as the submitted one, for the reason given
			// above verificaPermessoSalvato.
			if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), ms))
				throw new EremitaSecurityException();
			m.getDocumenti().clear();
			m.getSegnalaziones().clear();
			m.getSegnalazioneAltreSpecies().clear();
			m.getDocumenti().addAll(ms.getDocumenti());
			m.getSegnalaziones().addAll(ms.getSegnalaziones());
			m.getSegnalazioneAltreSpecies().addAll(ms.getSegnalazioneAltreSpecies());

		}
		aggiornaTracciamento(m);
		m = Accessor.getEremitaManager().updateAndCommit(m);
		return m;
	}

	@GraphQLMutation(name = "deleteMonitoraggioSpecie")
	public Boolean deleteMonitoraggioSpecie(@GraphQLArgument(name = "id") Long id) throws EremitaException {
		// Unknown id gives false; otherwise the stored record is authorized before the delete.
		MonitoraggioSpecie ms = Accessor.getEremitaManager().getById(MonitoraggioSpecie.class, id);
		if (ms == null)
			return false;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), ms))
			throw new EremitaSecurityException();
		return Accessor.getEremitaManager().deleteAndCommit(MonitoraggioSpecie.class, id);
	}

	@GraphQLMutation(name = "addMonitoraggioSpecieDocumento")
	public MonitoraggioSpecie addMonitoraggioSpecieDocumento(
			@GraphQLArgument(name = "monitoraggioSpecie") MonitoraggioSpecie m,
			@GraphQLArgument(name = "documento") Documento d) throws EremitaException {
		if (m == null || m.getId() == null)
			return null;
		if (d == null || d.getId() == null)
			return m;
		MonitoraggioSpecie ms = Accessor.getEremitaManager().getById(MonitoraggioSpecie.class, m.getId());
		if (ms == null)
			return null;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), ms))
			throw new EremitaSecurityException();
		Documento d2 = Accessor.getEremitaManager().getById(Documento.class, d.getId());
		if (d2 == null)
			return null;
		ms.getDocumenti().add(d2);
		aggiornaTracciamento(ms);
		aggiornaTracciamento(d2);
		// The owner tag written on the document identifies species monitoring; idEntita carries
		// the parent id.
		d2.setEntita("monitoraggio_specie");
		d2.setIdEntita(ms.getId());
		Accessor.getEremitaManager().forceUpdate(d2);
		return Accessor.getEremitaManager().forceUpdateAndCommit(ms);
	}

	@GraphQLMutation(name = "removeMonitoraggioSpecieDocumento")
	public MonitoraggioSpecie removeMonitoraggioSpecieDocumento(
			@GraphQLArgument(name = "monitoraggioSpecie") MonitoraggioSpecie m,
			@GraphQLArgument(name = "documento") Documento d) throws EremitaException {
		if (m == null || m.getId() == null)
			return null;
		if (d == null || d.getId() == null)
			return m;
		MonitoraggioSpecie ms = Accessor.getEremitaManager().getById(MonitoraggioSpecie.class, m.getId());
		if (ms == null)
			return null;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), ms))
			throw new EremitaSecurityException();
		Documento d2 = Accessor.getEremitaManager().getById(Documento.class, d.getId());
		if (d2 == null || !ms.getDocumenti().contains(d2))
			return null;
		// The join rows are removed with raw SQL matching on the document id alone, so every link
		// to this document is dropped. The document row itself is deleted further down.
		Accessor.getEremitaManager().updateSql("delete from eremita_monit_specie_doc where documento=" + d.getId(), null);
		// The parent is reloaded after the SQL delete, so the object stamped and committed next is
		// read after the join change and not taken from the copy fetched above.
		ms = Accessor.getEremitaManager().getById(MonitoraggioSpecie.class, m.getId());
		aggiornaTracciamento(ms);
		MonitoraggioSpecie mm = Accessor.getEremitaManager().forceUpdateAndCommit(ms);
		// Rimuovo il documento che non è più usato
		Accessor.getEremitaManager().updateSql("delete from eremita_documento where id=" + d.getId(), new ArrayList<Object>());
		return mm;
	}

	@GraphQLMutation(name = "addMonitoraggioSpecieSegnalazione")
	public MonitoraggioSpecie addMonitoraggioSpecieSegnalazione(
			@GraphQLArgument(name = "monitoraggioSpecie") MonitoraggioSpecie m,
			@GraphQLArgument(name = "segnalazione") Segnalazione d) throws EremitaException {
		if (m == null || m.getId() == null)
			return null;
		if (d == null || d.getId() == null)
			return m;
		MonitoraggioSpecie ms = Accessor.getEremitaManager().getById(MonitoraggioSpecie.class, m.getId());
		if (ms == null)
			return null;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), ms))
			throw new EremitaSecurityException();
		Segnalazione d2 = Accessor.getEremitaManager().getById(Segnalazione.class, d.getId());
		if (d2 == null)
			return null;
		// Both the parent's collection and the report's back-reference are updated before the
		// report is written and the parent committed.
		ms.getSegnalaziones().add(d2);
		d2.setMonitoraggioSpecie(ms);
		aggiornaTracciamento(ms);
		aggiornaTracciamento(d2);
		Accessor.getEremitaManager().forceUpdate(d2);
		return Accessor.getEremitaManager().forceUpdateAndCommit(ms);
	}

	@GraphQLMutation(name = "removeMonitoraggioSpecieSegnalazione")
	public MonitoraggioSpecie removeMonitoraggioSpecieSegnalazione(
			@GraphQLArgument(name = "monitoraggioSpecie") MonitoraggioSpecie m,
			@GraphQLArgument(name = "segnalazione") Segnalazione d) throws EremitaException {
		if (m == null || m.getId() == null)
			return null;
		if (d == null || d.getId() == null)
			return m;
		MonitoraggioSpecie ms = Accessor.getEremitaManager().getById(MonitoraggioSpecie.class, m.getId());
		if (ms == null)
			return null;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), ms))
			throw new EremitaSecurityException();
		Segnalazione d2 = Accessor.getEremitaManager().getById(Segnalazione.class, d.getId());
		if (d2 == null || !ms.getSegnalaziones().contains(d2))
			return null;
		// The report row is deleted, not just detached, and the parent is then reloaded so the
		// commit works on the state read after that delete.
		Accessor.getEremitaManager().updateSql("delete from eremita_segnalazione where id=" + d.getId(), null);
		ms = Accessor.getEremitaManager().getById(MonitoraggioSpecie.class, m.getId());
		aggiornaTracciamento(ms);
		return Accessor.getEremitaManager().forceUpdateAndCommit(ms);
	}

	@GraphQLMutation(name = "addMonitoraggioSpecieSegnalazioneAltreSpecie")
	public MonitoraggioSpecie addMonitoraggioSpecieSegnalazioneAltreSpecie(
			@GraphQLArgument(name = "monitoraggioSpecie") MonitoraggioSpecie m,
			@GraphQLArgument(name = "segnalazioneAltreSpecie") SegnalazioneAltreSpecie d) throws EremitaException {
		if (m == null || m.getId() == null)
			return null;
		if (d == null || d.getId() == null)
			return m;
		MonitoraggioSpecie ms = Accessor.getEremitaManager().getById(MonitoraggioSpecie.class, m.getId());
		if (ms == null)
			return null;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), ms))
			throw new EremitaSecurityException();
		SegnalazioneAltreSpecie d2 = Accessor.getEremitaManager().getById(SegnalazioneAltreSpecie.class, d.getId());
		if (d2 == null)
			return null;
		// Only the child's back-reference is set; the parent's in-memory collection is not touched
		// before the commit.
		d2.setMonitoraggioSpecie(ms);
		aggiornaTracciamento(ms);
		aggiornaTracciamento(d2);
		Accessor.getEremitaManager().forceUpdate(d2);
		return Accessor.getEremitaManager().forceUpdateAndCommit(ms);
	}

	@GraphQLMutation(name = "removeMonitoraggioSpecieSegnalazioneAltreSpecie")
	public MonitoraggioSpecie removeMonitoraggioSpecieSegnalazioneAltreSpecie(
			@GraphQLArgument(name = "monitoraggioSpecie") MonitoraggioSpecie m,
			@GraphQLArgument(name = "segnalazioneAltreSpecie") SegnalazioneAltreSpecie d) throws EremitaException {
		if (m == null || m.getId() == null)
			return null;
		if (d == null || d.getId() == null)
			return m;
		MonitoraggioSpecie ms = Accessor.getEremitaManager().getById(MonitoraggioSpecie.class, m.getId());
		if (ms == null)
			return null;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), ms))
			throw new EremitaSecurityException();
		SegnalazioneAltreSpecie d2 = Accessor.getEremitaManager().getById(SegnalazioneAltreSpecie.class, d.getId());
		if (d2 == null || !ms.getSegnalazioneAltreSpecies().contains(d2))
			return null;
		// As with reports, the row is deleted by id and the parent is reloaded before being
		// stamped and committed.
		Accessor.getEremitaManager().updateSql("delete from eremita_segnal_altre_specie where id=" + d.getId(), null);
		ms = Accessor.getEremitaManager().getById(MonitoraggioSpecie.class, m.getId());
		aggiornaTracciamento(ms);
		return Accessor.getEremitaManager().forceUpdateAndCommit(ms);
	}

	// Segnalaz
	@GraphQLMutation(name = "updateSegnalazione")
	public Segnalazione updateSegnalazione(@GraphQLArgument(name = "segnalazione") Segnalazione m)
			throws EremitaException {
		if (m == null)
			return null;
		// Only the stored row is checked here; a new report (null id) passes straight to stamping
		// and saving.
		verificaPermessoSalvato(Segnalazione.class, m.getId());
		aggiornaTracciamento(m);
		m = Accessor.getEremitaManager().updateAndCommit(m);
		return m;
	}

	@GraphQLMutation(name = "deleteSegnalazione")
	public Boolean deleteSegnalazione(@GraphQLArgument(name = "id") Long id) throws EremitaException {
		Segnalazione s = Accessor.getEremitaManager().getById(Segnalazione.class, id);
		if (s == null)
			return false;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), s))
			throw new EremitaSecurityException();
		return Accessor.getEremitaManager().deleteAndCommit(Segnalazione.class, id);
	}

	// Segnalaz altre spec
	@GraphQLMutation(name = "updateSegnalazioneAltreSpecie")
	public SegnalazioneAltreSpecie updateSegnalazioneAltreSpecie(
			@GraphQLArgument(name = "segnalazioneAltreSpecie") SegnalazioneAltreSpecie m) throws EremitaException {
		if (m == null)
			return null;
		// Authorization goes through the parent monitoring record, so the argument must carry a
		// monitoraggioSpecie with an id. An unknown parent gives null without saving.
		MonitoraggioSpecie ms = Accessor.getEremitaManager().getById(MonitoraggioSpecie.class,
				m.getMonitoraggioSpecie().getId());
		if (ms == null)
			return null;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), ms))
			throw new EremitaSecurityException();
		// A specie reference without an id is cleared rather than persisted as a reference with no
		// id.
		if (m.getSpecie() != null && m.getSpecie().getId() == null)
			m.setSpecie(null);
		aggiornaTracciamento(m);
		m = Accessor.getEremitaManager().updateAndCommit(m);
		return m;
	}

	@GraphQLMutation(name = "deleteSegnalazioneAltreSpecie")
	public Boolean deleteSegnalazioneAltreSpecie(@GraphQLArgument(name = "id") Long id) throws EremitaException {
		SegnalazioneAltreSpecie s = Accessor.getEremitaManager().getById(SegnalazioneAltreSpecie.class, id);
		if (s == null)
			return false;
		// A row with no parent cannot be authorized, so deleting it always raises the security
		// exception.
		if (s.getMonitoraggioSpecie() == null
				|| !ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), s.getMonitoraggioSpecie()))
			throw new EremitaSecurityException();
		return Accessor.getEremitaManager().deleteAndCommit(SegnalazioneAltreSpecie.class, id);
	}

	@GraphQLMutation(name = "updateUtente")
	public Utente updateUtente(@GraphQLArgument(name = "monitoraggioSpecie") Utente m) throws EremitaException {
		if (m == null)
			return null;
		if (!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), m))
			throw new EremitaSecurityException();
		m = Accessor.getEremitaManager().updateAndCommit(m);
		return m;
	}
	

	private void aggiornaTracciamento(Trackable<Utente, ? extends Object> t) throws EremitaException {
		// The user comes from sessionProvider.getRequest() here, while the other methods pass the
		// provider itself.
		Utente u = Accessor.getUtenteAttuale(sessionProvider.getRequest());

		Date d = new Date();
		// A row counts as new when it has no id or no creation date. For example, a row with id 7
		// but a null creation date gets the creation pair, not the modification pair. Each call
		// sets one pair only; on an update the creation fields stay as they arrived.
		if (t.getId() == null || t.getDataCreazione() == null) {
			// Oggetto nuovo
			t.setUtenteCreazione(u);
			t.setDataCreazione(d);
		} else {
			// Oggetto in modifica
			t.setUtenteModifica(u);
			t.setDataModifica(d);
		}
	}	

	// Chi modifica un oggetto gia' salvato deve avere il permesso su quello salvato, non su quello inviato
	private void verificaPermessoSalvato(Class<?> c, Long id) throws EremitaException {
		// A null id means a new object and an unknown id finds nothing; in both cases there is no
		// stored copy, and the check passes.
		Object salvato = id == null ? null : Accessor.getEremitaManager().getById(c, id);
		if (salvato != null && !ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(sessionProvider), salvato))
			throw new EremitaSecurityException();
	}

	/**
	 * The entity class resolved for m must carry a Metadata annotation. Its nomeEntita, the entity
	 * id and the metadato name together identify one ValoreMetadato row. The method returns null
	 * when the class cannot be resolved or has no annotation.
	 */
	private <X extends Identifiable<Long>> ValoreMetadato updateMetadatoOggetto(X m, String metadato, String valore) {
		Class c = EremitaManager.getEntityClass(m);
		if (c == null)
			return null;

		for (Annotation a : c.getAnnotations()) {
			if (a instanceof Metadata) {
				String entity = ((Metadata) a).nomeEntita();
				if (entity == null)
					return null;
				// Recupero il valore del metadato dall'oggetto
				String s = "select * from main_valore_metadato where tipo_entita='" + entity + "' and id_entita="
						+ m.getId() + " and metadato=?";
				ArrayList al = new ArrayList();
				al.add(metadato);
				ValoreMetadato vm = Accessor.getEremitaManager().getSqlSingleResult(ValoreMetadato.class, s, al);
				// An existing value is overwritten. Otherwise a new row is created for the same
				// entity type, id and metadato; either way the result is committed and returned.
				if (vm != null) {
					vm.setValore(valore);
					vm = Accessor.getEremitaManager().forceUpdateAndCommit(vm);
				} else {
					vm = new ValoreMetadato();
					vm.setTipoEntita(entity);
					vm.setIdEntita(m.getId());
					vm.setValore(valore);
					// The new Metadato carries only the id and acts as a reference to the metadato
					// row with that id.
					vm.setMetadato(new Metadato());
					vm.getMetadato().setId(metadato);
					vm = Accessor.getEremitaManager().forceUpdateAndCommit(vm);
				}
				// The loop returns on the first Metadata annotation, so any further one is never
				// read.
				return vm;
			}
		}
		return null;
	}
	
	@GraphQLMutation(name = "importa")
	public void importa() throws EremitaException {
		// The imports run in a fixed order: four species imports, then four habitat-monitoring
		// imports, each given a numeric id and a tracciato constant. A failure stops the remaining
		// imports and is only printed, so the mutation still completes without an error.
		try {
			DBImporter.importaCoenagrionNew(DBImporter.importaCSV("C:\\Users\\operatore\\Downloads\\A2_Coe.CSV"));
			DBImporter.importaGraphoderusNew(DBImporter.importaCSV("C:\\Users\\operatore\\Downloads\\A2_Gra.CSV"));
			DBImporter.importaOsmoderma(DBImporter.importaCSV("C:\\Users\\operatore\\Downloads\\A2_Osm.CSV"));
			DBImporter.importaRosalia(DBImporter.importaCSV("C:\\Users\\operatore\\Downloads\\A2_Ros.CSV"));
			DBImporter.importaMonitoraggiHabitat(DBImporter.importaCSV("C:\\Users\\operatore\\Downloads\\A3_Osm.CSV"),
					1874L, DBImporter.TRACCIATO_MH_OSMODERMA);
			DBImporter.importaMonitoraggiHabitat(DBImporter.importaCSV("C:\\Users\\operatore\\Downloads\\A3_Ros.CSV"),
					1834L, DBImporter.TRACCIATO_MH_ROSALIA);
			DBImporter.importaMonitoraggiHabitat(DBImporter.importaCSV("C:\\Users\\operatore\\Downloads\\A4_Coe.CSV"),
					3938L, DBImporter.TRACCIATO_MH_COENAGRION);
			DBImporter.importaMonitoraggiHabitat(DBImporter.importaCSV("C:\\Users\\operatore\\Downloads\\A4_Gra.CSV"),
					1971L, DBImporter.TRACCIATO_MH_GRAPHODERUS);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
