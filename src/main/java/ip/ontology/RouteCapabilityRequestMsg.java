package ip.ontology;

/**
 * The predicate RouteCapabilityRequestMsg asks a seller for the edges it runs.
 * 
 */
public class RouteCapabilityRequestMsg implements RouteCapabilityRequestMsgIf {

	/**
	 * Starts as an empty string, not null, because the slot is mandatory in the schema.
	 */
	private String requestId = "";

	@Override
	public void setRequestId(String requestId) {
		// Null is stored as given, so only the starting value is sure to be non-null.
		this.requestId = requestId;
	}

	@Override
	public String getRequestId() {
		return requestId;
	}
}
