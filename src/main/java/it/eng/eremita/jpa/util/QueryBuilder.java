/*
 * Builds native SQL select and count queries over one table from filters, an optional sort and an
 * optional extra condition. Filter values become positional ? marks, and their values are appended
 * in the same order to the list the caller passes. Keys, operators and the sort field are written
 * into the SQL itself. They are accepted only if the operator is in operatori and, when
 * tipiArgomenti is set, the key is one of its entries. A filter that is rejected, or whose value
 * cannot be converted, is dropped without failing the query.
 */
package it.eng.eremita.jpa.util;

import it.eng.eremita.graphql.types.other.Filter;
import it.eng.eremita.graphql.types.other.OrderBy;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class QueryBuilder
{
    /**
     * Matched against the upper-cased filter operator, so like and ilike also match.
     */
    public static String[] operatori = {"=", "<>", ">", "<", ">=", "<=", "LIKE", "ILIKE"};

    Collection<Filter> filtri;
    String             tabella;
    /**
     * Maps column names to a type tag (string, long or int) used to convert values; when set, it
     * also lists the keys allowed in filters and in the sort.
     */
    Map<String,String> tipiArgomenti;
    OrderBy            orderby;

    /**
     * Eventuali condizioni aggiuntive da aggiungere alla query, in and con i filtri; servono per
     * i permessi/ruoli.
     * Si suppone che siano gia' applicati gli escape delle virgolette dove serve e lo stringing dei vari oggetti.
     * A differenza di tutto il resto della query, quindi, non vengono usati i parametri
     */
    String condizioniAggiuntive;



    public QueryBuilder(String tab, Collection<Filter> f, Map<String,String> tipi, OrderBy o)
    {
        this.tabella = tab;
        this.filtri = f;
        this.tipiArgomenti = tipi;
        this.orderby = o;
        this.condizioniAggiuntive = null;
    }


    public QueryBuilder(String tab, Collection<Filter> f, Map<String,String> tipi, OrderBy o, String add)
    {
        this.tabella = tab;
        this.filtri = f;
        this.tipiArgomenti = tipi;
        this.orderby = o;
        this.condizioniAggiuntive = add;
    }

    public String baseString()
    {
        // where 1=1 lets every later condition start with " and ".
        return "select * from "+tabella+" where 1=1";
    }


    public String countString()
    {
        return "select count(*) from "+tabella+" where 1=1";
    }


    public boolean isFilterAllowed(Filter f)
    {
        if(f.getOperator() == null)
        {
            return false;
        }
        boolean found = false;
        for(String op:operatori)
        {
            if(f.getOperator().toUpperCase().equals(op))
            {
                found=true;
            }
        }
        if(!found)
        {
            return false;
        }

        if(tipiArgomenti==null)
        {
            return true;
        }
        else
        {
            return tipiArgomenti.containsKey(f.getKey());
        }
    }


    /**
     * Converts the string value by the key's tag: long and int are parsed and may throw
     * NumberFormatException, and string is upper-cased for ilike. Unknown keys or tags keep the
     * raw string.
     */
    public Object processValue(Filter f)
    {
        if(f.getValue()==null)
        {
            return null;
        }
        if(tipiArgomenti!=null)
        {
            for(Map.Entry<String, String> e : tipiArgomenti.entrySet())
            {
                if(e.getKey().equals(f.getKey()))
                {
                    String transformer = e.getValue();
                    if("string".equals(e.getValue()))
                    {
                        return ((f.getValue()!=null && f.getOperator().toLowerCase().equals("ilike")) ? f.getValue().toUpperCase() : f.getValue());
                    }
                    if("long".equals(e.getValue()))
                    {
                        return Long.parseLong(f.getValue());
                    }
                    if("int".equals(e.getValue()))
                    {
                        return Integer.parseInt(f.getValue());
                    }
                }
            }
        }
        return f.getValue();
    }

    public String filterQuery(Filter f, List<Object> parameters)
    {
        if(f==null)
        {
            return "";
        }
        if(f.getValue() == null && f.getKey() == null)
        {
            return "";
        }
        if(!isFilterAllowed(f))
        {
            return "";
        }

        Object o = f.getValue();
        try
        {
            o = processValue(f);
        }
        catch(Exception e)
        {
            return "";
        }
        String key = f.getKey();
        String operator = f.getOperator();
        // ilike becomes like on an upper-cased column and value; key nome with ILIKE and value ros
        // gives " and upper(nome) like ?" with parameter %ROS%.
        if("ilike".equals(f.getOperator().toLowerCase()))
        {
            key = "upper("+key + ")";
            operator = "like";
            if(o != null)
            {
                o = o.toString().toUpperCase();
            }
        }
        // like always matches a substring, because the value is wrapped in %.
        if("like".equals(operator.toLowerCase()) && o != null)
        {
            o = "%" + o.toString() + "%";
        }

        // A null value ignores the operator, tests is null and binds no parameter.
        if(f.getValue()==null)
        {
            return " and "+key + " is null";
        }

        parameters.add(o);
        return " and "+key + " "+ operator + " ?";
    }


    public String orderByQuery()
    {
        if(orderby==null)
        {
            return "";
        }
        if(orderby.getCampo()==null)
        {
            return "";
        }
        if(tipiArgomenti!=null)
        {
            if(!tipiArgomenti.containsKey(orderby.getCampo()))
            {
                return "";
            }
        }
        String s = " order by "+orderby.getCampo();
        // The direction is kept only if it is exactly lowercase asc or desc; anything else leaves
        // the database default.
        if(orderby.getAsc()!=null && ("asc".equals(orderby.getAsc()) || "desc".equals(orderby.getAsc())))
        {
            s+=" "+orderby.getAsc();
        }
        return s;
    }

    /**
     * parameters should be empty on entry, or earlier values shift the positions of the ? marks;
     * makeCountQuery appends the same values again, so give it its own list.
     */
    public String makeQuery(List<Object> parameters)
    {
        String s = baseString();
        if(filtri!=null)
        {
            for(Filter f:filtri)
            {
                s+=filterQuery(f, parameters);
            }
        }
        if(condizioniAggiuntive!=null && !condizioniAggiuntive.equals(""))
        {
            s+=" and ("+condizioniAggiuntive+")";
        }
        s+= orderByQuery();
        return s;
    }

    public String makeCountQuery(List<Object> parameters)
    {
        String s = countString();
        if(filtri!=null)
        {
            for(Filter f:filtri)
            {
                s+=filterQuery(f, parameters);
            }
        }
        if(condizioniAggiuntive!=null && !condizioniAggiuntive.equals(""))
        {
            s+=" and ("+condizioniAggiuntive+")";
        }
        return s;
    }
}
