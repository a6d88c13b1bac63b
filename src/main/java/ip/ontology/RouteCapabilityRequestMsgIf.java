package ip.ontology;

import jade.content.Predicate;

/**
 * The predicate RouteCapabilityRequestMsg holds information about requested RequestId 
 * 
 */
public interface RouteCapabilityRequestMsgIf extends Predicate {

	/**
	 * The getter and setter pair must match the schema slot "RequestId" so the JADE ontology can
	 * map it.
	 */
	public void setRequestId(String value);
	public String getRequestId();
}
