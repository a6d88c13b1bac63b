/*
 * Bean accessors that the ontology binds to the TicketID and Count slots.
 */
package ip.ontology;

import jade.content.Predicate;

public interface TicketBuyMsgIf extends Predicate {

	public void setTicketID(String value);
	public String getTicketID();
	public void setCount(int value);
	public int getCount();
}
