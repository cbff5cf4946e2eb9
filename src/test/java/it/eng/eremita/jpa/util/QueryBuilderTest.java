/*
 * Tests how QueryBuilder turns Filter and OrderBy input into SQL for a table. Values are kept out
 * of the SQL text as ? placeholders, and the values themselves are collected into a list the
 * caller passes in. TIPI lists the accepted column names with their types; it decides which keys
 * are used and how each value is converted.
 */
package it.eng.eremita.jpa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.eng.eremita.graphql.types.other.Filter;
import it.eng.eremita.graphql.types.other.OrderBy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class QueryBuilderTest {

	/**
	 * Keys missing from this map are dropped from filters and ordering.
	 */
	static final Map<String, String> TIPI = new HashMap<>();
	static {
		TIPI.put("id", "long");
		TIPI.put("nome", "string");
		TIPI.put("livello", "int");
	}

	static Filter filtro(String key, String operator, String value) {
		Filter f = new Filter();
		f.setKey(key);
		f.setOperator(operator);
		f.setValue(value);
		return f;
	}

	static OrderBy ordine(String campo, String asc) {
		OrderBy o = new OrderBy();
		o.setCampo(campo);
		o.setAsc(asc);
		return o;
	}

	@Test
	void filtriAmmessiDiventanoParametriEGliAltriSonoIgnorati() {
		List<Filter> filtri = Arrays.asList(
				filtro("id", ">=", "5"),
				filtro("nome", "ilike", "ros"),
				filtro("livello", "=", null),
				filtro("cognome", "=", "x"),          // chiave non ammessa
				filtro("nome", "; drop table x", "y"), // operatore non ammesso
				filtro("nome", null, "y"),             // operatore mancante
				filtro("id", "=", "non-un-numero"));   // valore non convertibile
		List<Object> parametri = new ArrayList<>();
		String q = new QueryBuilder("T", filtri, TIPI, null, "a = 'b'").makeQuery(parametri);
		// Rejected filters vanish without an error. ilike becomes upper(column) like, and a null
		// value becomes 'is null' with no parameter. The extra condition is appended last, in
		// parentheses.
		assertEquals("select * from T where 1=1 and id >= ? and upper(nome) like ? and livello is null and (a = 'b')", q);
		// The id value becomes a Long because its type is long; for ilike the value is upper-cased
		// and wrapped in %, so 'ros' becomes '%ROS%'.
		assertEquals(Arrays.asList(5L, "%ROS%"), parametri);

		parametri.clear();
		// The count query leaves ordering out even when an OrderBy is given.
		String count = new QueryBuilder("T", filtri.subList(0, 1), TIPI, ordine("nome", "asc")).makeCountQuery(parametri);
		assertEquals("select count(*) from T where 1=1 and id >= ?", count);
		assertEquals(Arrays.asList(5L), parametri);

		parametri.clear();
		// A plain LIKE keeps both the column and the value's case as given, still wrapping the
		// value in %.
		String like = new QueryBuilder("T", Arrays.asList(filtro("nome", "LIKE", "Ro")), TIPI, null).makeQuery(parametri);
		assertEquals("select * from T where 1=1 and nome LIKE ?", like);
		assertEquals(Arrays.asList("%Ro%"), parametri);
	}

	@Test
	void ordinamentoSoloSuCampiAmmessiEDirezioniValide() {
		List<Object> p = new ArrayList<>();
		assertEquals("select * from T where 1=1 order by nome desc",
				new QueryBuilder("T", null, TIPI, ordine("nome", "desc")).makeQuery(p));
		// An invalid direction is dropped but the ordering column is kept.
		assertEquals("select * from T where 1=1 order by nome",
				new QueryBuilder("T", null, TIPI, ordine("nome", "desc; delete from T")).makeQuery(p));
		assertEquals("select * from T where 1=1",
				new QueryBuilder("T", null, TIPI, ordine("cognome", "asc")).makeQuery(p));
		// With a null type map there is no list to check against, so any column is accepted for
		// ordering.
		assertEquals("select * from T where 1=1 order by qualsiasi asc",
				new QueryBuilder("T", null, null, ordine("qualsiasi", "asc")).makeQuery(p));
	}
}
