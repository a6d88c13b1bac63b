/*
 * Carries the outcome of a ticket purchase as one status string, registered in TrainOntology as
 * the mandatory TransactionStatus slot.
 */
package ip.ontology;

public class TicketBuyResponseMsg implements TicketBuyResponseMsgIf {

	/**
	 * @uml.property name="_internalInstanceName"
	 */
	private String _internalInstanceName = null;
	private  static final long serialVersionUID=-7734502286018574309L;
	/**
	 * Null until set, so the mandatory slot needs a value before encoding.
	 */
	private String transactionStatus;
	
	public TicketBuyResponseMsg() {
		this._internalInstanceName = "";
	}

	public TicketBuyResponseMsg(String instance_name) {
		this._internalInstanceName = instance_name;
	}

	public String toString() {
		return _internalInstanceName;
	}
	
	@Override
	public void setTransactionStatus(String value) {
		this.transactionStatus = value;
	}

	@Override
	public String getTransactionStatus() {
		return transactionStatus;
	}
	
}
