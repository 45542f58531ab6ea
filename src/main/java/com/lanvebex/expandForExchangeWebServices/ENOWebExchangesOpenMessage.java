/*
 * Builds an open message from expand results: a JSON object with a version, an empty viewpoint
 * list, a results list and a list of merged path trees. generateOpenMessage first calls
 * buildResultsFromJson, which validates attributes, picks file names and fills the
 * physical-id-to-did map. It then calls generateSelectedDidList, which maps each selected
 * physical-id path to a did path, and finally buildStructureFromJson, which flags tree nodes by
 * those did paths. The map and the selected list are instance fields that these methods only add
 * to. This order is therefore required, and an instance reused for another message keeps its
 * earlier entries.
 */
package com.lanvebex.expandForExchangeWebServices;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ENOWebExchangesOpenMessage {
	private final Logger _log = LoggerFactory.getLogger("PowerByUX_Logger");
	/**
	 * Filled by buildResultsFromJson with the first did seen for each physical id, and read by
	 * generateSelectedDidList.
	 */
	Map<String, String> phidToDidMap = new HashMap<String, String>();
	/**
	 * One did path per selected node path; each is compared whole against path prefixes in
	 * buildStructureFromJson.
	 */
	ArrayList<ArrayList<Integer>> selectedDidList= new ArrayList();
	public static final String PHYSICAL_ID = "physicalid";
	public static final String RESOURCE_ID = "resourceid";
	public static final String DS6W_TYPE = "ds6w:type";
	public static final String DS6W_LABEL = "ds6w:label";
	public static final String DS6W_CAD_MASTER = "ds6w:cadMaster";
    public static final String DS6W_XCADFILENAME = "ds6w:xcadFileName";

	public static final String OPEN_FROM_WEB_VERSION = "2.1";
	public static final String OPEN_FROM_WEB_VERSION_CADMASTER = "2.2";


	/**
	 * Throws with an "ERROR 400" message when the results array is null; any exception from the
	 * three steps is logged and rethrown unchanged.
	 */
	public JsonObject generateOpenMessage(JsonArray jsonResults,JsonArray jsonSelectedNodes) throws Exception {
		_log.info("XCAD: generateOpenMessage : result-->"+jsonResults+"<-jsonSelectedNodes->"+jsonSelectedNodes);
		JsonObjectBuilder jsonOMBuilder = Json.createObjectBuilder();
		jsonOMBuilder.add("version", OPEN_FROM_WEB_VERSION);
		JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
		jsonOMBuilder.add("viewpoint", jsonArrayBuilder);
		if(jsonResults==null)
			throw new Exception("ERROR 400 : Input should not be null");
		try{
			jsonOMBuilder.add("results", buildResultsFromJson(jsonResults));
			// Must run after the results are built, because the physical-id-to-did map it reads is
			// filled there.
			generateSelectedDidList(jsonSelectedNodes);
			try {
				jsonOMBuilder.add("structures", buildStructureFromJson(jsonResults));
			}
			catch(Exception e) {
				throw e;
			}

		}catch(Exception e)
		{
			_log.info("XCAD: EXCEPTION thrown is->"+e.getMessage());
			throw e;
		}
		return jsonOMBuilder.build();
	}






	/**
	 * Each inner array is a path of physical ids. Ids with no did in the map are dropped, so the
	 * did path can be shorter than the input, and a selection with no mapped ids still adds an
	 * empty path. A non-numeric did makes parseInt throw.
	 */
	public void generateSelectedDidList(JsonArray nodesSelected)
	{
			for(int j=0;j<nodesSelected.size();j++)
			{
				ArrayList<Integer> selectedPath = new ArrayList<>();
				JsonArray currentNodesSelected=nodesSelected.getJsonArray(j);
				for(int i=0;i<currentNodesSelected.size();i++)
				{	
					String selectedPhid=currentNodesSelected.getString(i);
					String selectedDid=phidToDidMap.get(selectedPhid);

					if (selectedDid!=null) 
					{

						selectedPath.add(Integer.parseInt(selectedDid));
					}

				}
				selectedDidList.add(selectedPath);
			}
	}

	/**
	 * Each element must hold a non-empty "results" array, otherwise the empty-result message key
	 * is thrown as the exception text. Results without an "attributes" array add nothing. Each of
	 * the others adds one object that may carry id, phid and filename, and file names are checked
	 * for duplicates across the whole call, ignoring case.
	 */
	public JsonArray buildResultsFromJson(JsonArray inComingMessage) throws Exception{
		_log.info("start buildResultsFromJson ");
		JsonArray jsonArray = null;
		try {
			
		JsonArrayBuilder resultsArrayBuilder = Json.createArrayBuilder();

		ArrayList<String> filenameCurList = new ArrayList<String>();
		for (int i=0; i< inComingMessage.size(); i ++)
		{

			try {
				JsonObject jsonNestedResult=inComingMessage.getJsonObject(i);
			
				jsonArray=jsonNestedResult.getJsonArray("results");
				_log.info("nb results (attributes and path) in expand response = "+Integer.toString(jsonArray.size())) ;
				if(jsonArray.size()<=0) {
					throw new Exception("ExportV5.Msg.ExpandResultEmpty");
				}

					for(int j=0;j < jsonArray.size();j++)
					{


						JsonObject obj = jsonArray.getJsonObject(j);
						JsonArray attributesArray = null;

						String physId = "";
						String type = "";
						String cadMaster="";
						String title = "";
						String xcadFilename = "";
						String id = "";
						attributesArray = obj.getJsonArray("attributes");
						if(attributesArray !=null) {
							_log.info("nb attributes in the result expand response = "+Integer.toString(attributesArray.size()));
							// When an attribute name repeats, the last value wins; attributes that
							// are missing stay empty strings.
							for (int k = 0; k < attributesArray.size(); k++) {
								JsonObject ar = attributesArray.getJsonObject(k);
								if(ar.getString("name").equals(PHYSICAL_ID))
								{

									physId = ar.getString("value");
								}
								if(ar.getString("name").equals("did"))
								{

									id = ar.getString("value");
								}												

								if(ar.getString("name").equals(DS6W_TYPE))
								{

									type = ar.getString("value");
								}
								if(ar.getString("name").equals(DS6W_LABEL))
								{

									title = ar.getString("value");
								}
								if(ar.getString("name").equals(DS6W_CAD_MASTER))
								{

									cadMaster = ar.getString("value");
								}
								if(ar.getString("name").equals(DS6W_XCADFILENAME))
								{

									xcadFilename = ar.getString("value");
								}
							}
							_log.info("-- attribute physId = "+physId+", did = "+id+", type = "+type+", title = "+title+", cad master = "+cadMaster);
							_log.info("- attribute xcadFilename = "+xcadFilename);

							// An empty CAD master passes; any other value must equal one of the
							// two accepted masters, ignoring case, or the whole message fails.
							if(!cadMaster.isEmpty() && !cadMaster.equalsIgnoreCase("CATIAV5") && !cadMaster.equalsIgnoreCase("3DEXPERIENCE")) {
								_log.info("CAD Master is not 3DExp or CATIAV5");
								throw new Exception("ExportV5.Msg.InvalidInputCADMaster");
							}


							// For that master, only the reference and instance types are allowed.
							if( cadMaster.equalsIgnoreCase("3DEXPERIENCE") && !(type.equalsIgnoreCase("VPMReference") || type.equalsIgnoreCase("VPMInstance")) ) {
								_log.info("master 3DEXPERIENCE but type different from VPMRef or VPMInst");
								throw new Exception("ExportV5.Msg.InvalidInput");
							}


							JsonObjectBuilder myJsonObjectBuilder = Json.createObjectBuilder();

							//put that in the map if not already exists
							if(phidToDidMap.containsKey(physId) || phidToDidMap.containsValue(id)) {
							}
							else {
								// Only the first result for a physical id, and only a did not
								// already used, gets id and phid; later duplicates produce an
								// entry without them.
								phidToDidMap.put(physId,id);					
								
								myJsonObjectBuilder.add("id", id);
								myJsonObjectBuilder.add("phid", physId);
							}

							// The extension has no leading dot. For a name with no dot after its
							// first character, it is the whole file name, so it serves only as a
							// suffix in the duplicate key.
							String ext = getFilenameExtn(xcadFilename);		
							if(!title.isEmpty()) {
								
								_log.info("XCAD Before filename>>"+title);
								String myfiletitle  = checkFilenameValidity(title);
								_log.info("XCAD AFTER filename>>"+myfiletitle);
								
								// Example: title "Part" with file "a.txt" gives the key "parttxt";
								// a later "PART" with the same extension collides and gets "_"
								// plus a random UUID appended.
								String testFile = myfiletitle.toLowerCase() + ext;
								if (filenameCurList.contains(testFile)) {
									String myUID = UUID.randomUUID().toString();
									myfiletitle = myfiletitle.concat("_").concat(myUID);
									testFile = myfiletitle.toLowerCase() + ext; 
									filenameCurList.add(testFile);
									myJsonObjectBuilder.add("filename", myfiletitle);
								} else {
									filenameCurList.add(testFile);
									myJsonObjectBuilder.add("filename", myfiletitle);
								}
							}

						// An object is added even when both the id block and the title block were
						// skipped, which gives an empty entry.
						resultsArrayBuilder.add(myJsonObjectBuilder);
						}				
					}
			} catch(Exception ex) {
				throw ex;
			}

		}
		JsonArray retArray = resultsArrayBuilder.build();
		return retArray;
		}
		catch (Exception e)
		{
			throw e;
		}
	}


	private String getFilenameExtn(String filename)
	{
		int lastIndexofExtension;
		String extension = filename;
		if (filename.indexOf(".") > 0) {
			lastIndexofExtension = filename.lastIndexOf(".") + 1;
			extension = filename.substring(lastIndexofExtension);
		}
		return extension;
	}


	/**
	 * Matches runs of characters not allowed in file names: ? * / < > : \ | and the double quote.
	 */
	private static final String FORBIDDEN_CHARS_FOR_FILENAME_REGEX = "[\\?\\*\\/<>:\\\\\\|\\\"]+";
	/**
	 * Reserved device names, alone or followed by a dot; because it is used with matches(), the
	 * whole name must fit the pattern.
	 */
	private static final String FORBIDDEN_NAMES_FOR_FILENAME_REGEX = "(nul|prn|con|aux|lpt[0-9]|com[0-9])(\\.|$)";

	/**
	 * Every run of characters outside printable ASCII becomes one underscore, and then every run
	 * of forbidden characters does too. One trailing space or dot is cut, and a name equal to a
	 * reserved device name gets "_" plus a random UUID. Example: "a<>b." becomes "a_b", and "AUX"
	 * becomes "AUX_" followed by a UUID.
	 */
	protected String checkFilenameValidity(String filename) {

		filename = filename.replaceAll("[^\u0020-\u007e]+", "_");
		_log.info("XCAD ExportV5 v2 -step1: filename after basic bad char replace>>" + filename);
		// Compile the ignore case, comments and unicode case flags into the bitmask

		Pattern pat = Pattern.compile(FORBIDDEN_CHARS_FOR_FILENAME_REGEX, Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.UNICODE_CASE);
		Matcher mat = pat.matcher(filename);
		filename = mat.replaceAll("_");

		String newFilename = filename;
		_log.info("XCAD ExportV5 v2 step2: Updated filename after special char replace>>" + newFilename);
		
		// Only one character is removed, so "name.." still ends with a dot.
		if(newFilename.endsWith(" ") || newFilename.endsWith(".")) {
			newFilename = newFilename.substring(0, newFilename.length() - 1);
		}
		
		pat = Pattern.compile(FORBIDDEN_NAMES_FOR_FILENAME_REGEX, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		mat = pat.matcher(newFilename);
		if(mat.matches()) {
			_log.info("XCAD ExportV5: After alphanum replace replace>>" + newFilename);
			newFilename = newFilename + "_" + UUID.randomUUID().toString(); 
		}
		
		return newFilename;
	}

	/**
	 * Each path lists dids from root to leaf. The first did starts a tree or reuses an existing
	 * one, and each later did walks into the matching child or creates it, so shared prefixes
	 * merge into one branch. Results without a path are skipped.
	 */
	public JsonArray buildStructureFromJson(JsonArray jsonResults) throws Exception
	{
		ArrayList<Tree> trees = new ArrayList();
		for(int i=0; i<jsonResults.size();i++)
		{

			try {
				JsonObject jsonNestedResult=jsonResults.getJsonObject(i);
				JsonArray jsonArrayResults=jsonNestedResult.getJsonArray("results");
				if(jsonArrayResults.size()>0)
				{
				for(int j=0;j<jsonArrayResults.size();j++)
				{
					JsonObject jsonResult=jsonArrayResults.getJsonObject(j);
					JsonArray pathArray= jsonResult.getJsonArray("path");

					if(pathArray != null && pathArray.size()>0)
					{
						Node lastNode=null;
						// path is not null create tree
						ArrayList<Integer> selectedPath = new ArrayList<>();
						for(int k=0;k<pathArray.size();k++)	
						{
							String nodeId = Integer.toString(pathArray.getInt(k));
							
							Boolean isSelected=false;
							// selectedPath grows at each step, so it holds the prefix up to this
							// node; for example, selected [1,5] and path [1,5,7] flag node 5 only.
							selectedPath.add(pathArray.getInt(k));
							if(selectedDidList.contains(selectedPath))
							{
								_log.info("Node with id :"+nodeId +" is selected");
								isSelected=true;
							}
							if(k==0) {
								int rootIndex=indexOfRoot(trees,nodeId);
								if(rootIndex==-1)// this root is not in the treelist
								{
									_log.info("adding root with id :"+nodeId);
									trees.add(new Tree(nodeId,isSelected));
									lastNode=trees.get(trees.size()-1).getRoot();
								}
								else
								{
									_log.info("root with id :"+nodeId+" exists");
									lastNode=trees.get(rootIndex).getRoot();
								}
								

							}
							else
							{
								_log.info("Node with id :"+nodeId +" created with parentid"+lastNode.id);
								// As with roots, the selected flag is used only when a node is
								// created; an existing node keeps its earlier flag.
								lastNode=lastNode.addChildIfAbsent(nodeId,isSelected);
							}
						}							
					}

					}
				}
			}catch(Exception e)
			{
				throw e;
			}
		}
		return TreeListToStructureJson(trees);
	}

	/**
	 * Linear scan that returns the index of the first tree whose root id matches, or -1.
	 */
	private int indexOfRoot(ArrayList<Tree> trees, String id)
	{
		Boolean keepSearching=true;
		int result=-1;
		for(int i=0;i<trees.size() && keepSearching;i++ ) {
			
			if (trees.get(i).getRoot().id.equals(id)) {
			
				keepSearching=false;
				result=i;
			}
		}
		return result;
	}

	private JsonArray TreeListToStructureJson(ArrayList<Tree> trees)
	{
		JsonArrayBuilder structuresArrayBuilder = Json.createArrayBuilder();

		_log.info("generating the structure from treelist. Number of root : "+trees.size());

		for (int i = 0; i < trees.size(); i++) {
			_log.info("generating the structure from treelist. tree number : "+i);
			structuresArrayBuilder.add(trees.get(i).getStructure());
		}
		return structuresArrayBuilder.build();

	}


	/**
	 * A tree node whose children keep the order in which paths first reached them; ids are unique
	 * among siblings.
	 */
	public class Node
	{
		public String id;
		public Boolean selected;
		public ArrayList<Node> children;

		public Node(String id, Boolean selected)
		{
			this.id=id;
			this.selected = selected;
			children=new ArrayList<Node>();
		}

		/**
		 * Returns the existing child with this id, or the new one, so callers can keep descending
		 * along a path.
		 */
		public Node addChildIfAbsent(String newId, Boolean isSelected)
		{
			int childIndex=indexOfChild(newId);
			if(childIndex==-1)
			{

				_log.info("node "+newId+"does not exist");
				children.add(new Node(newId,isSelected));
				return children.get(children.size()-1);	
			}
			else 
			{
				_log.info("node "+newId+" exist");
				return children.get(childIndex);	
			}
		}
		private int indexOfChild(String id)
		{
			Boolean keepSearching=true;
			int result=-1;
			for(int i=0;i<children.size() && keepSearching ;i++ ) {
				
				if (children.get(i).id.equals(id)) {
					
					keepSearching=false;
					result=i;
				}
			}
			return result;
		}
		/**
		 * Writes "select" only for selected nodes and "children" only when there are any,
		 * recursing through all descendants.
		 */
		public JsonObject NodeToJson()
		{
			JsonObjectBuilder nodeBuilder = Json.createObjectBuilder();
			nodeBuilder.add("id", id);
			if(selected) {
				nodeBuilder.add("select", selected);
			}
			if (children.size()>0)
			{
				JsonArrayBuilder childrenBuilder = Json.createArrayBuilder();
				for(int i=0; i<children.size(); i++)
				{
					childrenBuilder.add(children.get(i).NodeToJson());
				}

				nodeBuilder.add("children", childrenBuilder.build());
			}
			return nodeBuilder.build();
		}
	}

	public class Tree
	{
		private Node root;
		public Tree(String rootId, Boolean selected) {
			
		
			root=new Node(rootId,selected);
			root.children=new ArrayList<Node>();
		}
		public Boolean equals(String id)
		{	
			return root.id.equals(id);
		}
		public Node getRoot()
		{
			return root;
		}
		/**
		 * Wraps the root's JSON in a one-element "structure" array.
		 */
		public JsonObject getStructure()
		{
			JsonObjectBuilder structureBuilder = Json.createObjectBuilder();
			JsonArrayBuilder structureNodeBuilder = Json.createArrayBuilder();
			structureNodeBuilder.add(root.NodeToJson());
			structureBuilder.add("structure",structureNodeBuilder.build());
			return structureBuilder.build();
		}
	}

}
