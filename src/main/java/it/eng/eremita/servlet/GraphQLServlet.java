/*
 * Exposes the GraphQL API at /graphql on top of the graphql-java servlet base class, with a schema
 * generated by io.leangen's GraphQLSchemaGenerator from the Query and Mutation singletons. The
 * constructor fills the execution strategy, instrumentation, error handler, context builder and
 * root builder with library defaults. init builds the schema before the base init runs, and the
 * protected getters hand these objects back to the base class. doGet and doPost store the request
 * in currentRequest before delegating, and getRequest returns it to Query and Mutation, which
 * receive this servlet as their SessionProvider.
 */
package it.eng.eremita.servlet;

import graphql.ExceptionWhileDataFetching;
import graphql.GraphQLError;
import graphql.execution.instrumentation.Instrumentation;
import graphql.execution.instrumentation.NoOpInstrumentation;
import graphql.schema.GraphQLSchema;
import graphql.servlet.DefaultExecutionStrategyProvider;
import graphql.servlet.DefaultGraphQLContextBuilder;
import graphql.servlet.DefaultGraphQLErrorHandler;
import graphql.servlet.DefaultGraphQLRootObjectBuilder;
import graphql.servlet.DefaultGraphQLSchemaProvider;
import graphql.servlet.ExecutionStrategyProvider;
import graphql.servlet.GenericGraphQLError;
import graphql.servlet.GraphQLContext;
import graphql.servlet.GraphQLContextBuilder;
import graphql.servlet.GraphQLErrorHandler;
import graphql.servlet.GraphQLRootObjectBuilder;
import graphql.servlet.GraphQLSchemaProvider;
import graphql.servlet.GraphQLServletListener;

import io.leangen.graphql.GraphQLSchemaGenerator;

import it.eng.eremita.graphql.types.Mutation;
import it.eng.eremita.graphql.types.Query;
import it.eng.eremita.graphql.types.SessionProvider;
import it.eng.eremita.graphql.types.other.EremitaException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = {"/graphql"})
@MultipartConfig
public class GraphQLServlet extends graphql.servlet.GraphQLServlet implements SessionProvider, SingleThreadModel {

	public GraphQLServlet() {
		// The base class gets nulls and receives its collaborators through the overridden getters
		// instead. The field initializers below run after this super call and before the next
		// line, so each null check in this constructor finds null.
		super(null, null, null);

		this.executionStrategyProvider = new DefaultExecutionStrategyProvider();

		if (instrumentation == null)
			instrumentation = NoOpInstrumentation.INSTANCE;

		if (errorHandler == null)
			errorHandler = new DefaultGraphQLErrorHandler() {
				// the message of an EremitaException (e.g. a missing permission) reaches the client
				@Override
				public List<GraphQLError> processErrors(List<GraphQLError> errors) {
					List<GraphQLError> l = new ArrayList<>();
					for (GraphQLError e : errors) {
						// Only data-fetching errors carry an exception. Its cause chain is walked
						// until an EremitaException is found, whose message replaces the error;
						// all other errors pass unchanged to the default processing.
						Throwable t = e instanceof ExceptionWhileDataFetching ? ((ExceptionWhileDataFetching) e).getException() : null;
						while (t != null && !(t instanceof EremitaException))
							t = t.getCause();
						l.add(t != null ? new GenericGraphQLError(t.getMessage()) : e);
					}
					return super.processErrors(l);
				}
			};

		if (contextBuilder == null)
			contextBuilder = new DefaultGraphQLContextBuilder();

		if (rootObjectBuilder == null)
			rootObjectBuilder = new DefaultGraphQLRootObjectBuilder();

		// Both callbacks return null, so the listener attaches no request or operation hooks.
		GraphQLServletListener listener = new GraphQLServletListener() {

			@Override
			public RequestCallback onRequest(HttpServletRequest request, HttpServletResponse response) {
				return null;
			}

			@Override
			public OperationCallback onOperation(GraphQLContext context, String operationName, String query,
					Map<String, Object> variables) {
				return null;
			}

		};

		addListener(listener);
	}

	// Written by doGet and doPost before each delegation and read back through getRequest.
	HttpServletRequest currentRequest = null;
	private GraphQLSchemaProvider schemaProvider = null;
	private ExecutionStrategyProvider executionStrategyProvider = null;
	private Instrumentation instrumentation = null;
	private GraphQLErrorHandler errorHandler = null;
	private GraphQLContextBuilder contextBuilder = null;
	private GraphQLRootObjectBuilder rootObjectBuilder = null;

	@Override
	protected GraphQLSchemaProvider getSchemaProvider() {

		return schemaProvider;

	}

	@Override
	protected GraphQLContext createContext(Optional<HttpServletRequest> request, Optional<HttpServletResponse> response) {
		return contextBuilder.build(request, response);
	}

	protected Object createRootObject(Optional<HttpServletRequest> request, Optional<HttpServletResponse> response) {
		return rootObjectBuilder.build(request, response);
	}

	@Override
	protected ExecutionStrategyProvider getExecutionStrategyProvider() {
		return executionStrategyProvider;
	}

	/**
	 * @return instrumentation for GraphQL processing.
	 */
	@Override
	protected Instrumentation getInstrumentation() {
		return instrumentation;
	}

	/**
	 * @return the variables, unchanged.
	 */
	@Override
	protected Map<String, Object> transformVariables(GraphQLSchema schema, String query, Map<String, Object> variables) {
		return variables;
	}

	@Override
	protected GraphQLErrorHandler getGraphQLErrorHandler() {
		return errorHandler;
	}

	@Override
	public void init() {
		// Query and Mutation get this servlet as their SessionProvider, so their request lookups
		// go through getRequest.
		Query query = new Query(this);
		Mutation mutation = new Mutation(this);
		GraphQLSchema schema = new GraphQLSchemaGenerator().withDefaults()
				.withOperationsFromSingletons(query, mutation).generate();

		// Assigned before super.init so that getSchemaProvider already returns the schema while
		// the base class initialises; an exception from super.init is only printed.
		schemaProvider = new DefaultGraphQLSchemaProvider(schema);

		try {
			super.init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			System.out.println("doPost");
			
			currentRequest = req;
			super.doPost(req, resp);
			System.out.println("status "+resp.getStatus());
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			System.out.println("doGet");
			
			currentRequest = req;
			// A GET without a query parameter goes through the base class POST handling; only a
			// GET that carries query uses the base GET handling.
			if (req.getParameter("query") == null)
				super.doPost(req, resp);
			else
				super.doGet(req, resp);
			System.out.println("status "+resp.getStatus());
		} catch (Exception e) {
			throw e;
		}

	}

	@Override
	public HttpServletRequest getRequest() {
		return currentRequest;
	}

}
