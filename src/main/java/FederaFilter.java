/*
 * Servlet filter, applied to every path, that adds cross-origin headers and admits a request only
 * when the identifier in the codicefiscale header names a user whom isUtenteEsistente accepts. On
 * the first request it caches the environment from Accessor. When that environment is "SVILUPPO",
 * a missing header falls back to Accessor.UTENTE_SVILUPPO. A caller with no record may be saved as
 * a RUOLO_OSPITE guest when Accessor.utentiOspiti() allows, but that request still ends with 403.
 */
import it.eng.eremita.jpa.entity.Ruolo;
import it.eng.eremita.jpa.entity.Utente;
import it.eng.eremita.jpa.manager.Accessor;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebFilter(urlPatterns="/*")
public class FederaFilter implements Filter {
	
	/**
	 * Header names the filter reads the caller's identity and profile from; FEDERA_CF carries the
	 * identifier checked on every request.
	 */
	public static final String FEDERA_NOME          = "nome";
	public static final String FEDERA_COGNOME       = "cognome";
	public static final String FEDERA_CF            = "codicefiscale";
	public static final String FEDERA_EMAIL         = "emailaddress";
	public static final String FEDERA_PASSWORD_LEVEL= "policylevel";
	public static final String FEDERA_TRUST_LEVEL   = "trustlevel";

	/**
	 * When true, a missing identifier header yields 403; it is switched off once, and never back
	 * on, when the environment is SVILUPPO.
	 */
	private boolean  filtroAttivo = true;
	/**
	 * Null until the first request loads it; being null is what triggers that one-time lookup.
	 */
	private String   ambiente     = null;
	
	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletResponse resp = (HttpServletResponse)response;
		HttpServletRequest  req  = (HttpServletRequest)request;
		String    utenteID = null;
		
		resp.addHeader("Access-Control-Allow-Origin", "http://localhost:3000");
		resp.addHeader("Access-Control-Allow-Credentials","true");
		resp.addHeader("Access-Control-Allow-Headers", "content-type");
		System.out.println("FEDERA FILTER " + req.getRequestURI());
		
		// Lazy initialisation on the first request, since init is empty.
		if(ambiente==null){
			ambiente = Accessor.getAmbiente();
			if("SVILUPPO".equals(ambiente)){
				filtroAttivo = false;
			}
		}

		// recupero l'identificativo
		utenteID = req.getHeader(FederaFilter.FEDERA_CF);
		// Without the header, active mode answers 403 without calling the chain; development mode
		// continues as the development user.
		if(utenteID==null){
			if(filtroAttivo){
				resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			} else {
				utenteID = Accessor.UTENTE_SVILUPPO;
			}
		}

		// A known user goes on down the chain and nothing after this runs.
		if(Accessor.getEremitaManager().isUtenteEsistente(utenteID)){
			chain.doFilter(request,  response);
			return;
		}
		// only an unknown user becomes a guest: an expired account stays as it is
		if(Accessor.utentiOspiti() && Accessor.getEremitaManager().getById(Utente.class, utenteID) == null){
			// The new record takes surname, name and email from headers; an absent header gives
			// null for that field.
			Utente utente = new Utente();
			Ruolo  r = Accessor.getEremitaManager().getById(Ruolo.class, "RUOLO_OSPITE");
			utente.setId(utenteID);
			utente.setCognome(req.getHeader(FEDERA_COGNOME));
			utente.setNome(req.getHeader(FEDERA_NOME));
			utente.setEmail(req.getHeader(FEDERA_EMAIL));
			utente.setRuolo(r);
			Accessor.getEremitaManager().forceUpdateAndCommit(utente);
			// Saving the guest does not admit this request.
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
		} else {
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
		}
		
	}

	@Override
	public void init(FilterConfig fConfig) throws ServletException {
	}

}
