/*
 * Serves two JAX-RS POST endpoints under /webExchanges_services. validateForExportV5 reads a JSON
 * list of ids and checks the license. It then checks each object's type through
 * DomainObject.getInfo, and for shape objects it also checks the CAD master through the navigation
 * services, answering with a status/msg JSON. buildOpenPayload renumbers the objects of an expand
 * result into integer dids and rewrites each result path with those dids. It then hands the
 * rebuilt results and the selected paths to ENOWebExchangesOpenMessage. validateForExportV5 works
 * on a local context, while buildOpenPayload uses the shared _Context field: it must call
 * InitializeService first and FinalizeService after, which aborts that context.
 */
package com.lanvebex.expandForExchangeWebServices;

import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXServicesProvider;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXXCADNavigationServices;
import com.lanvebex.enox.navigation.services.itf.utility.ENOXNavigationServicesProvider;
import com.lanvebex.platform.restServices.JsonWebApplicationException;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.common.util.ComponentsUtil;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonReaderFactory;
import jakarta.json.stream.JsonGenerator;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ENOWebExchangesServicesImpl.
 */

@Path("/webExchanges_services")
public class ENOWebExchangesServicesImpl extends RestService {

	/** The context. **/
	protected Context _Context = null;

	/**
	 * Request of the current buildOpenPayload call, stored by InitializeService alongside
	 * _Context.
	 */
	private HttpServletRequest _RestWSRequest;

	private final Logger _log = LoggerFactory.getLogger("PowerByUX_Logger");

	private static final JsonReaderFactory _jsonReaderFactory = Json.createReaderFactory(null);

	/**
	 * Key written as an attribute name next to the id of each object; in the input, that id is
	 * read from the RESOURCE_ID key.
	 */
	public final static String PHYSICAL_ID = "physicalid";

	public final static String RESOURCE_ID = "resourceid";

	public final static String DS6W_TYPE = "ds6w:type";

	/**
	 * Optional ds6w keys, copied from an expand result entry into its attribute list only when the
	 * entry carries them.
	 */
	public final static String DS6W_LABEL = "ds6w:label";

	public final static String DS6W_CAD_MASTER = "ds6w:cadMaster";

	public final static String DS6W_XCADFILENAME = "ds6w:xcadFileName";

	/**
	 * Error codes sent as the msg of a failure result; ERRCODE_EXECFAILED accompanies HTTP 500
	 * answers, the other two accompany HTTP 200 validation answers.
	 */
	private static final String ERRCODE_EXECFAILED = "ExportV5.Msg.ExecutionFailed";

	private static final String ERRCODE_INVALIDINPUT = "ExportV5.Msg.InvalidInput";

	private static final String ERRCODE_INVALIDROLE = "ExportV5.Msg.InvalidRole";

	/**
	 * Values of the status member in every JSON answer built by this class.
	 */
	private static final String STATUS_OK = "success";

	private static final String STATUS_KO = "failure";

	/**
	 * Select expressions passed to DomainObject.getInfo; each comes back as a key of the
	 * per-object map, and its value is compared ignoring case against "true".
	 */
	private static final String TYPE_KINDOF_VPMREF = "type.kindof[VPMReference]";

	private static final String TYPE_KINDOF_DRAWING = "type.kindof[Drawing]";

	private static final String TYPE_KINDOF_XCADNONPS = "type.kindof[XCADNonPSBaseRepReference]";

	private static final String TYPE_KINDOF_3DSHAPE = "type.kindof[3DShape]";

	private static final String SELECT_PHYSICALID = "physicalid";

	private static final String SELECT_TYPE = "type";

	/**
	 * CAD master values: a missing or empty master is normalized to CADORIGIN_3DEXP, and only
	 * CADORIGIN_CATIAV5 lets a shape pass validation.
	 */
	private static final String CADORIGIN_CATIAV5 = "CATIAV5";

	private static final String CADORIGIN_3DEXP = "3DEXPERIENCE";

	/**
	 * Instantiates a new web exchanges service.
	 */
	public ENOWebExchangesServicesImpl() {
		_Context = null;
	}

	/**
	 * Initializes the service.
	 *
	 * @param request
	 *            the request
	 * @param iChecksecurityContext
	 *            whether the security context is checked
	 * @return 0 on success, 1 on failure
	 */
	private int InitializeService(HttpServletRequest request, boolean iChecksecurityContext) {
		try {
			_log.info("  --> Start Initializing Service");
			_RestWSRequest = request;
			// Authenticates the request, asking for a security context check when
			// iChecksecurityContext is true, and keeps the context in the field that
			// FinalizeService later aborts.
			_Context        = getAuthenticatedContext(_RestWSRequest, iChecksecurityContext);
	          	  if ( _Context != null )
	             	  { _Context.start(false); }
	          _log.info("  --> user = "+_Context.getUser());
            return 0;

		} catch (WebApplicationException e) {
			_log.info("!! Can not authenticate the session !!");
			return 1;
		} catch (MatrixException e) {
			_log.info("!! Can not start the context !!");
			return 1;
		}
	}

	/**
	 * Finalizes the service.
	 */
	private void FinalizeService() {
		_log.info("  --> Start Finalizing Service");
		try {
			// Ends the transaction started in InitializeService; a failure is only logged, so
			// callers still return their response.
			_Context.abort();
		} catch (MatrixException e) {
			_log.info("!! ERROR: Can not abort the context !!");
		}
	}

	/**
	 * Generate JSON open message
	 * 
	 * @param jsonExpandV2Results
	 *            must be expand_v2 response format
	 * @param jsonSelectedPaths
	 *            the selected paths
	 * @return the JSON open message
	 */
	private JsonObject generateOpenMessage(JsonArray jsonExpandV2Results, JsonArray jsonSelectedPaths)
			throws Exception {
		// Creates a new ENOWebExchangesOpenMessage per call; buildOpenPayload passes the results
		// as a one-element array holding a results object, in the expand_v2 shape.
		return new ENOWebExchangesOpenMessage().generateOpenMessage(jsonExpandV2Results, jsonSelectedPaths);
	}

	/**
	 * Answers whether every id in the body's ids array may be exported. A valid set gives HTTP 200
	 * with status success and an empty msg. A failed license check gives ERRCODE_INVALIDROLE. An
	 * id whose lookup throws, that matches none of the accepted kinds, or that is a shape whose
	 * master is not CADORIGIN_CATIAV5 gives ERRCODE_INVALIDINPUT. Any exception, including a body
	 * without ids, gives HTTP 500 with ERRCODE_EXECFAILED.
	 */
	@Path("/validate")
    @POST
    @Consumes( { "application/json", "application/ds-json" } )
    @Produces( { "application/json", "application/ds-json" } )
    public Response validateForExportV5( @jakarta.ws.rs.core.Context HttpServletRequest request, String body )
            throws IOException, JsonWebApplicationException, MatrixException
    {
        _log.info("XCAD ExportV5: validateExportV5Input:---" + body);
        Context context = null;
        try
        {
            final JsonReader jsonReader = Json.createReader( new StringReader( body ) );
            // readObject throws on a body that is not a JSON object; that exception reaches the
            // outer catch.
            JsonObject inputJson = jsonReader.readObject();

            jsonReader.close();

            // Uses a local context, so InitializeService and FinalizeService are not involved and
            // no transaction is started or aborted on it here.
            context = initializeContext( request );

            String errorCode = null;
            if ( hasLicenseForExportV5( context ) )
            {
            	// setPhyIds drops duplicate ids before the bulk query; setPhyIdsRef collects the
            	// shape ids that also need the property-based check.
            	HashSet<String> setPhyIds = new HashSet<String>();
            	HashSet<String> setPhyIdsRef = new HashSet<String>();
            	JsonArray inputPhyIds = inputJson.getJsonArray("ids");
                for (int j = 0; j < inputPhyIds.size(); j++) {
                	   setPhyIds.add(inputPhyIds.getJsonString(j).getString());
                	}
                _log.info("XCAD ExportV5: setPhyIds:---" + setPhyIds);

                // An empty ids array skips every check and yields success.
                if ( !setPhyIds.isEmpty() )
                {
                    String[] saInputIds = setPhyIds.toArray( new String[setPhyIds.size()] );
                    _log.info("XCAD ExportV5: saInputIds:---" + saInputIds);
                    boolean isAnyObjInvalid = false;
                    MapList mlResults = null;
                    try {
                    	 // Any exception from the bulk lookup is taken as invalid input rather
                    	 // than a server error.
                    	 mlResults = DomainObject.getInfo( context, saInputIds, getSelects());
					} catch (Exception e1) {
						isAnyObjInvalid = true;
					}
                    if (!isAnyObjInvalid) {
                    	_log.info("XCAD: mlResults:---" + mlResults);
                    	
                    	for (Iterator iterator = mlResults.iterator(); iterator
    							.hasNext();) {
    						Map<String, String> selected = (Map) iterator
    								.next();
    						String strPhyId = selected.get(SELECT_PHYSICALID);
    						// Objects whose type equals 3DShape ignoring case are queued for the
    						// CAD master check, but they still go through the kind test below.
    						if (selected.get(SELECT_TYPE).equalsIgnoreCase("3DShape"))
    							setPhyIdsRef.add(strPhyId);
    						// An object is accepted if any one of the four kind-of selects is
    						// true; for example, a drawing yields true only for
    						// TYPE_KINDOF_DRAWING and passes.
    						boolean isXCADValid = false;
    						String vpmRef = selected.get(TYPE_KINDOF_VPMREF);
    						if (vpmRef != null && "true".equalsIgnoreCase(vpmRef))
    							isXCADValid = true;
    						String drawing = selected.get(TYPE_KINDOF_DRAWING);
    						if (drawing != null && "true".equalsIgnoreCase(drawing))
    							isXCADValid = true;
    						String xnon = selected.get(TYPE_KINDOF_XCADNONPS);
    						if (xnon != null && "true".equalsIgnoreCase(xnon))
    							isXCADValid = true;
    						String _3dshape = selected.get(TYPE_KINDOF_3DSHAPE);
    						if (_3dshape != null && "true".equalsIgnoreCase(_3dshape))
    							isXCADValid = true;
    						
    						if ( !isXCADValid )
                            {
    							isAnyObjInvalid = true;
                                _log.info("XCAD ExportV5: found an invalid BO---" + isAnyObjInvalid);
                                // Stops at the first rejected object; the remaining results are
                                // not examined.
                                break;
                            }
    					}
                    	_log.info("XCAD: isAnyObjInvalid:---" + isAnyObjInvalid);
                    }
                    if ( isAnyObjInvalid )
                    {
                        errorCode = ERRCODE_INVALIDINPUT;
                    }
                    else
                    {
                    	// The navigation check runs only when the first pass accepted all objects
                    	// and at least one shape was found.
                    	if(!setPhyIdsRef.isEmpty())
                    	{
                    		boolean isAnyShapeInvalid = false;
                    		IENOXXCADNavigationServices theENOXXCADNavigationServices = ENOXNavigationServicesProvider
										.getENOXXCADNavigationServices("v1",
												ENOXDeclarations.sENOPSUModelName);
                    		IENOXContext lENOPSUContext = null;
                    		
                    		// Builds a navigation context on top of the database context with the
                    		// XCAD context flag set to false, opens it and starts a transaction
                    		// before the property query.
                    		lENOPSUContext = ENOXServicesProvider.getENOXContext(ENOXDeclarations.sENOPSUModelName);
                    		
							Map map = new HashMap();
							map.put(ENOXDeclarations.sIsXCADContext, false);
							lENOPSUContext.init(context, map);
							lENOPSUContext.open(true);
							
                    		lENOPSUContext.startTransaction(false, null);
							
                    		// Each shape id becomes a one-element path, but only ids that resolve
                    		// to component ids get one.
                    		List<List<IENOXObjectId>> iDPath = createIENOXObjectIdPathsFromPhysicalIds(
                    				lENOPSUContext, setPhyIdsRef);
                    		HashMap hmSelectInfo = new HashMap();
                    		Map dynBlackList = null;
                    		// Requests three internal component attributes per object: symbolic
                    		// type, kind and CAD master.
                    		Map mapRequestedProperties = new HashMap<String, List>();
                    		List lComponentProperties = new ArrayList<String>();
                    		mapRequestedProperties.put("InternalComponentAttributes",
                    				lComponentProperties);
                    		lComponentProperties.add(ENOXDeclarations.sSymbolicType);
                    		lComponentProperties.add(ENOXDeclarations.sKind);
                    		lComponentProperties.add(ENOXDeclarations.sCADMaster);
                    		_log.debug("XCAD: getXCADProperties lComponentProperties=" + lComponentProperties.toString());
                    		Map mapResNew = theENOXXCADNavigationServices.getENOXProperties(lENOPSUContext, iDPath,
                    				mapRequestedProperties, dynBlackList, hmSelectInfo);
                    		// Each key is a resolved object; its InternalAttributes map holds
                    		// IENOXProperty values, and each property name decides which local
                    		// variable is filled.
                    		for (IENOXObjectId iObjId : (Set<IENOXObjectId>)(mapResNew.keySet())) {
    							String strPhyId = iObjId.getPublicId();
    							_log.debug("XCAD: getXCADProperties publicID>>" + strPhyId);
    							Map mAtt = (Map) ((Map) mapResNew.get(iObjId))
    									.get("InternalAttributes");
    							String sKind = null, sCADMaster = null, sSymbolicType = null;
    							for (Iterator iterObjProp = mAtt.entrySet().iterator(); iterObjProp
    									.hasNext();) {
    								Map.Entry eProp = (Map.Entry) iterObjProp
    										.next();
    								IENOXProperty iPptyObj = (IENOXProperty) eProp.getValue();
    								String sPropertyName = null, sPropertyValue = null;
    								sPropertyName = iPptyObj.getPropertyName();
    								sPropertyValue = iPptyObj.getPropertyValue();
    								_log.debug("XCAD: getXCADProperties propName=" + sPropertyName
    										+ " propValue=" + sPropertyValue);
    								if (sPropertyName.equals(ENOXDeclarations.sCADMaster)) {
    									// A missing or empty master, or one equal to
    									// CADORIGIN_3DEXP, is stored as CADORIGIN_3DEXP, so such a
    									// shape fails the test below.
    									if (sPropertyValue == null || sPropertyValue.isEmpty()
    											|| sPropertyValue.equalsIgnoreCase(CADORIGIN_3DEXP))
    										sPropertyValue = CADORIGIN_3DEXP;
    									sCADMaster = sPropertyValue;
    									_log.debug("Phid>>" + strPhyId + "<-sCADMaster-->" + sCADMaster);
    								}
    								if (sPropertyName.equalsIgnoreCase(ENOXDeclarations.sSymbolicType)) {
    									_log.debug("Phid>>" + strPhyId + "<-sSymType-->"
    											+ sSymbolicType);
    									sSymbolicType = sPropertyValue;
    								}
    								if (sPropertyName.equals(ENOXDeclarations.sKind)) {
    									_log.debug("Phid>>" + strPhyId + "<-sKind-->" + sPropertyValue);
    									sKind = sPropertyValue;
    								}
    							}
    							// A shape passes only if its kind is 3DShape and its master is
    							// CADORIGIN_CATIAV5. For example, kind 3DShape with an empty
    							// master becomes CADORIGIN_3DEXP, is rejected and ends the loop.
    							if ("3DShape".equals(sKind)
    									&& sCADMaster.equals(CADORIGIN_CATIAV5))
    								continue;
    							
    							else
    							{
    								isAnyShapeInvalid = true;
    								_log.debug("is invalid >>"+isAnyShapeInvalid);
    								break;
    							}
    							
    						}
                    		// A rejected shape gives the same ERRCODE_INVALIDINPUT as a rejected
                    		// type in the first pass.
                    		if(isAnyShapeInvalid)
            				errorCode = ERRCODE_INVALIDINPUT;	
                    	}
                    }
                }
            }
            else
            {
                errorCode = ERRCODE_INVALIDROLE;
            }

            // Success and validation failures are both sent with HTTP 200; only the status member
            // tells them apart.
            JsonObject jObjOutputMsg = null;
            if ( errorCode != null )
            {
                jObjOutputMsg = createResultJson( STATUS_KO, errorCode );
            }
            else
            {
                jObjOutputMsg = createResultJson( STATUS_OK, "" );
            }

            _log.info( "XCAD: validateExportV5Input: Final JSON is " + jObjOutputMsg.toString() );

            final Response.ResponseBuilder rsBuild = Response.status( Response.Status.OK ).entity( jObjOutputMsg.toString() );
            return rsBuild.build();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            JsonObject json = createResultJson( STATUS_KO, ERRCODE_EXECFAILED );
            // Here the entity is the JsonObject itself, whereas the HTTP 200 path sends its string
            // form.
            return Response.serverError().entity( json ).build();
        }
    }

 
   
	/**
	 * Builds the six selects read by validateForExportV5; each result map is keyed by these same
	 * strings, so a new select must be added here and read there.
	 */
	private StringList getSelects() {
		StringList slSelects = new StringList(6);
	      slSelects.add(SELECT_TYPE);
	      slSelects.add(TYPE_KINDOF_VPMREF);
	      slSelects.add(TYPE_KINDOF_DRAWING);
	      slSelects.add(TYPE_KINDOF_XCADNONPS);
	      slSelects.add(SELECT_PHYSICALID);
	      slSelects.add(TYPE_KINDOF_3DSHAPE);

		return slSelects;
	}

	/**
	 * Builds a pretty-printed object with exactly two members, status and msg, using a new builder
	 * factory on each call.
	 */
	private JsonObject createResultJson( String status, String msg )
    {
        final String STATUS_STR = "status";
        final String MSG_STR = "msg";

        final Map<String, Object> config = new HashMap<String, Object>();
        config.put( JsonGenerator.PRETTY_PRINTING, true );

        JsonBuilderFactory basicJsonFactory = Json.createBuilderFactory( config );
        JsonObject json = basicJsonFactory.createObjectBuilder().add( STATUS_STR, status ).add( MSG_STR, msg ).build();

        return json;
    }

	/**
	 * Wraps the open message under open_payload next to status; only the success path of
	 * buildOpenPayload uses it.
	 */
	private JsonObject createOpenPayloadResponse( String status, JsonObject openPayload )
	{
		final String STATUS_STR = "status";
		final String PAYLOAD_STR = "open_payload";

		final Map< String, Object > config = new HashMap<>();
		config.put( JsonGenerator.PRETTY_PRINTING, true );

		JsonBuilderFactory basicJsonFactory = Json.createBuilderFactory( config );
		JsonObject json = basicJsonFactory.createObjectBuilder().add( STATUS_STR, status ).add( PAYLOAD_STR, openPayload ).build();

		return json;
	}

    /**
     * Returns true when checkLicenseReserved on the two listed codes does not throw. A
     * MatrixException from it gives false, while other exceptions propagate.
     */
    private boolean hasLicenseForExportV5( Context context )
        throws MatrixException
    {
        boolean isValid = false;
        try
        {
            ComponentsUtil.checkLicenseReserved( context, new String[] { "PAU", "UE5" } );
            isValid = true;
        }
        catch ( MatrixException e )
        {
        }
        return isValid;
    }

    /**
     * Authenticates with a security context check and sets the locale from the first entry of
     * Accept-Language, defaulting to en-US. For example, "fr-FR,fr;q=0.9" gives the tag fr-FR.
     */
    private Context initializeContext( HttpServletRequest request )
        throws MatrixException
    {
        Context context = null;
        boolean iChecksecurityContext = true;
        context = getAuthenticatedContext( request, iChecksecurityContext );
        Locale locale = Locale.forLanguageTag( "en-US" );
        String acceptLang = request.getHeader( "Accept-Language" );
        if ( acceptLang != null && !"".equals( acceptLang ) )
            locale = Locale.forLanguageTag( acceptLang.split( "," )[0] );
        try
        {
            context.setLocale( locale );
        }
        catch ( MatrixException e )
        {
            e.printStackTrace();
            // Locale failures are printed and rethrown, so validateForExportV5 answers
            // ERRCODE_EXECFAILED.
            throw e;
        }
        return context;
    }

	/**
	 * Builds one single-element path for each component id created from the
	 * given physical ids.
	 */
	private List<List<IENOXObjectId>> createIENOXObjectIdPathsFromPhysicalIds(
			IENOXContext context, Set<String> physicalids) throws Exception {
		List<List<IENOXObjectId>> iDPath = null;
		try {
			// The set has no defined order, so the order of the paths does not follow the request.
			String[] sPhyIds = new String[physicalids.size()];
			sPhyIds = physicalids.toArray(sPhyIds);
			// cad ids equal 3DEXP
			String[] sDSIds = sPhyIds;
			// Ids that do not come back as IENOXComponentId are dropped, so the result can hold
			// fewer paths than there are input ids.
			IENOXObjectId[] lEnoxIDs = ENOXServicesProvider.createObjectId(ENOXDeclarations.sENOPSUModelName,
					context, sDSIds);
			iDPath = new ArrayList<List<IENOXObjectId>>();
			for (IENOXObjectId objectId : lEnoxIDs) {
				if (objectId instanceof IENOXComponentId) {
					List<IENOXObjectId> PathObj = new ArrayList<IENOXObjectId>();
					PathObj.add(objectId);
					iDPath.add(PathObj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return iDPath;
	}
 
	/**
	 * Expects a body with expand_result.results and selected. Entries without a Path key are
	 * objects: each gets a did and an attribute list. Entries with a Path key are rewritten so
	 * that every resource id in the path becomes its integer did. The rebuilt results and the
	 * selected Path arrays go to generateOpenMessage, and the answer is returned as status plus
	 * open_payload.
	 */
	@POST
	@Path("/buildOpenPayload")
	@Consumes("application/json")
	@Produces("application/json")
	public Response buildOpenPayload(@jakarta.ws.rs.core.Context HttpServletRequest request) throws Exception{

		Response rs = null;
		_log.info("Start: buildOpenPayload: ");
		try {
			JsonReader inputJReader = null;
			JsonObject jsonObject = null;
			// On failure nothing was started, so the 401 is returned without calling
			// FinalizeService.
			if (InitializeService(request, true) != 0) {
				_log.info("!! InitializeService !!");
				return Response.status(Response.Status.UNAUTHORIZED).build();
			}
			try {
				// If the stream cannot be read, the catch aborts the context and the reader stays
				// null, which gives HTTP 400.
				inputJReader = Json.createReader(request.getInputStream());
			} catch (IOException e) {
				FinalizeService();
				e.printStackTrace();
				_log.info(this.getClass().getName(),
						"Can not read JSON Input Stream ", e);
				_log.info("ERROR: IOException - Can not read JSON Input Stream");
			}
			if (inputJReader == null) {
				return Response.status(Response.Status.BAD_REQUEST).build();
			}
			try {
				// A body that is not valid JSON or not an object leaves jsonObject null; these
				// catches only log.
				jsonObject = inputJReader.readObject();
			} catch (JsonException e) {
				e.printStackTrace();
				_log.info(this.getClass().getName(),
						"JsonException : Can not read JSON Input Stream ", e);
				_log.info("ERROR: JsonException - Can not read JSON Input Stream");

			} catch (IllegalStateException e) {
				e.printStackTrace();
				_log.info(this.getClass().getName(),
						"IllegalStateException : Can not read JSON Input Stream ", e);
				_log.info("ERROR: IllegalStateException - Can not read JSON Input Stream");
			}
			// Aborts the context before answering HTTP 400 for unreadable input.
			if( (jsonObject == null)){
				FinalizeService();
				return Response.status(Response.Status.BAD_REQUEST).build();	
			}
			_log.info("Input: jsonObject-->"+jsonObject);
			try{

				JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
				HashMap<String, String> iDOldNew = new HashMap<String, String>();
				JsonArrayBuilder jsonArrayBuilderResults = Json.createArrayBuilder();

				// A missing expand_result, results or selected key makes a later access fail. The
				// outer catch then aborts the context and returns HTTP 500 with no body.
				JsonArray jsonExpandV2Results = jsonObject.getJsonObject("expand_result").getJsonArray("results");
				JsonArray jsonSelectedPaths = jsonObject.getJsonArray("selected");

				// The counter is local to this call, so dids restart for every request.
				final AtomicInteger ids = new AtomicInteger(1000);
				// counter starts at 1000, so the first did is 1001

				for (int k = 0; k < jsonExpandV2Results.size(); k++) {
					// This first pass handles only object entries, so every did exists before the
					// second loop translates paths; for example, objects A and B get 1001 and
					// 1002.
					JsonObject jObj = jsonExpandV2Results.getJsonObject(k);
					if (!jObj.containsKey("Path")) {
						String newDID = "" + ids.incrementAndGet();
						String phId = jObj.getString(RESOURCE_ID);
						// A repeated resource id gets a new did, and the map keeps the last one.
						iDOldNew.put(phId, newDID);

						JsonArrayBuilder jsonArrayBldrObj = Json.createArrayBuilder();
						JsonObjectBuilder jBuilder = null;
						// Each attribute is a name/value pair: did and physicalid come first, then
						// any ds6w keys present on the entry.
						jBuilder = Json.createObjectBuilder().add("name", "did").add("value", newDID); // did
						jsonArrayBldrObj.add(jBuilder.build());

						jBuilder = null;
						jBuilder = Json.createObjectBuilder().add("name", PHYSICAL_ID).add("value", phId); // phId
						jsonArrayBldrObj.add(jBuilder.build());

						jBuilder = null;
						if (jObj.containsKey(DS6W_LABEL)) {
							String ds6w_label = jObj.getString(DS6W_LABEL);
							jBuilder = Json.createObjectBuilder().add("name",
									DS6W_LABEL).add("value", ds6w_label);
							jsonArrayBldrObj.add(jBuilder.build());
						}

						jBuilder = null;
						if (jObj.containsKey(DS6W_TYPE)) {
							String ds6w_type = jObj.getString(DS6W_TYPE);
							jBuilder = Json.createObjectBuilder().add("name",
									DS6W_TYPE).add("value", ds6w_type);
							jsonArrayBldrObj.add(jBuilder.build());
						}

						jBuilder = null;
						if (jObj.containsKey(DS6W_CAD_MASTER)) {
							String ds6w_cad_master = jObj.getString(DS6W_CAD_MASTER);
							jBuilder = Json.createObjectBuilder().add("name",
									DS6W_CAD_MASTER).add("value",
											ds6w_cad_master);
							jsonArrayBldrObj.add(jBuilder.build());
						}

						jBuilder = null;
						if (jObj.containsKey(DS6W_XCADFILENAME)) {
							String ds6w_xcad_file_name = jObj.getString(DS6W_XCADFILENAME);
							jBuilder = Json.createObjectBuilder().add("name",
									DS6W_XCADFILENAME).add("value",ds6w_xcad_file_name);
							jsonArrayBldrObj.add(jBuilder.build());
						}

						JsonObjectBuilder builderTemp = Json.createObjectBuilder();
						builderTemp.add("attributes", jsonArrayBldrObj.build());
						// Object entries are emitted in input order as {attributes:[...]}.
						jsonArrayBuilderResults.add(builderTemp.build());
					}
				}
				// The second pass turns each Path entry into {path:[...]} of integer dids; with
				// A=1001 and B=1002, a path [A,B] becomes [1001,1002]. Every id in a path must
				// have appeared as an object entry, or the lookup yields null and parseInt throws.
				for (int k = 0; k < jsonExpandV2Results.size(); k++) {
					JsonObject jObj = jsonExpandV2Results.getJsonObject(k);
					if (jObj.containsKey("Path")) {
						JsonArray jaPath = jObj.getJsonArray("Path");
						JsonArrayBuilder jsonArrayBuilderTemp = Json.createArrayBuilder();
						for (int i = 0; i < jaPath.size(); i++) {
							jsonArrayBuilderTemp.add(Integer.parseInt(iDOldNew.get(jaPath.getJsonString(i).getString())));
						}
						JsonObjectBuilder builderTemp = Json.createObjectBuilder();
						builderTemp.add("path", jsonArrayBuilderTemp.build());
						jsonArrayBuilderResults.add(builderTemp.build());
					}
				}
				_log.info("Output: updated JSON-->"+jsonArrayBuilderResults);
				
				{
					// Selected Path arrays are copied unchanged, so they still hold the original
					// resource ids rather than dids.
					for (int i = 0; i < jsonSelectedPaths.size(); i++) { 
						JsonObject jObj = jsonSelectedPaths.getJsonObject(i);
						jsonArrayBuilder.add(jObj.getJsonArray("Path"));
					}
					JsonArray jsonSelected = jsonArrayBuilder.build();
					_log.info("Generate Open Payload: input: selected Paths-->"+jsonSelected);

					// The rebuilt results are wrapped as a one-element array of {results:[...]} to
					// match the expand_v2 format that generateOpenMessage expects.
					JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
					objectBuilder.add("results", jsonArrayBuilderResults.build());
					JsonArrayBuilder arrayOfExpv2ResultsBuilder = Json.createArrayBuilder();
					arrayOfExpv2ResultsBuilder.add(objectBuilder.build());
					JsonArray arrayOfExpv2Results = arrayOfExpv2ResultsBuilder.build();
					_log.info("Generate Open Payload: input: expv2 results modified-->"+arrayOfExpv2Results);
					JsonObject jObj = generateOpenMessage(arrayOfExpv2Results ,jsonSelected);
					_log.info("Generate Open Payload: output-->"+jObj);
					JsonObject resultJson = createOpenPayloadResponse(STATUS_OK, jObj);
					// The context is aborted before the success response is built, as on the error
					// paths.
					FinalizeService();
					return Response.status(Response.Status.OK).entity(resultJson.toString()).build();

				}
			} catch (JsonException e) {
				// JSON errors here give HTTP 500 with a failure JSON; other exceptions fall to the
				// outer catch, which returns 500 with no body.
				FinalizeService();
				e.printStackTrace();
				_log.info("ERROR : unexpected error");
				JsonObject errJO = createResultJson(STATUS_KO, ERRCODE_EXECFAILED);
				return Response.serverError().entity(errJO).build();
			}
		} catch (Exception e) {
			FinalizeService();
			e.printStackTrace();
			_log.info("!! Unexpected error occurred !!");

			rs = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		// rs is set only in the outer catch; every other path returns directly.
		return rs;
	}
}
