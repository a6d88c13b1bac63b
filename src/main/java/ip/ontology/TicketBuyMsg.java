/*
 * Carries one ticket purchase as a JADE predicate, an ID string plus an integer count, matching
 * the TicketBuyMsg schema that TrainOntology registers with both slots mandatory.
 */
package ip.ontology;

public class TicketBuyMsg implements TicketBuyMsgIf {

	/**
	 * @uml.property name="_internalInstanceName"
	 */
	private String _internalInstanceName = null;
	private  static final long serialVersionUID=-7734502286018574309L;
	/**
	 * Null until set, so it must be filled before encoding under the mandatory TicketID slot.
	 */
	private String ticketID;
	private int count;
	
	public TicketBuyMsg() {
		this._internalInstanceName = "";
	}

	public TicketBuyMsg(String instance_name) {
		this._internalInstanceName = instance_name;
	}

	public String toString() {
		return _internalInstanceName;
	}
	
	@Override
	public void setTicketID(String value) {
		this.ticketID = value;
	}

	@Override
	public String getTicketID() {
		return ticketID;
	}
	
	@Override
	public void setCount(int value) {
		this.count = value;
	}

	@Override
	public int getCount() {
		return count;
	}
}
