/*
 * Accepts a multipart POST with a "file" part and a "uuid" parameter, and stores the file bytes
 * against an existing document record. processRequest looks up the EremitaManager bean through
 * JNDI and checks the file size. It then loads the document by uuid and checks the current user's
 * authorization. Next it buffers the upload, validates its format through
 * ImageUtils.getMagicNumber, and builds a thumbnail for images. Finally it inserts or updates the
 * main_dati_binari row and writes the name and format back to eremita_documento. Every outcome
 * after the lookup is a small JSON object with "risultato" and "descrizione" written to the
 * response body.
 */
package it.eng.eremita.servlet;

import it.eng.eremita.jpa.entity.DatiBinari;
import it.eng.eremita.jpa.entity.Documento;
import it.eng.eremita.jpa.manager.Accessor;
import it.eng.eremita.jpa.manager.EremitaManager;
import it.eng.eremita.jpa.util.ObjectAuthorizerFactory;
import it.eng.eremita.util.ImageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.jboss.logging.Logger;

@WebServlet(urlPatterns = { "/upload" })
@MultipartConfig
public class UploadServlet extends HttpServlet
{
	// Limit in bytes, compared with Part.getSize() before reading, so a file of exactly 10000000
	// bytes is accepted.
	long MAX_FILE_SIZE =  10000000; // 10Mb
	int LARGHEZZA_ANTEPRIMA = 200; // valori massimi!
	int ALTEZZA_ANTEPRIMA = 200; // valori massimi!
	// The code returned by ImageUtils.getMagicNumber must equal one of these exactly, with
	// case-sensitive String.equals.
	final static String[] FORMATI_AMMESSI = {"GIF", "JPG", "PNG", "BMP", "PDF", "DOC", "ODT" };
	
	private static final Logger LOGGER = Logger.getLogger(UploadServlet.class.getCanonicalName());	
	
	public UploadServlet()
	{
		super();
	}
	
	// GET only sets the content type, encoding and no-cache headers, and writes no body.
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	{
		response.setContentType("text/html;charset=UTF-8");
        response.setCharacterEncoding("UTF8");
        response.setHeader("Cache-Control", "no-cache");
	}
	
	// Any exception that escapes processRequest is only printed, and nothing further is written to
	// the response.
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	{
	    try
	    {
	        processRequest(request, response);
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
	}
	
	// Steps run in a fixed order: bean lookup, size check, uuid lookup and authorization, format
	// check, then the writes. Each failure writes its own reply and returns, so later steps never
	// run.
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
     throws ServletException, java.io.IOException 
    {
		EremitaManager eremitaManager = null;		
		try
		{
			Properties props = new Properties();
			Context ctx = new InitialContext(props);
			eremitaManager = (EremitaManager) ctx.lookup("java:app/LifeEremitaEJB/EremitaManager");

			// A null bean or a failed lookup both end with HTTP 500 rather than a JSON body.
			if (eremitaManager == null)
			{
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);				
				return;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} catch (Exception e1)
			{
				e1.printStackTrace();
			}
			return;
		}
        
		response.setContentType("text/html;charset=UTF-8");
        response.setCharacterEncoding("UTF8");
        response.setHeader("Cache-Control", "no-cache");
        
	    String path = null;
        
        // lettura del parametro uuid    
        path = request.getParameter("uuid");
          
        // Creates a new file item based on the content of the http request 
        Part filePart = request.getPart("file");
       	// This is the client's name from the content-disposition header, and it may be replaced
       	// below by the name already stored on the document.
       	String fname = getFileName(filePart);
       
        // verifica dimensione max consentita
       	if(filePart.getSize() > MAX_FILE_SIZE)
       	{
       		String s = "{\"risultato\":\"error\", \"descrizione\":\"File troppo grande\"  }";

            response.getOutputStream().write(s.getBytes());
            
            return;
       	}
       	
        if ( path != null && !path.equals("") )
        {
        	path = path.trim();
        	
        	// verifica che sia un UUID corretto di un documento già presente in eremita_documento 
        	Documento d = null;
        	DatiBinari db = null;
			try
			{
				ArrayList<Object> al = new ArrayList<Object>();
				al.add(path);
				// The trimmed uuid is the only bind parameter, and it is also the id used for
				// main_dati_binari below.
				d = eremitaManager.getSqlSingleResult(Documento.class, "select * from eremita_documento where uuid=?", al );
				if(d == null)
				{
					String s = "{\"risultato\":\"error\", \"descrizione\":\"Non esiste un documento con questo UUID\"  }";

		            response.getOutputStream().write(s.getBytes());
		            
		            return;
				}
				// Authorization is checked against the document row, not the binary data row.
				if(!ObjectAuthorizerFactory.isAuthorized(Accessor.getUtenteAttuale(request), d))
				{
					String s = "{\"risultato\":\"error\", \"descrizione\":\"Non hai i privilegi necessari ad eseguire questa operazione.\"  }";

		            response.getOutputStream().write(s.getBytes());
		            
		            return;
				}
				
				// se da documento risulta che il file ha già un nome allora lo si usa comunque
				if(d.getNomeFile() != null && !"".equals(d.getNomeFile() ))
					fname = d.getNomeFile();
        	}
			catch(Exception exc)
			{
				String s = "{\"risultato\":\"error\", \"descrizione\":\"Errore nel caricamento dei metadati del documento\"  }";

	            response.getOutputStream().write(s.getBytes());
	            
	            return;
			}
			
			// caricamento record DatiBinari se esiste già
			db = eremitaManager.getById(DatiBinari.class, path);       
				
	        // lettura in memoria del contenuto del file caricato
	        InputStream filecontent = filePart.getInputStream();
	        // The whole upload is buffered in one array, and the int cast cannot overflow because
	        // MAX_FILE_SIZE is far below Integer.MAX_VALUE.
	        byte[] dati = new byte[(int)filePart.getSize()];
	        byte[] anteprima = null;
	        try {
		        int read = 0;
		        int offset = 0;
		        // Reads until the array is full or the stream ends. For example, a 5000-byte part
		        // read as 4096 then 904 bytes leaves offset at 5000, so the remaining length is 0
		        // and the loop stops.
		        while ((( read = filecontent.read(dati, offset, (int) (filePart.getSize()-offset)) ) != -1 ) && ((int) (filePart.getSize()-offset) > 0) ) {
		        	offset += read;
	            }
	            		        
		        boolean ammesso = false;
		        String magicNumber = null;
		        
		        // creo la preview se necessario e se so che è un'immagine
		        ArrayList<Object> li = new ArrayList<Object>();
	        	// The format is decided from the content bytes, not from the file name or the
	        	// client's content type.
	        	magicNumber = ImageUtils.getMagicNumber(dati);
		        if(magicNumber == null)
		        {
					String s = "{\"risultato\":\"error\", \"descrizione\":\"Formato file non riconosciuto\"  }";

		            response.getOutputStream().write(s.getBytes());
		            
		        	return;
		        }
		        
				for (String formato : FORMATI_AMMESSI)
	            {
	            	if(magicNumber.equals(formato))
	            	{
	            		ammesso = true;
	            		break;
		        	}
	            }
	            
	            if(!ammesso)
	            {
	            	String s = "{\"risultato\":\"error\", \"descrizione\":\"Formato file riconosciuto ma non tra quelli ammessi\"  }";

		            response.getOutputStream().write(s.getBytes());
		            
		            return;
	            }
	            
		        
	            // Only the four image formats get a thumbnail, so PDF, DOC and ODT uploads store
	            // anteprima as null.
	            if(magicNumber != null && (
	            	magicNumber.endsWith("JPG")|| 
	            	magicNumber.endsWith("BMP")|| 
	            	magicNumber.endsWith("PNG")|| 
	            	magicNumber.endsWith("GIF") ) )
	            {
	            	anteprima = ImageUtils.anteprima(dati, LARGHEZZA_ANTEPRIMA, ALTEZZA_ANTEPRIMA);
	            }	            
		        
		        // The same list is reused, and the parameter order must follow the placeholders:
		        // id comes first for the insert and last for the update.
		        String s=""; 
		        // salvo  dati binari su DB
		        if(db == null )
		        {
		        	// inserimento
		        	
		        	li.add(path);
		        	li.add(dati);
		        	li.add(anteprima);
		        	eremitaManager.updateSql("insert into main_dati_binari(id,dati,anteprima) values (?,?,?)", li);
		        	
		        	s = "{\"risultato\":\"success\", \"descrizione\":\"Record creato\" }";
		        }
		        else
		        {
		        	// aggiornamento
		        	li.add(dati);
		        	li.add(anteprima);
		        	li.add(path);
		        	eremitaManager.updateSql("update main_dati_binari set dati=?, anteprima=? where id=?", li);
		        	
		        	s = "{\"risultato\":\"success\", \"descrizione\":\"Record aggiornato\" }";
		        }
		        
		        // aggiorno il nome del file su documento
		        li.clear();
		        li.add(fname);
		        li.add(magicNumber);
	        	li.add(path);
	        	// Runs after the binary write, so the document's name and format change only once
	        	// the data has been stored.
	        	eremitaManager.updateSql("update eremita_documento set nome_file=?, formato=? where uuid=?", li);
	            
	            response.getOutputStream().write(s.getBytes());
				return;
		        
	        } catch (Exception e) {

				// Errors while reading, checking or writing all produce the generic upload error
				// reply.
				e.printStackTrace();
				
				String s = "{\"risultato\":\"error\", \"descrizione\":\"Errore di upload\"  }";

	            response.getOutputStream().write(s.getBytes());
	            
	            return;

	        }finally
	        {
	        	// The part stream is closed on every way out of the try, including the early
	        	// format rejections.
	        	if(filecontent != null)
	        		filecontent.close();
	        }
				
        }
        // Reached only when uuid was null or empty, because every path inside the block returns.
        String s = "{\"risultato\":\"error\", \"descrizione\":\"UUID mancante\"  }";

        response.getOutputStream().write(s.getBytes());
        
        return;   
    }
	
	// Uses the first content-disposition segment starting with "filename" and removes everything
	// up to '=', the quotes and surrounding spaces. When the value contains ':', as in
	// "C:\dir\a.png", only the text after the last backslash is kept, giving "a.png". Returns null
	// when no such segment exists.
	private  String getFileName(Part part) {
	    for (String cd : part.getHeader("content-disposition").split(";")) {
	        if (cd.trim().startsWith("filename")) {
	        	String s = cd.substring(cd.indexOf('=') + 1).trim().replace("\"", "");
	        	if(s != null && s.indexOf(':') > -1)
	        	{
	        		s = s.substring(s.indexOf(':') + 1);
	        		if(s.indexOf('\\') > -1)
	        		{
	        			s = s.substring(s.lastIndexOf('\\') +1);
	        		}
	        	}
	        	return s;
	        }
	    }
	    return null;
	}
}
