package ip.ontology;

/**
 * The predicate RouteCapabilityResponseMsg tells the name of FirmAgent and a string describing 
 * availability of tickets on edges
 * 
 */
public class RouteCapabilityResponseMsg implements RouteCapabilityResponseMsgIf {

	/**
	 * Fields start as empty strings, not null, because both slots are mandatory in the schema.
	 */
	private String firmName = "";
	private String edgesData = "";
	
	@Override
	public void setFirmName(String firmName) {
		this.firmName = firmName;
	}

	@Override
	public String getFirmName() {
		return firmName;
	}

	@Override
	public void setEdgesData(String edgesData) {
		this.edgesData = edgesData;		
	}

	@Override
	public String getEdgesData() {
		return edgesData;
	}
}
