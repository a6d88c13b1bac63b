package ip.ontology;

import jade.content.Predicate;

/**
 * The predicate RouteCapabilityResponseMsg tells the name of a FirmAgent and information about tickets availability 
 * 
 */
public interface RouteCapabilityResponseMsgIf extends Predicate {

	/**
	 * Both properties are mandatory schema slots, so neither may be null when sent.
	 */
	public void setFirmName(String value);
	public String getFirmName();
	public void setEdgesData(String value);
	public String getEdgesData();
}
