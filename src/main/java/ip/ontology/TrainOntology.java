package ip.ontology;

import jade.content.onto.BasicOntology;
import jade.content.onto.Ontology;
import jade.content.schema.ObjectSchema;
import jade.content.schema.PredicateSchema;

/**
 * This is bean-like class for TrainOntology. 
 * Every member of ontology must be defined by one pair of getter and setter methods,
 * and corresponding class.
 * 
 */

public class TrainOntology extends Ontology {
	private static final long serialVersionUID = 1234567890123456789L;
	// The name identifying this ontology
	public static final String ONTOLOGY_NAME = "Train";
	// The singleton instance of this ontology
	private static Ontology theInstance = new TrainOntology();

	public static Ontology getInstance() {
		return theInstance;
	}

	// NAMES FOR CONCEPTS, PREDICATES and ACTIONS

	// PREDICATE RouteCapabilityRequestMsg
	public static final String ROUTECAPABILITYREQUESTMSG = "RouteCapabilityRequestMsg";
	public static final String ROUTECAPABILITYREQUESTMSG_REQUESTID = "RequestId";

	// PREDICATE RouteCapabilityResponseMsg
	public static final String ROUTECAPABILITYRESPONSEMSG = "RouteCapabilityResponseMsg";
	public static final String ROUTECAPABILITYRESPONSEMSG_FIRMNAME = "FirmName";
	public static final String ROUTECAPABILITYRESPONSEMSG_EDGESDATA = "EdgesData";

	// PREDICATE TicketBuyMsg
	public static final String TICKETBUYMSG = "TicketBuyMsg";
	public static final String TICKETBUYMSG_TICKETID = "TicketID";
	public static final String TICKETBUYMSG_COUNT = "Count";

	// PREDICATE TicketBuyResponseMsg
	public static final String TICKETBUYRESPONSEMSG = "TicketBuyResponseMsg";
	public static final String TICKETBUYRESPONSEMSG_TRANSACTIONSTATUS = "TransactionStatus";

	
	/**
	 * Constructor
	 */
	private TrainOntology() {
		// Basing on BasicOntology makes its STRING and INTEGER schemas available to getSchema
		// below.
		super(ONTOLOGY_NAME, BasicOntology.getInstance());

		try {
			
			// PREDICATE RouteCapabilityRequestMsg

			PredicateSchema routeCapabilityRequestMsgSchema = new PredicateSchema(ROUTECAPABILITYREQUESTMSG);
			// The class is registered before its slots are added, and JADE maps each slot to the
			// bean property of the same name on this class.
			this.add(routeCapabilityRequestMsgSchema, RouteCapabilityRequestMsg.class);

			routeCapabilityRequestMsgSchema.add(ROUTECAPABILITYREQUESTMSG_REQUESTID, getSchema(BasicOntology.STRING), ObjectSchema.MANDATORY);
			// Fields are declared as mandatory, i.e. they 
			// cannot be a null reference when an object of that class is exchanged
			// using this ontology

			// PREDICATE RouteCapabilityResponseMsg

			PredicateSchema routeCapabilityResponseMsgSchema = new PredicateSchema(ROUTECAPABILITYRESPONSEMSG);
			this.add(routeCapabilityResponseMsgSchema, RouteCapabilityResponseMsg.class);

			routeCapabilityResponseMsgSchema.add(ROUTECAPABILITYRESPONSEMSG_FIRMNAME, getSchema(BasicOntology.STRING), ObjectSchema.MANDATORY);
			routeCapabilityResponseMsgSchema.add(ROUTECAPABILITYRESPONSEMSG_EDGESDATA, getSchema(BasicOntology.STRING), ObjectSchema.MANDATORY);

			// PREDICATE TicketBuyMsg

			PredicateSchema ticketBuyMsgSchema = new PredicateSchema(TICKETBUYMSG);
			this.add(ticketBuyMsgSchema, TicketBuyMsg.class);			
			ticketBuyMsgSchema.add(TICKETBUYMSG_TICKETID, getSchema(BasicOntology.STRING), ObjectSchema.MANDATORY);
			// INTEGER maps to the int count field, so a buy message always carries a number.
			ticketBuyMsgSchema.add(TICKETBUYMSG_COUNT, getSchema(BasicOntology.INTEGER), ObjectSchema.MANDATORY);
			
			// PREDICATE TicketBuyResponseMsg
			PredicateSchema ticketBuyResponseMsgSchema = new PredicateSchema(TICKETBUYRESPONSEMSG);
			this.add(ticketBuyResponseMsgSchema, TicketBuyResponseMsg.class);			
			ticketBuyResponseMsgSchema.add(TICKETBUYRESPONSEMSG_TRANSACTIONSTATUS, getSchema(BasicOntology.STRING), ObjectSchema.MANDATORY);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
