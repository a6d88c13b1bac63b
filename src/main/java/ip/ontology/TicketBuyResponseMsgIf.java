/*
 * Accessor pair that the ontology binds to the TransactionStatus slot.
 */
package ip.ontology;

import jade.content.Predicate;

public interface TicketBuyResponseMsgIf extends Predicate {

	public void setTransactionStatus(String value);
	public String getTransactionStatus();
}
