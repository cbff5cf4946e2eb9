package it.eng.eremita.graphql.types;

import javax.servlet.http.HttpServletRequest;

/**
 * interface for accessing the session in the request. Identify the resolvers that needs to work with session and request
 */
public interface SessionProvider {

	/**
	 * allow the resolver to access the current request.
	 * 
	 * @return the current request
	 */
	HttpServletRequest getRequest();

}
