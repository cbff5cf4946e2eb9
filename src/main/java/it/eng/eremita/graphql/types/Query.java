/*
 * GraphQL read side of the monitoring application: it resolves single records by id, whole lookup
 * tables, and filtered, paged, sorted lists, each paired with a count that uses the same
 * conditions. Lists are searched in one of two ways. Structured Filter collections are turned into
 * SQL by QueryBuilder using a per-table map of column types. A free-text "smart filter" binds one
 * uppercase prefix pattern to every placeholder of a fixed SQL string. Most list and count methods
 * add the SQL condition that ObjectAuthorizerFactory builds for the logged-in user, who is read
 * through utenteSessione from the SessionProvider; all database work goes through
 * Accessor.getEremitaManager().
 */
package it.eng.eremita.graphql.types;

import io.leangen.graphql.annotations.GraphQLArgument;
import io.leangen.graphql.annotations.GraphQLMutation;
import io.leangen.graphql.annotations.GraphQLQuery;

import it.eng.eremita.graphql.annotations.Metadata;
import it.eng.eremita.graphql.types.other.Filter;
import it.eng.eremita.graphql.types.other.OrderBy;
import it.eng.eremita.graphql.types.other.Pagination;
import it.eng.eremita.jpa.entity.CondizioniMeteo;
import it.eng.eremita.jpa.entity.Config;
import it.eng.eremita.jpa.entity.Documento;
import it.eng.eremita.jpa.entity.HabitatSpecie;
import it.eng.eremita.jpa.entity.Intervento;
import it.eng.eremita.jpa.entity.Limpidezza;
import it.eng.eremita.jpa.entity.Marcatura;
import it.eng.eremita.jpa.entity.Metadato;
import it.eng.eremita.jpa.entity.MetadatoHabitat;
import it.eng.eremita.jpa.entity.MonitoraggioHabitat;
import it.eng.eremita.jpa.entity.MonitoraggioSpecie;
import it.eng.eremita.jpa.entity.Permesso;
import it.eng.eremita.jpa.entity.Ruolo;
import it.eng.eremita.jpa.entity.Segnalazione;
import it.eng.eremita.jpa.entity.SegnalazioneAltreSpecie;
import it.eng.eremita.jpa.entity.SitoNatura2000;
import it.eng.eremita.jpa.entity.Specie;
import it.eng.eremita.jpa.entity.SpecieProgettoEremita;
import it.eng.eremita.jpa.entity.StadioSviluppo;
import it.eng.eremita.jpa.entity.TipoMarcatura;
import it.eng.eremita.jpa.entity.TipoReperto;
import it.eng.eremita.jpa.entity.TipologiaMonitoraggio;
import it.eng.eremita.jpa.entity.Utente;
import it.eng.eremita.jpa.entity.ValoreMetadato;
import it.eng.eremita.jpa.manager.Accessor;
import it.eng.eremita.jpa.manager.EremitaManager;
import it.eng.eremita.jpa.util.ObjectAuthorizerFactory;
import it.eng.eremita.jpa.util.QueryBuilder;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The only per-instance state is the session provider; the query texts and filter-type maps are
 * static and shared by every instance.
 */
public class Query {

	/**
	 * Supplies the current request from which utenteSessione resolves the logged-in user, so every
	 * method that applies an authorization condition or checks a permission depends on it being
	 * set at construction.
	 */
	private SessionProvider sessionProvider;
	
	/**
	 * Each map lists, for one table, the columns that structured filters may name, paired with a
	 * type label ("long", "string", "int") that is handed to QueryBuilder together with the
	 * filters; three of these maps are also returned to clients by the filtri* queries.
	 */
	private static final Map<String,String> tipiQueryDocumento=new HashMap<>();
	private static final Map<String,String> tipiQueryMonitoraggioSpecie=new HashMap<>();
	private static final Map<String,String> tipiQuerySpecie=new HashMap<>();
	private static final Map<String,String> tipiQuerySitiNatura2000=new HashMap<>();
	private static final Map<String,String> tipiQueryUtente=new HashMap<>();

	/**
	 * Both placeholders receive the same pattern, and the outer parentheses let an authorization
	 * condition be appended with " and " so that it applies to the whole OR rather than only to
	 * the second LIKE.
	 */
	private static final String queryDocumentiSmartFilter="SELECT * from EREMITA_DOCUMENTO where (upper(nome_file) like ? or upper(descrizione) like ?)";
	/**
	 * Must keep exactly the same WHERE clause as the list query above, otherwise the count
	 * reported to the client would not match the pages it can fetch.
	 */
	private static final String queryCountDocumentiSmartFilter="SELECT count(*) from EREMITA_DOCUMENTO where (upper(nome_file) like ? or upper(descrizione) like ?)";
	/**
	 * Natura 2000 site search already ends with its own ORDER BY and is never extended with an
	 * authorization condition; the first placeholder is compared with the id, the second with the
	 * name.
	 */
	private static final String queryNatura2000SmartFilter="SELECT * from EREMITA_SITI_N2000 where upper(id) like ? or upper(nome) like ? order by id";
	/**
	 * Species search binds two placeholders, the taxon name first and the Italian name second, and
	 * already sorts by taxon name, so callers append nothing.
	 */
	private static final String querySpecieSmartFilter="SELECT *  from N2000_TAXON_TASSONOMIA where upper(denominazione_taxon) like ? or upper(nome_italiano) like ? order by denominazione_taxon";

	/**
	 * Four placeholders in the order id, nome, cognome, email; the alias ms is what any
	 * caller-supplied ordering must refer to when it qualifies a column.
	 */
	private static final String queryUtenteSmartFilter = "select ms.* from main_utente ms where "
			+ "(upper(ms.id) like ? or upper(nome) like ? or upper(cognome) like ? or upper(email) like ?) ";
	private static final String queryCountUtenteSmartFilter = "select count(*) from main_utente ms where "
			+ "(upper(ms.id) like ? or upper(nome) like ? or upper(cognome) like ? or upper(email) like ?) ";
	/**
	 * The left joins keep monitoring records that have no site or species, and let a search term
	 * match the site name or the species' full taxon name too; for example the pattern "ROS%"
	 * finds a record whose species is ROSALIA even if none of its own columns start with ROS.
	 * There are eight placeholders to fill.
	 */
	private static final String queryMonitoraggioSpecieSmartFilter = "select ms.* from eremita_monitoraggio_specie ms left join "
			+ "eremita_siti_n2000 s on ms.id_sito = s.id left join n2000_taxon_tassonomia t on ms.id_specie=t.id where "
			+ "(upper(ms.id_scheda) like ? or upper(ms.rilevatori) like ? or upper(ms.localita) like ? or upper(ms.transetto) like ? or upper"
			+ "(ms.id_tipologia_monitoraggio) like ? or upper(ms.ente) like ? or upper(s.nome) like ? "
			+ "or upper(t.denominazione_completa_taxon) like ?)";
	/**
	 * Same joins and same eight placeholders as the list query, so that both return the same set
	 * of records.
	 */
	private static final String queryCountMonitoraggioSpecieSmartFilter = "select count(*) from eremita_monitoraggio_specie ms left join "
			+ "eremita_siti_n2000 s on ms.id_sito = s.id left join n2000_taxon_tassonomia t on ms.id_specie=t.id where "
			+ "(upper(ms.id_scheda) like ? or upper(ms.rilevatori) like ? or upper(ms.localita) like ? or upper(ms.transetto) like ? or upper"
			+ "(ms.id_tipologia_monitoraggio) like ? or upper(ms.ente) like ? or upper(s.nome) like ? "
			+ "or upper(t.denominazione_completa_taxon) like ?)";

	
	/**
	 * Intervention search has six placeholders: id_scheda, rilevatori, transetto, ente, site name,
	 * taxon name. It has no localita or monitoring-type columns.
	 */
	private static final String queryInterventoSmartFilter = "select ms.* from eremita_intervento ms left join "
			+ "eremita_siti_n2000 s on ms.id_sito = s.id left join n2000_taxon_tassonomia t on ms.id_specie=t.id where "
			+ "(upper(ms.id_scheda) like ? or upper(ms.rilevatori) like ? or upper(ms.transetto) like ? or upper"
			+ "(ms.ente) like ? or upper(s.nome) like ? "
			+ "or upper(t.denominazione_completa_taxon) like ?)";
	private static final String queryCountInterventoSmartFilter = "select count(*) from eremita_intervento ms left join "
			+ "eremita_siti_n2000 s on ms.id_sito = s.id left join n2000_taxon_tassonomia t on ms.id_specie=t.id where "
			+ "(upper(ms.id_scheda) like ? or upper(ms.rilevatori) like ? or upper(ms.transetto) like ? or upper"
			+ "(ms.ente) like ? or upper(s.nome) like ? "
			+ "or upper(t.denominazione_completa_taxon) like ?)";

	
	/**
	 * Habitat monitoring search has the same shape as the species monitoring one: the same joins
	 * and the same eight placeholders, in the same order.
	 */
	private static final String queryMonitoraggioHabitatSmartFilter = "select ms.* from eremita_monitoraggio_habitat ms left join "
			+ "eremita_siti_n2000 s on ms.id_sito = s.id left join n2000_taxon_tassonomia t on ms.id_specie=t.id where "
			+ "(upper(ms.id_scheda) like ? or upper(ms.rilevatori) like ? or upper(ms.localita) like ? or upper(ms.transetto) like ? or upper"
			+ "(ms.id_tipologia_monitoraggio) like ? or upper(ms.ente) like ? or upper(s.nome) like ? "
			+ "or upper(t.denominazione_completa_taxon) like ?)";
	private static final String queryCountMonitoraggioHabitatSmartFilter = "select count(*) from eremita_monitoraggio_habitat ms left join "
			+ "eremita_siti_n2000 s on ms.id_sito = s.id left join n2000_taxon_tassonomia t on ms.id_specie=t.id where "
			+ "(upper(ms.id_scheda) like ? or upper(ms.rilevatori) like ? or upper(ms.localita) like ? or upper(ms.transetto) like ? or upper"
			+ "(ms.id_tipologia_monitoraggio) like ? or upper(ms.ente) like ? or upper(s.nome) like ? "
			+ "or upper(t.denominazione_completa_taxon) like ?)";

	/**
	 * Returns each metadata definition referenced by at least one habitat record of the given
	 * species; the DISTINCT subquery ensures a definition shared by several habitat records
	 * appears only once.
	 */
	private static final String queryMetadatiHabitatPerSpecie="select * from main_metadato where id in (select distinct h.id_metadato from eremita_metadato_habitat h join eremita_monitoraggio_habitat m on h.id_habitat=m.id where m.id_specie=?)";
	
	
	static {
		// The keys are database column names, not entity property names, because QueryBuilder
		// writes them directly into SQL against the table named by the caller.
		tipiQueryDocumento.put("id", "long");
		tipiQueryDocumento.put("uuid", "string");
		tipiQueryDocumento.put("nome_file", "string");
		tipiQueryDocumento.put("id_interno", "string");		
		tipiQueryDocumento.put("formato", "string");
		tipiQueryDocumento.put("entita", "string");
		tipiQueryDocumento.put("id_entita", "long");
		tipiQueryDocumento.put("in_elenco", "string");
		
		tipiQueryMonitoraggioSpecie.put("id", "long");
		tipiQueryMonitoraggioSpecie.put("id_specie","long");
		tipiQueryMonitoraggioSpecie.put("id_sito","string");
		tipiQueryMonitoraggioSpecie.put("id_scheda","string");
		tipiQueryMonitoraggioSpecie.put("rilevatori","string");
		tipiQueryMonitoraggioSpecie.put("comune","string");
		tipiQueryMonitoraggioSpecie.put("provincia","string");
		tipiQueryMonitoraggioSpecie.put("localita","string");
		
		
		tipiQuerySitiNatura2000.put("id","string");
		tipiQuerySitiNatura2000.put("tipo","string");
		tipiQuerySitiNatura2000.put("nome","string");

		// The species id is filtered as a long, while referenza_tassomica below is the only column
		// typed "int".
		tipiQuerySpecie.put("id","long");
		
		
		tipiQuerySpecie.put("autore","string");
		tipiQuerySpecie.put("classe","string");
		tipiQuerySpecie.put("denominazione_completa_taxon","string");
		tipiQuerySpecie.put("denominazione_taxon","string");
		tipiQuerySpecie.put("denominazione_taxon_buono","string");
		tipiQuerySpecie.put("famiglia","string");
		tipiQuerySpecie.put("genere","string");
		tipiQuerySpecie.put("nome_italiano","string");
		tipiQuerySpecie.put("non_taxon","string");
		tipiQuerySpecie.put("note","string");
		tipiQuerySpecie.put("ordine","string");
		tipiQuerySpecie.put("sinonimo_accettato","string");
		tipiQuerySpecie.put("sottospecie","string");
		tipiQuerySpecie.put("specie","string");
		tipiQuerySpecie.put("taxgroup","string");
		tipiQuerySpecie.put("taxon_buono","string");
		tipiQuerySpecie.put("phylumdivisione","string");
		tipiQuerySpecie.put("referenza_tassomica","int");
		
		tipiQueryUtente.put("id","string");
		tipiQueryUtente.put("nome","string");
		tipiQueryUtente.put("cognome","string");
		tipiQueryUtente.put("email","string");
		tipiQueryUtente.put("ruolo","string");
		
	}
	
	/**
	 * The provider is kept for the lifetime of this instance; nothing else is initialised per
	 * instance.
	 */
	public Query(SessionProvider provider) {
		this.sessionProvider=provider;
	}

	/**
	 * Single-record lookups all delegate to getById with the entity class; the id parameter type
	 * follows each entity's key, long for numbered records and String for coded lookup tables. No
	 * authorization condition is applied to these lookups.
	 */
	@GraphQLQuery(name = "monitoraggioSpecie")
	public MonitoraggioSpecie monitoraggioSpecie(@GraphQLArgument(name = "id") long id) {
		return Accessor.getEremitaManager().getById(MonitoraggioSpecie.class, id);
	}
 	

	@GraphQLQuery(name = "monitoraggioHabitat")
	public MonitoraggioHabitat monitoraggioHabitat(@GraphQLArgument(name = "id") long id) {
		return Accessor.getEremitaManager().getById(MonitoraggioHabitat.class, id);
	}

	@GraphQLQuery(name = "intervento")
	public Intervento intervento(@GraphQLArgument(name = "id") long id) {
		return Accessor.getEremitaManager().getById(Intervento.class, id);
	}


	@GraphQLQuery(name = "specie")
	public Specie specie(@GraphQLArgument(name = "id") long id) {
		return Accessor.getEremitaManager().getById(Specie.class, id);
	}

	/**
	 * Natura 2000 sites are keyed by a text code, so this lookup takes a String id.
	 */
	@GraphQLQuery(name = "sitoNatura2000")
	public SitoNatura2000 sitoNatura2000(@GraphQLArgument(name = "id") String id) {
		return Accessor.getEremitaManager().getById(SitoNatura2000.class, id);
	}
	

	@GraphQLQuery(name = "condizioniMeteo")
	public CondizioniMeteo condizioniMeteo(@GraphQLArgument(name = "id") String id) {
		return Accessor.getEremitaManager().getById(CondizioniMeteo.class, id);
	}

	@GraphQLQuery(name = "config")
	public Config config(@GraphQLArgument(name = "id") String id) {
		return Accessor.getEremitaManager().getById(Config.class, id);
	}


	@GraphQLQuery(name = "habitatSpecie")
	public HabitatSpecie habitatSpecie(@GraphQLArgument(name = "id") String id) {
		return Accessor.getEremitaManager().getById(HabitatSpecie.class, id);
	}

	@GraphQLQuery(name = "limpidezza")
	public Limpidezza limpidezza(@GraphQLArgument(name = "id") String id) {
		return Accessor.getEremitaManager().getById(Limpidezza.class, id);
	}
	

	@GraphQLQuery(name = "marcatura")
	public Marcatura marcatura(@GraphQLArgument(name = "id") long id) {
		return Accessor.getEremitaManager().getById(Marcatura.class, id);
	}

	
	@GraphQLQuery(name = "permesso")
	public Permesso permesso(@GraphQLArgument(name = "id") String id) {
		return Accessor.getEremitaManager().getById(Permesso.class, id);
	}

	@GraphQLQuery(name = "ruolo")
	public Ruolo ruolo(@GraphQLArgument(name = "id") String id) {
		return Accessor.getEremitaManager().getById(Ruolo.class, id);
	}

	@GraphQLQuery(name = "segnalazione")
	public Segnalazione segnalazione(@GraphQLArgument(name = "id") long id) {
		return Accessor.getEremitaManager().getById(Segnalazione.class, id);
	}

	@GraphQLQuery(name = "metadatiHabitat")
	public MetadatoHabitat metadatiHabitat(@GraphQLArgument(name = "id") long id) {
		return Accessor.getEremitaManager().getById(MetadatoHabitat.class, id);
	}

	@GraphQLQuery(name = "segnalazioneAltreSpecie")
	public SegnalazioneAltreSpecie segnalazioneAltreSpecie(@GraphQLArgument(name = "id") long id) {
		return Accessor.getEremitaManager().getById(SegnalazioneAltreSpecie.class, id);
	}

	@GraphQLQuery(name = "stadioSviluppo")
	public StadioSviluppo stadioSviluppo(@GraphQLArgument(name = "id") String id) {
		return Accessor.getEremitaManager().getById(StadioSviluppo.class, id);
	}

	@GraphQLQuery(name = "tipologiaMonitoraggio")
	public TipologiaMonitoraggio tipologiaMonitoraggio(@GraphQLArgument(name = "id") String id) {
		return Accessor.getEremitaManager().getById(TipologiaMonitoraggio.class, id);
	}	
	
	@GraphQLQuery(name = "tipoMarcatura")
	public TipoMarcatura tipoMarcatura(@GraphQLArgument(name = "id") String id) {
		return Accessor.getEremitaManager().getById(TipoMarcatura.class, id);
	}

	@GraphQLQuery(name = "tipoReperto")
	public TipoReperto tipoReperto(@GraphQLArgument(name = "id") String id) {
		return Accessor.getEremitaManager().getById(TipoReperto.class, id);
	}

	@GraphQLQuery(name = "utente")
	public Utente utente(@GraphQLArgument(name = "id") String id) {
		return Accessor.getEremitaManager().getById(Utente.class, id);
	}


	/**
	 * Binds the species id as the only parameter of the habitat-metadata query; passing null as
	 * the pagination argument returns the whole result list.
	 */
	@GraphQLQuery(name = "metadatiHabitatSpecie")
	public List<Metadato> metadatiHabitatSpecie(@GraphQLArgument(name = "id") Long id) {
		List<Object> parametri=new ArrayList<>();
		parametri.add(id);
		
    	return Accessor.getEremitaManager().getSql(Metadato.class, queryMetadatiHabitatPerSpecie, parametri, null);
	}
	
	/**
	 * Unlike the other numbered lookups, this one takes a boxed Long, so the GraphQL argument is
	 * declared as nullable.
	 */
	@GraphQLQuery(name = "documento")
	public Documento documento(@GraphQLArgument(name = "id") Long id) {
		return Accessor.getEremitaManager().getById(Documento.class, id);
	}

	/**
	 * The authorization condition is computed first because QueryBuilder takes it as a constructor
	 * argument and merges it with the client's filters into one statement.
	 */
	@GraphQLQuery(name = "documentos")
	public List<Documento> documentos(@GraphQLArgument(name = "filtri") Collection<Filter> filtri,
			@GraphQLArgument(name = "pagination") Pagination p, @GraphQLArgument(name = "orderBy") OrderBy orderBy) {
		List<Object> parametri = new ArrayList<>();
		String autorizzazioni=ObjectAuthorizerFactory.getQueryCondition(utenteSessione(), new Documento(), "");
		// makeQuery appends bound values to parametri in the order their placeholders appear, so
		// the same list must reach getSql unchanged.
		String query = new QueryBuilder("EREMITA_DOCUMENTO", filtri, tipiQueryDocumento, orderBy,autorizzazioni).makeQuery(parametri);
		return Accessor.getEremitaManager().getSql(Documento.class, query, parametri, p);
	}


	/**
	 * Uses the same table, type map and authorization condition as documentos, but passes null
	 * ordering because a count needs no ORDER BY.
	 */
	@GraphQLQuery(name = "countDocumentos")
	public long countDocumentos(@GraphQLArgument(name = "filtri") Collection<Filter> filtri
			) {
		List<Object> parametri = new ArrayList<>();
		String autorizzazioni=ObjectAuthorizerFactory.getQueryCondition(utenteSessione(), new Documento(), "");
		String query = new QueryBuilder("EREMITA_DOCUMENTO", filtri, tipiQueryDocumento, null,autorizzazioni).makeCountQuery(parametri);
		// The single count(*) value is converted through its text form, so whatever numeric class
		// the driver returns, the result is parsed into a long.
		return Long.parseLong(Accessor.getEremitaManager().getSqlSingleResult(null, query, parametri).toString());
	}

	/**
	 * Free-text variant of documentos: one text is matched as a prefix of the file name or the
	 * description, with optional ordering and pagination.
	 */
	@GraphQLQuery(name = "documentos2")
	public List<Documento> documentos2(@GraphQLArgument(name = "filtro") String filtro,
			@GraphQLArgument(name = "pagination") Pagination p, @GraphQLArgument(name = "orderBy") OrderBy orderBy) {
		// A null filter becomes the empty string, which yields the pattern "%" and matches every
		// row in which either column is not null.
		if (filtro==null) {
			filtro="";
		}
				
		List<Object> parametri = new ArrayList<>();
		// Example: filtro "rel" becomes "REL%", which matches a file named relazione.pdf because
		// the column is compared through upper(). Both placeholders get the same value.
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		String q=queryDocumentiSmartFilter;
		String autorizzazioni=ObjectAuthorizerFactory.getQueryCondition(utenteSessione(), new Documento(), "");
		// The condition is appended only when it is non-empty, since a bare " and " would leave
		// the statement incomplete.
		if (autorizzazioni!=null && !"".equals(autorizzazioni)) {
			q+=" and "+autorizzazioni;
		}
		
		// ORDER BY must come after every WHERE condition, so it is appended last; an ordering that
		// fails validation is dropped and the rows come back in database order.
		if (orderBy!=null && ordinamentoValido(orderBy)) {
			q+=" order by "+orderBy.getCampo()+" "+orderBy.getAsc();
		}
		
		System.out.println(q);
		return Accessor.getEremitaManager().getSql(Documento.class, q, parametri, p);
	}

	/**
	 * Mirrors documentos2 without ordering or paging, so it must be passed the same text to report
	 * the matching total.
	 */
	@GraphQLQuery(name = "countDocumentos2")
	public long countDocumentos2(@GraphQLArgument(name = "filtro") String filtro
			) {
		if (filtro==null) {
			filtro="";
		}
		
		List<Object> parametri = new ArrayList<>();
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		
		String q=queryCountDocumentiSmartFilter;
		String autorizzazioni=ObjectAuthorizerFactory.getQueryCondition(utenteSessione(), new Documento(), "");
		if (autorizzazioni!=null && !"".equals(autorizzazioni)) {
			q+=" and "+autorizzazioni;
		}
		
		return	Long.parseLong(Accessor.getEremitaManager().getSqlSingleResult(null, q, parametri).toString());
   }

	
	/**
	 * Structured-filter listing of species monitoring records, scoped to the current user by the
	 * authorization condition.
	 */
	@GraphQLQuery(name = "monitoraggioSpecies")
	public List<MonitoraggioSpecie> monitoraggioSpecies(@GraphQLArgument(name = "filtri") Collection<Filter> filtri,
			@GraphQLArgument(name = "pagination") Pagination p, @GraphQLArgument(name = "orderBy") OrderBy orderBy) {
		List<Object> parametri = new ArrayList<>();
		String autorizzazioni=ObjectAuthorizerFactory.getQueryCondition(utenteSessione(), new MonitoraggioSpecie(), "");
		
		String query = new QueryBuilder("EREMITA_MONITORAGGIO_SPECIE", filtri, tipiQueryMonitoraggioSpecie, orderBy,autorizzazioni).makeQuery(parametri);
		return Accessor.getEremitaManager().getSql(MonitoraggioSpecie.class, query, parametri, p);
	}
	
	/**
	 * Free-text intervention search: the filter is bound to all six placeholders of
	 * queryInterventoSmartFilter, followed by the authorization condition and the ordering.
	 */
	@GraphQLQuery(name = "interventi")
	public List<Intervento> interventi(@GraphQLArgument(name = "filtro") String filtro,
			@GraphQLArgument(name = "pagination") Pagination p, @GraphQLArgument(name = "orderBy") OrderBy orderBy) {
		if (filtro==null) {
			filtro="";
		}
		
		List<Object> parametri = new ArrayList<>();
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		String q=queryInterventoSmartFilter;
		String autorizzazioni=ObjectAuthorizerFactory.getQueryCondition(utenteSessione(), new Intervento(), "");
		if (autorizzazioni!=null && !"".equals(autorizzazioni)) {
			q+=" and "+autorizzazioni;
		}
		

		// The requested field may be qualified with an alias such as ms.id or s.nome, because the
		// validation pattern accepts dots and the query joins the site and taxon tables.
		if (orderBy!=null && ordinamentoValido(orderBy)) {
			q+=" order by "+orderBy.getCampo()+" "+orderBy.getAsc();
		}else {
			// Without a valid requested ordering the rows are sorted by ms.id, so consecutive
			// pages are taken from the same stable sequence.
			q+=" order by ms.id";
		}
		
		System.out.println(q);
		return Accessor.getEremitaManager().getSql(Intervento.class, q, parametri, p);
	}
	
	/**
	 * Count counterpart of interventi: the same six patterns and the same authorization condition.
	 */
	@GraphQLQuery(name = "countInterventi")
	public long countInterventi(@GraphQLArgument(name = "filtro") String filtro )  {
		if (filtro==null) {
			filtro="";
		}
		
		List<Object> parametri = new ArrayList<>(); 

		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");

		String q=queryCountInterventoSmartFilter;

		
		String autorizzazioni=ObjectAuthorizerFactory.getQueryCondition(utenteSessione(), new Intervento(), "");
		if (autorizzazioni!=null && !"".equals(autorizzazioni)) {
			q+=" and "+autorizzazioni;
		}
		
		return	Long.parseLong(Accessor.getEremitaManager().getSqlSingleResult(null, q, parametri).toString());
   }

	/**
	 * Free-text search over species monitoring: eight identical prefix patterns, then the
	 * authorization condition, then the ordering, defaulting to ms.id.
	 */
	@GraphQLQuery(name = "monitoraggioSpecies2")
	public List<MonitoraggioSpecie> monitoraggioSpecies2(@GraphQLArgument(name = "filtro") String filtro,
			@GraphQLArgument(name = "pagination") Pagination p, @GraphQLArgument(name = "orderBy") OrderBy orderBy) {
		if (filtro==null) {
			filtro="";
		}
		
		List<Object> parametri = new ArrayList<>();
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		String q=queryMonitoraggioSpecieSmartFilter;
		String autorizzazioni=ObjectAuthorizerFactory.getQueryCondition(utenteSessione(), new MonitoraggioSpecie(), "");
		if (autorizzazioni!=null && !"".equals(autorizzazioni)) {
			q+=" and "+autorizzazioni;
		}
		

		if (orderBy!=null && ordinamentoValido(orderBy)) {
			q+=" order by "+orderBy.getCampo()+" "+orderBy.getAsc();
		}else {
			q+=" order by ms.id";
		}
		
		System.out.println(q);
		return Accessor.getEremitaManager().getSql(MonitoraggioSpecie.class, q, parametri, p);
	}
	
	/**
	 * Count counterpart of monitoraggioSpecies; its filters are interpreted through the same
	 * column-type map so both agree.
	 */
	@GraphQLQuery(name = "countMonitoraggioSpecies")
	public long countMonitoraggioSpecies(@GraphQLArgument(name = "filtri") Collection<Filter> filtri
			) {
		List<Object> parametri = new ArrayList<Object>();
		String autorizzazioni=ObjectAuthorizerFactory.getQueryCondition(utenteSessione(), new MonitoraggioSpecie(), "");
		String query = new QueryBuilder("EREMITA_MONITORAGGIO_SPECIE", filtri, tipiQueryMonitoraggioSpecie, null,autorizzazioni).makeCountQuery(parametri);
		
		return Long.parseLong(Accessor.getEremitaManager().getSqlSingleResult(null, query, parametri).toString());
	}

	/**
	 * Count counterpart of monitoraggioSpecies2; the eight patterns must line up with the eight
	 * placeholders of the count query.
	 */
	@GraphQLQuery(name = "countMonitoraggioSpecies2")
	public long countMonitoraggioSpecies2(@GraphQLArgument(name = "filtro") String filtro
			) {
		if (filtro==null) {
			filtro="";
		}
		
		List<Object> parametri = new ArrayList<>(); 

		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");

		String q=queryCountMonitoraggioSpecieSmartFilter;

		
		String autorizzazioni=ObjectAuthorizerFactory.getQueryCondition(utenteSessione(), new MonitoraggioSpecie(), "");
		if (autorizzazioni!=null && !"".equals(autorizzazioni)) {
			q+=" and "+autorizzazioni;
		}
		
		return	Long.parseLong(Accessor.getEremitaManager().getSqlSingleResult(null, q, parametri).toString());
   }

	/**
	 * Free-text user search matching id, first name, last name or email by prefix; when no valid
	 * ordering is requested, no ORDER BY is added.
	 */
	@GraphQLQuery(name = "utentes2")
	public List<Utente> utentes2(@GraphQLArgument(name = "filtro") String filtro,
			@GraphQLArgument(name = "pagination") Pagination p, @GraphQLArgument(name = "orderBy") OrderBy orderBy) {
		if (filtro==null) {
			filtro="";
		}
				
		List<Object> parametri = new ArrayList<>();
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		String q=queryUtenteSmartFilter;
		String autorizzazioni=ObjectAuthorizerFactory.getQueryCondition(utenteSessione(), new Utente(), "");
		if (autorizzazioni!=null && !"".equals(autorizzazioni)) {
			q+=" and "+autorizzazioni;
		}
		
		if (orderBy!=null && ordinamentoValido(orderBy)) {
			q+=" order by "+orderBy.getCampo()+" "+orderBy.getAsc();
		}
		
		return Accessor.getEremitaManager().getSql(Utente.class, q, parametri, p);
	}

	/**
	 * Count counterpart of utentes2 using the same four patterns and the same authorization
	 * condition.
	 */
	@GraphQLQuery(name = "countUtentes2")
	public long countUtentes2(@GraphQLArgument(name = "filtro") String filtro
			) {
		if (filtro==null) {
			filtro="";
		}
		
		List<Object> parametri = new ArrayList<>();
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");		
	
		String q=queryCountUtenteSmartFilter;
		String autorizzazioni=ObjectAuthorizerFactory.getQueryCondition(utenteSessione(), new Utente(), "");
		if (autorizzazioni!=null && !"".equals(autorizzazioni)) {
			q+=" and "+autorizzazioni;
		}
		
		return	Long.parseLong(Accessor.getEremitaManager().getSqlSingleResult(null, q, parametri).toString());
   }

	/**
	 * Free-text habitat monitoring search built the same way as monitoraggioSpecies2, including
	 * the default ordering by ms.id.
	 */
	@GraphQLQuery(name = "monitoraggioHabitat2")
	public List<MonitoraggioHabitat> monitoraggioHabitat2(@GraphQLArgument(name = "filtro") String filtro,
			@GraphQLArgument(name = "pagination") Pagination p, @GraphQLArgument(name = "orderBy") OrderBy orderBy) {
		if (filtro==null) {
			filtro="";
		}
		
		List<Object> parametri = new ArrayList<>();
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		String q=queryMonitoraggioHabitatSmartFilter;

		String autorizzazioni=ObjectAuthorizerFactory.getQueryCondition(utenteSessione(), new MonitoraggioHabitat(), "");
		if (autorizzazioni!=null && !"".equals(autorizzazioni)) {
			q+=" and "+autorizzazioni;
		}
		

		if (orderBy!=null && ordinamentoValido(orderBy)) {
			q+=" order by "+orderBy.getCampo()+" "+orderBy.getAsc();
		}else {
			q+=" order by ms.id";
		}
		
		System.out.println(q);
		return Accessor.getEremitaManager().getSql(MonitoraggioHabitat.class, q, parametri, p);
	}
	
	/**
	 * Count counterpart of monitoraggioHabitat2 with the same eight patterns and authorization
	 * condition.
	 */
	@GraphQLQuery(name = "countMonitoraggioHabitat2")
	public long countMonitoraggioHabitat2(@GraphQLArgument(name = "filtro") String filtro
			) {
		if (filtro==null) {
			filtro="";
		}
		
		List<Object> parametri = new ArrayList<>(); 

		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");

		String q=queryCountMonitoraggioHabitatSmartFilter;

		String autorizzazioni=ObjectAuthorizerFactory.getQueryCondition(utenteSessione(), new MonitoraggioHabitat(), "");
		if (autorizzazioni!=null && !"".equals(autorizzazioni)) {
			q+=" and "+autorizzazioni;
		}
		
		return	Long.parseLong(Accessor.getEremitaManager().getSqlSingleResult(null, q, parametri).toString());
   }

	
	
	/**
	 * Uses the QueryBuilder constructor without an authorization argument, so the species list is
	 * filtered only by the client's filters.
	 */
	@GraphQLQuery(name = "species")
	public List<Specie> species(@GraphQLArgument(name = "filtri") Collection<Filter> filtri,
			@GraphQLArgument(name = "pagination") Pagination p, @GraphQLArgument(name = "orderBy") OrderBy orderBy) {
		List<Object> parametri = new ArrayList<>();
		String query = new QueryBuilder("N2000_TAXON_TASSONOMIA", filtri, tipiQuerySpecie, orderBy).makeQuery(parametri);
		return Accessor.getEremitaManager().getSql(Specie.class, query, parametri, p);
	}

	/**
	 * Count counterpart of species, likewise without an authorization condition.
	 */
	@GraphQLQuery(name = "countSpecies")
	public long countSpecies(@GraphQLArgument(name = "filtri") Collection<Filter> filtri
			) {
		List<Object> parametri = new ArrayList<Object>();
		String query = new QueryBuilder("N2000_TAXON_TASSONOMIA", filtri, tipiQuerySpecie, null).makeCountQuery(parametri);
		
		return Long.parseLong(Accessor.getEremitaManager().getSqlSingleResult(null, query, parametri).toString());
	}

	/**
	 * Returns every matching species in one list, since null is passed for pagination; the two
	 * patterns are prefixes of the taxon name and of the Italian name.
	 */
	@GraphQLQuery(name = "specieSmartFilter")
	public List<Specie> specieSmartFilter(@GraphQLArgument(name = "testo") String filtro
			) {
		if (filtro==null) {
			filtro="";
		}


		
		List<Object> parametri = new ArrayList<>();		
		parametri.add(filtro.toUpperCase()+"%");
		parametri.add(filtro.toUpperCase()+"%");

		return Accessor.getEremitaManager().getSql(Specie.class, querySpecieSmartFilter, parametri, null);
	}


	/**
	 * Whole-table read of the project species, with no filter, ordering or paging.
	 */
	@GraphQLQuery(name = "specieProgettos")
	public List<SpecieProgettoEremita> specieProgettos() {
		return Accessor.getEremitaManager().getAll(SpecieProgettoEremita.class);
	}
	

	/**
	 * Structured-filter user listing against MAIN_UTENTE, restricted by the current user's
	 * authorization condition.
	 */
	@GraphQLQuery(name = "utentes")
	public List<Utente> utentes(@GraphQLArgument(name = "filtri") Collection<Filter> filtri,
			@GraphQLArgument(name = "pagination") Pagination p, @GraphQLArgument(name = "orderBy") OrderBy orderBy) {
		List<Object> parametri = new ArrayList<>();
		String autorizzazioni=ObjectAuthorizerFactory.getQueryCondition(utenteSessione(), new Utente(), "");
		String query = new QueryBuilder("MAIN_UTENTE", filtri, tipiQueryUtente, orderBy,autorizzazioni).makeQuery(parametri);
		return Accessor.getEremitaManager().getSql(Utente.class, query, parametri, p);
	}	
	
	/**
	 * Count counterpart of utentes with the same type map and authorization condition.
	 */
	@GraphQLQuery(name = "countUtentes")
	public long countUtentes(@GraphQLArgument(name = "filtri") Collection<Filter> filtri
			){
		List<Object> parametri = new ArrayList<Object>();
		String autorizzazioni=ObjectAuthorizerFactory.getQueryCondition(utenteSessione(), new Utente(), "");
		String query = new QueryBuilder("MAIN_UTENTE", filtri, tipiQueryUtente, null,autorizzazioni).makeCountQuery(parametri);
		
		return Long.parseLong(Accessor.getEremitaManager().getSqlSingleResult(null, query, parametri).toString());
	}

	/**
	 * Structured-filter site listing with no authorization condition.
	 */
	@GraphQLQuery(name = "sitoNatura2000s")
	public List<SitoNatura2000> sitoNatura2000s(@GraphQLArgument(name = "filtri") Collection<Filter> filtri,
			@GraphQLArgument(name = "pagination") Pagination p, @GraphQLArgument(name = "orderBy") OrderBy orderBy) {
		List<Object> parametri = new ArrayList<Object>();
		String query = new QueryBuilder("EREMITA_SITI_N2000", filtri, tipiQuerySitiNatura2000, orderBy).makeQuery(parametri);
		return Accessor.getEremitaManager().getSql(SitoNatura2000.class, query, parametri, p);
	}


	/**
	 * Count counterpart of sitoNatura2000s.
	 */
	@GraphQLQuery(name = "countSitoNatura2000s")
	public long countSitoNatura2000s(@GraphQLArgument(name = "filtri") Collection<Filter> filtri
			) {
		List<Object> parametri = new ArrayList<Object>();
		String query = new QueryBuilder("EREMITA_SITI_N2000", filtri, tipiQuerySitiNatura2000, null).makeCountQuery(parametri);
		
		return Long.parseLong(Accessor.getEremitaManager().getSqlSingleResult(null, query, parametri).toString());
	}

	/**
	 * Site search in which the id must start with the text but the name only needs to contain it.
	 */
	@GraphQLQuery(name = "sitoNatura2000SmartFilter")
	public List<SitoNatura2000> sitoNatura2000SmartFilter(@GraphQLArgument(name = "testo") String filtro
			) {
		if (filtro==null) {
			filtro="";
		}
		
		List<Object> parametri = new ArrayList<>();		
		parametri.add(filtro.toUpperCase()+"%");
		// Example: testo "alp" binds "ALP%" for the id and "%ALP%" for the name, so a site whose
		// name contains ALP in the middle is still found.
		parametri.add("%"+filtro.toUpperCase()+"%");

		return Accessor.getEremitaManager().getSql(SitoNatura2000.class, queryNatura2000SmartFilter, parametri, null);
	}
	
	/**
	 * Whole-table reads of lookup entities follow, each returning every row through getAll with no
	 * authorization condition.
	 */
	@GraphQLQuery(name = "condizioniMeteos")
	public List<CondizioniMeteo> condizioniMeteos() {
		return Accessor.getEremitaManager().getAll(CondizioniMeteo.class);
	}


	   
	@GraphQLQuery(name = "habitatSpecies")
	public List<HabitatSpecie> habitatSpecies() {
		return Accessor.getEremitaManager().getAll(HabitatSpecie.class);
	}

	@GraphQLQuery(name = "limpidezzas")
	public List<Limpidezza> limpidezzas() {
		return Accessor.getEremitaManager().getAll(Limpidezza.class);
	}

	@GraphQLQuery(name = "tipologiaMonitoraggios")
	public List<TipologiaMonitoraggio> tipologiaMonitoraggios() {
		return Accessor.getEremitaManager().getAll(TipologiaMonitoraggio.class);
	}
	
	
	@GraphQLQuery(name = "ruolos")
	public List<Ruolo> ruolos() {
		return Accessor.getEremitaManager().getAll(Ruolo.class);
	}

	@GraphQLQuery(name = "permessos")
	public List<Permesso> permessos() {
		return Accessor.getEremitaManager().getAll(Permesso.class);
	}

	@GraphQLQuery(name = "configs")
	public List<Config> configs() {
		return Accessor.getEremitaManager().getAll(Config.class);
	}

	


	@GraphQLQuery(name = "stadioSviluppos")
	public List<StadioSviluppo> stadioSviluppos() {
		return Accessor.getEremitaManager().getAll(StadioSviluppo.class);
	}

	@GraphQLQuery(name = "tipoMarcaturas")
	public List<TipoMarcatura> tipoMarcaturas() {
		return Accessor.getEremitaManager().getAll(TipoMarcatura.class);
	}

	@GraphQLQuery(name = "tipoRepertos")
	public List<TipoReperto> tipoRepertos() {
		return Accessor.getEremitaManager().getAll(TipoReperto.class);
	}

	/**
	 * Exposed to clients and also called internally by every authorization-scoped method and by
	 * haPermesso, so each call resolves the user again from the current request.
	 */
	@GraphQLQuery(name = "utenteSessione",description="Ottiene l'utente attualmente loggato.")
	public Utente utenteSessione() {
		return Accessor.getUtenteAttuale(sessionProvider.getRequest());
	}

	/**
	 * Checks the named permission against the user resolved for the current request.
	 */
	@GraphQLQuery(name = "haPermesso")
	public Boolean haPermesso(@GraphQLArgument(name = "permesso") String permesso) {
		return Accessor.haPermesso(utenteSessione(),permesso);
	}


	/**
	 * Returns the same static map that QueryBuilder uses, so clients see which columns
	 * monitoraggioSpecies accepts in filters and with which type labels.
	 */
	@GraphQLQuery(name = "filtriMonitoraggioSpecie")
	public Map<String,String> filtriMonitoraggioSpecie() {
		return tipiQueryMonitoraggioSpecie;
	}

	@GraphQLQuery(name = "filtriSpecie")
	public Map<String,String> filtriSpecie() {
		return tipiQuerySpecie;
	}

	@GraphQLQuery(name = "filtriSitoNatura2000")
	public Map<String,String> filtriSitoNatura2000() {
		return tipiQuerySitiNatura2000;
	}

	@GraphQLQuery(name = "metadatiSupportatiDocumento")
	public List<Metadato> metadatiSupportatiDocumento() {
		return getMetadatiSupportati(Documento.class);
	}

	@GraphQLQuery(name = "metadatiDocumento")
	public List<ValoreMetadato> metadatiDocumento(@GraphQLArgument(name="documento") Documento m) {
		return getMetadati(m);
	}

	/**
	 * Declared as a mutation; it returns the same constant text whatever argument it receives.
	 */
	@GraphQLMutation(name = "versione")
	public String versione(@GraphQLArgument(name = "versione") String m) {
		return "0.1";
	}

	// Campo e direzione dell'ordinamento finiscono nel testo SQL: si accettano solo identificatori semplici e asc/desc
	private static boolean ordinamentoValido(OrderBy orderBy) {
		// String.valueOf turns a null direction into "null", which fails the second pattern, so a
		// null direction rejects the whole ordering; an empty direction passes, and the database's
		// default direction applies. The (?i) flag accepts "DESC" as well as "desc".
		return String.valueOf(orderBy.getCampo()).matches("[A-Za-z0-9_.]+")
				&& String.valueOf(orderBy.getAsc()).matches("(?i)(asc|desc)?");
	}

	private List<ValoreMetadato> getMetadati(Identifiable<Long> m){
		if (m==null) {
			return null;
		}
		// The class is obtained through EremitaManager.getEntityClass; when that yields null, the
		// method falls through to return null.
		Class c=EremitaManager.getEntityClass(m);
			
		if (c!=null) {
			// Only the first @Metadata annotation found decides the result; the method returns
			// from inside the loop.
			for (Annotation a:c.getAnnotations()){
				if (a instanceof Metadata) {
					String entity=((Metadata) a).nomeEntita();
					if (entity==null) {  
						return null;
					}
					// Values are selected by the annotation's entity name and the entity's own id,
					// which is why the parameter must be an Identifiable<Long>.
					String s="select * from main_valore_metadato where tipo_entita='"+entity+"' and id_entita="+m.getId();
					return Accessor.getEremitaManager().getSql(ValoreMetadato.class, s);
				}
			}
		}
		return null;		
	}

	private List<Metadato> getMetadatiSupportati(Class c){
		if (c==null) {
			return null;
		}
			
		for (Annotation a:c.getAnnotations()){
			if (a instanceof Metadata) {
				String[] prefixes=((Metadata) a).prefixes();
				if (prefixes==null) {
					return null;
				}
				String s="select * from main_metadato where ";
				// Each prefix becomes one "id like 'P%'" term, with " or " between terms; for
				// example, prefixes {"DOC","GEN"} give "id like 'DOC%'  or id like 'GEN%' ".
				for (int k=0;k<prefixes.length;k++) {
					s=s+"id like '"+prefixes[k]+"%' ";
					if (k<prefixes.length-1) {
						s=s+" or ";
					}
				}
				return Accessor.getEremitaManager().getSql(Metadato.class, s);
			}
		}
		
		// Reached when the class carries no @Metadata annotation.
		return null;		
	}
	
}
