/*
 * Stateful EJB that wraps one extended JPA persistence context and gives generic entity access. It
 * counts and lists entities through JPQL built from the class simple name, and runs native SQL
 * with positional parameters and optional pagination. It also finds, merges and removes entities,
 * and builds the GraphQL schema. Because the context is extended, entities returned by find stay
 * managed between calls on the same bean instance. That lets update copy non-null values onto a
 * managed entity and rely on the context to write them. The static helpers find the @Entity class
 * in a hierarchy, and ObjectAuthorizer uses them to build permission names.
 */
package it.eng.eremita.jpa.manager;

import graphql.schema.GraphQLSchema;

import io.leangen.graphql.GraphQLSchemaGenerator;

import it.eng.eremita.graphql.types.Identifiable;
import it.eng.eremita.graphql.types.Mutation;
import it.eng.eremita.graphql.types.SessionProvider;
import it.eng.eremita.graphql.types.other.Pagination;
import it.eng.eremita.jpa.entity.Utente;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import javax.ejb.LocalBean;
import javax.ejb.Stateful;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NoResultException;
import javax.persistence.OneToMany;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.Query;

@Stateful
@LocalBean
public class EremitaManager implements Serializable
{
    /**
     * Extended context: it lives as long as this stateful bean rather than one transaction, so
     * managed entities carry over between method calls and are written on flush or at transaction
     * commit.
     */
    @PersistenceContext(unitName = "LifeEremitaJPA", type = PersistenceContextType.EXTENDED)
    private EntityManager em;


    public boolean isUtenteEsistente(String cf)
    {
        Utente u = getById(Utente.class, cf);
        // Active means found and either no expiry or an expiry strictly in the future; an expiry
        // equal to now or earlier gives false, as does an unknown cf.
        if(u != null && (u.getScadenzaAccount()==null || u.getScadenzaAccount().after(new Date())))
        {
            return true;
        }
        return false;
    }


    public long getCount(Class c)
    {
        // JPQL uses the entity name, which by default is the simple class name, so
        // getCount(Utente.class) runs select count(x) from Utente x and the count comes back as a
        // Long.
        return (Long)em.createQuery("select count(x) from " + c.getSimpleName() + " x").getSingleResult();
    }
    public List getAll(Class c)
    {
        return em.createQuery("select x from " + c.getSimpleName() + " x").getResultList();
    }
    public List getAll(Class c, Pagination p)
    {
        // setFirstResult is a zero-based offset: limit 10 with offset 20 returns at most rows 21
        // to 30 of the result.
        return em.createQuery("select x from " + c.getSimpleName()
                + " x")
                .setMaxResults(p.getLimit()).setFirstResult(p.getOffset()).getResultList();
    }


    public List getSql(Class c, String sql)
    {
        // The result class maps each row to an entity of c, so the SQL must select the columns
        // that entity maps.
        return em.createNativeQuery(sql, c).getResultList();
    }

    public List getSql(Class c, String sql, Pagination p)
    {
        return em.createNativeQuery(sql, c).setMaxResults(p.getLimit()).setFirstResult(p.getOffset()).getResultList();
    }
    /**
     * Most general form: a null c, parameters or p is allowed and simply skips that step.
     */
    public List getSql(Class c, String sql, List<Object> parameters, Pagination p)
    {
        Query q;
        if(c!=null)
        {
            q = em.createNativeQuery(sql, c);
        }
        else
        {
            // Without a result class, each row comes back as a single value for one column or as
            // an Object[] for several.
            q = em.createNativeQuery(sql);
        }

        if(p!=null)
        {
            q = q.setMaxResults(p.getLimit()).setFirstResult(p.getOffset());
        }

        // Native positional parameters are 1-based and bound in list order, so the list must
        // follow the order of the ? marks; ["A", 5] binds ?1="A" and ?2=5.
        int index = 1;
        if(parameters!=null)
        {
            for(Object o:parameters)
            {
                q = q.setParameter(index++, o);
            }
        }
        return q.getResultList();
    }


    public <X> X getSqlSingleResult(Class<X> c, String sql, List<Object> parameters)
    {
        try
        {
            Query q;
            if(c!=null)
            {
                q = em.createNativeQuery(sql, c);
            }
            else
            {
                q = em.createNativeQuery(sql);
            }

            int index = 1;
            if(parameters!=null)
            {
                for(Object o:parameters)
                {
                    q = q.setParameter(index++, o);
                }
            }
            // No row gives null through the catch below; more than one row still throws
            // NonUniqueResultException.
            return (X)q.getSingleResult();
        }
        catch(NoResultException e)
        {
            return null;
        }
    }



    /**
     * Runs an insert, update or delete and returns the number of affected rows; executeUpdate
     * needs an active transaction.
     */
    public Integer updateSql( String sql, List<Object> parameters)
    {
        Query q = em.createNativeQuery(sql);

        int index=1;

        if(parameters!=null)
        {
            for(Object o:parameters)
            {
                q = q.setParameter(index++, o);
            }
        }
        return q.executeUpdate();
     }




    public <X> X getById(Class<X> c, Object id)
    {
        try
        {
            // find returns null when no row has this id, which is how isUtenteEsistente detects an
            // unknown user.
            return em.find(c, id);
        }
        catch(NoResultException e)
        {
            return null;
        }
    }



    /**
     * Se l'oggetto e' Identifiable ed esiste gia', copia sull'oggetto esistente solo i campi non null;
     * altrimenti fa il merge dell'oggetto. Per sovrascrivere tutti i campi usare il metodo forceUpdate
     */
    public <X> X update(X o)
    {
        if(o==null)
        {
            return null;
        }
        if(o instanceof Identifiable)
        {
            Identifiable identifiable = (Identifiable)o;
            try
            {
                X old=null;
                // A null id marks a new object, which goes straight to merge.
                if(identifiable.getId()!=null)
                {
                    old = (X)em.find(o.getClass(), identifiable.getId());
                }
                if(old==null)
                {
                    // merge returns a managed copy; callers must use the returned instance, not
                    // the argument.
                    o = em.merge(o);
                    return o;
                }
                // old is managed, so setting its fields is enough for the context to write them;
                // the method returns old, not the argument.
                notNullUpdater(o.getClass(), old, o);
                return old;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                // Any failure, including from find, is wrapped as unchecked so callers need not
                // declare it.
                throw new RuntimeException(e);
            }
        }
        else
        {
            o = em.merge(o);
        }
        return o;
    }




    /**
     * Unlike update, merge copies every field, nulls included, so a null in o clears the stored
     * value.
     */
    public <X> X forceUpdate(X o)
    {
        if(o==null)
        {
            return null;
        }
        o = em.merge(o);
        return o;
    }



    public <X> X forceUpdateAndCommit(X o)
    {
        if(o==null)
        {
            return null;
        }
        o = em.merge(o);
        return o;
    }



    public <X> X updateAndCommit(X o)
    {
        o = em.merge(o);
        // flush sends the pending SQL now, so constraint errors surface inside this call rather
        // than at commit.
        em.flush();
        return o;
    }



    public void delete(Object o)
    {
        // remove needs a managed instance and throws IllegalArgumentException for a detached one,
        // so pass an object obtained from find or the other methods here.
        em.remove(o);
    }


    public boolean delete(Class c, Object id)
    {
        // Looks the row up first, so an unknown id returns false instead of throwing.
        Object o = em.find(c, id);
        if(o!=null)
        {
            em.remove(o);
            return true;
        }
        return false;
    }



    public void deleteAndCommit(Object o)
    {
        em.remove(o);
        em.flush();
    }


    public boolean deleteAndCommit(Class c, Object id)
    {
        // Flushes only when a row was actually removed.
        boolean b = delete(c, id);
        if(b)
        {
            em.flush();
        }
        return b;
    }

    public static Class getEntityClass(Object o)
    {
        Class c = o.getClass();
        while(!c.equals(Object.class))
        {
            for(Annotation a:c.getAnnotations())
            {
                if(a instanceof Entity)
                {
                    return c;
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * Same search as getEntityClass, but it starts from a class instead of an instance.
     */
    public static Class getEntitySuperClass(Class o)
    {
        Class c = o;
        while(!c.equals(Object.class))
        {
            for(Annotation a:c.getAnnotations())
            {
                if(a instanceof Entity)
                {
                    return c;
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }



    private void notNullUpdater(Class c, Object oldObject, Object newObject)
    {
        for(Method method:c.getMethods())
        {
            if(method.getName().startsWith("get"))
            {
                Annotation[] methodAnnotations = method.getAnnotations();
                boolean process = false;
                boolean isManagedCollection = false;
                boolean isId = false;
                for(Annotation annotation:methodAnnotations)
                {
                    if(annotation instanceof Id)
                    {
                        isId = true;
                    }
                    if(annotation instanceof Column)
                    {
                        process = true;
                    }
                    if(annotation instanceof JoinColumn)
                    {
                        process = true;
                    }
                    if(annotation instanceof JoinTable)
                    {
                        process = true;
                    }
                    if(annotation instanceof OneToMany)
                    {
                        isManagedCollection = true;
                    }
                    if(annotation instanceof ManyToMany)
                    {
                        isManagedCollection = true;
                    }
                }
                if(process)
                {
                    if(!isManagedCollection && !isId)
                    {
                        try
                        {
                            Object o = method.invoke(newObject);
                            if(o!=null)
                            {
                                // The setter name replaces the leading g, so getNome becomes
                                // setNome, and the setter must take exactly the getter's return
                                // type.
                                String setterName = "s" + method.getName().substring(1);
                                Method setterMethod = c.getMethod(setterName, method.getReturnType());
                                if(setterMethod!=null)
                                {
                                    setterMethod.invoke(oldObject, o);
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            // A failing property is printed and skipped and the remaining ones are
                            // still copied; this includes a missing setter, for which getMethod
                            // throws.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    /**
     * Genera la schema graphql su cui possono insistere le query/mutation/eccetera
     */
    public GraphQLSchema getGraphQLSchema(SessionProvider provider)
    {
        // Query and Mutation share the same provider, and the generator takes its operations from
        // these two instances.
        it.eng.eremita.graphql.types.Query queryDefinition = new it.eng.eremita.graphql.types.Query(provider);
        Mutation mutationDefinition = new Mutation(provider);
        return new GraphQLSchemaGenerator()
                .withDefaults()
                .withOperationsFromSingletons(queryDefinition, mutationDefinition)
                .generate();
    }
}
