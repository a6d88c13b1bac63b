import ip.ontology.RouteCapabilityRequestMsg;
import ip.ontology.RouteCapabilityResponseMsg;
import ip.ontology.TicketBuyMsg;
import ip.ontology.TicketBuyResponseMsg;
import ip.ontology.TrainOntology;

import jade.content.ContentElement;
import jade.content.ContentManager;
import jade.content.lang.Codec;
import jade.content.lang.sl.SLCodec;
import jade.content.onto.Ontology;
import jade.core.Agent;
import jade.core.behaviours.CyclicBehaviour;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.domain.FIPAException;
import jade.lang.acl.ACLMessage;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ticket seller agent represents a train company.
 * It loads its own timetable from a file,
 * registers with the DF service, and answers two message types:
 *   - RouteCapabilityRequestMsg  → sends back all edges it knows
 *   - TicketBuyMsg               → validates the path and confirms/refuses purchase
 */
public class TicketSellerAgent extends Agent {

    // The company's own timetable: node → list of edges going away from that node
    private Map<Integer, List<Edge>> graph = new HashMap<>();
    private String fileName = "";    // file id to load from data/ folder
    private String companyName = ""; // display name registered with DF

    private Ontology onto;
    private Codec codec;

    protected void setup() {
        System.out.println("[" + getLocalName() + "] Train seller started.");

        initOntology();

        // Expect two arguments: file name and company name
        Object[] args = getArguments();
        // Without a first argument, fileName stays "" and loadGraph tries to open "data/". That
        // fails, and the agent runs with an empty graph.
        if (args != null && args.length >= 1) fileName = (String) args[0];
        if (args != null && args.length >= 2)
            companyName = (String) args[1];
        else
            companyName = "train-company-" + getLocalName();

        loadGraph(fileName);

        // Register with DF so buyer agents can discover this seller
        try {
            DFAgentDescription dfd = new DFAgentDescription();
            dfd.setName(getAID());
            ServiceDescription sd = new ServiceDescription();
            sd.setType("ticket-seller");
            sd.setName(companyName);
            dfd.addServices(sd);
            // A failed registration is only printed. The agent still answers messages sent to it
            // directly.
            DFService.register(this, dfd);
        } catch (FIPAException e) {
            e.printStackTrace();
        }

        addBehaviour(new SellerCyclicBehavior());
    }

    protected void takeDown() {
        // Remove registration from DF so buyers no longer find this seller
        try {
            DFService.deregister(this);
        } catch (FIPAException e) {
            e.printStackTrace();
        }
        System.out.println("[" + getLocalName() + "] Deregistered and stopped.");
    }

    /**
     * Handles both types of incoming messages in one loop.
     */
    private class SellerCyclicBehavior extends CyclicBehaviour {
        public void action() {
            ContentManager cm = getContentManager();
            // The codec and ontology must be registered before extractContent can decode the
            // message content.
            cm.registerLanguage(codec);
            cm.registerOntology(onto);

            // Non-blocking: take the next message from the inbox
            ACLMessage msg = myAgent.receive();

            if (msg == null) {
                // block() returns at once. action() runs again when a new message arrives.
                block(); // Sleep until a new message arrives
                return;
            }

            try {
                ContentElement c = cm.extractContent(msg);

                if (c instanceof RouteCapabilityRequestMsg) {
                    handleCapabilityRequest(cm, msg);

                } else if (c instanceof TicketBuyMsg) {
                    handleTicketBuy(cm, msg, (TicketBuyMsg) c);

                } else {
                    // Messages of any other type are only logged, and the sender gets no reply.
                    System.out.println("[" + getLocalName() + "] Unknown message type.");
                }

            } catch (Exception ex) {
                // Content that cannot be decoded, and any error while handling a message, ends
                // here. No reply is sent to the sender.
                System.out.println("[" + getLocalName() + "] Ontology error: " + ex.getMessage());
            }
        }

        /** Serialize the whole graph to a string and send it to the buyer. */
        private void handleCapabilityRequest(ContentManager cm, ACLMessage msg) throws Exception {
            // Pack all edges into a compact string format
            StringBuilder sb = new StringBuilder();
            // Edges are joined with ";" and their fields with ",". For example:
            // "3,7,12.5,40,50;7,3,12.5,40,50". Each file line appears twice, once in each
            // direction.
            boolean first = true;
            for (List<Edge> edges : graph.values())
                for (Edge e : edges) {
                    if (!first) sb.append(";");
                    sb.append(e.from).append(",")
                            .append(e.to).append(",")
                            .append(e.cost).append(",")
                            .append(e.time).append(",")
                            .append(e.seats);
                    first = false;
                }

            RouteCapabilityResponseMsg resp = new RouteCapabilityResponseMsg();
            resp.setFirmName(companyName);
            resp.setEdgesData(sb.toString());

            ACLMessage reply = buildReply(msg); // INFORM reply to the same sender
            cm.fillContent(reply, resp);
            send(reply);

            // This count includes both directions, so a file of 10 lines reports 20 edges.
            System.out.println("[" + getLocalName() + "] Sent capabilities ("
                    + graph.values().stream().mapToInt(List::size).sum() + " edges).");
        }

        /**
         * Handle a ticket purchase.
         * Checks: path is valid edge-by-edge, and seats are available on all legs.
         * If ok, reduces available seats (== purchased count) and confirms.
         */
        private void handleTicketBuy(ContentManager cm, ACLMessage msg, TicketBuyMsg p) throws Exception {
            String ticketID = p.getTicketID();
            int count = p.getCount();

            // A ticket ID such as "3-7-12" becomes [3, 7, 12]. If any part is not a number, the
            // list comes back empty and the purchase is refused as an invalid route.
            List<Integer> path = parsePath(ticketID); // "3-7-12" → [3, 7, 12]
            boolean valid = isPathValid(path);
            // A count of zero or less is refused even on a valid path, and it is reported as
            // "failure-no-seats" rather than as an invalid route.
            boolean hasSeats = valid && count > 0 && hasEnoughSeats(path, count);

            String status;
            // Every leg is checked before any seat is deducted, so a refused purchase never leaves
            // some legs reduced and others untouched.
            if (valid && hasSeats) {
                deductSeats(path, count);
                status = "success";
                System.out.println("[" + getLocalName() + "] Sold "
                        + count + " ticket(s) for " + ticketID + ".");
            } else {
                status = !valid ? "failure-invalid-route" : "failure-no-seats";
                System.out.println("[" + getLocalName() + "] Purchase refused: " + status);
            }

            TicketBuyResponseMsg r = new TicketBuyResponseMsg();
            r.setTransactionStatus(status);

            ACLMessage reply = buildReply(msg);
            cm.fillContent(reply, r);
            send(reply);
        }

        /** Build an INFORM reply that points back to the original sender. */
        private ACLMessage buildReply(ACLMessage original) {
            ACLMessage reply = new ACLMessage(ACLMessage.INFORM);
            reply.setLanguage(codec.getName());
            reply.setOntology(onto.getName());
            // Copying the conversation ID and reply-with value lets the buyer match this reply to
            // its own request.
            reply.setConversationId(original.getConversationId());
            reply.setInReplyTo(original.getReplyWith());
            reply.addReceiver(original.getSender());
            return reply;
        }
    }

    public class Edge {
        public int from, to;
        public double cost; // Ticket price
        public int time;    // Travel duration
        public int seats;   // Remaining available seats

        public Edge(int from, int to, double cost, int time, int seats) {
            this.from = from;
            this.to = to;
            this.cost = cost;
            this.time = time;
            this.seats = seats;
        }
    }

    /** Parse "3-7-12" into [3, 7, 12]. Returns empty list on format error. */
    private List<Integer> parsePath(String ticketID) {
        List<Integer> path = new ArrayList<>();
        try {
            for (String part : ticketID.split("-"))
                path.add(Integer.parseInt(part.trim()));
        } catch (NumberFormatException e) {
            // Nodes parsed before the bad part are discarded, so the caller never sees a partial
            // path.
            return new ArrayList<>();
        }
        return path;
    }

    /** Returns true if every consecutive pair in the path corresponds to a real edge. */
    private boolean isPathValid(List<Integer> path) {
        // A path needs at least two nodes to contain a leg, so a single node or an empty list is
        // invalid.
        if (path.size() < 2) return false;
        for (int i = 0; i < path.size() - 1; i++)
            if (getEdge(path.get(i), path.get(i + 1)) == null)
                return false;
        return true;
    }

    /** Returns true if every leg has 'count' seats left for each time the path uses it. */
    private boolean hasEnoughSeats(List<Integer> path, int count) {
        Map<Edge, Integer> needed = new HashMap<>();
        for (int i = 0; i < path.size() - 1; i++) {
            Edge e = getEdge(path.get(i), path.get(i + 1));
            // getEdge can return null for a leg, so each one is checked here as well as in
            // isPathValid.
            if (e == null || e.seats < needed.merge(e, count, Integer::sum)) return false;
        }
        return true;
    }

    /** Subtract 'count' from the available seats on every leg of the path. */
    private void deductSeats(List<Integer> path, int count) {
        for (int i = 0; i < path.size() - 1; i++) {
            Edge e = getEdge(path.get(i), path.get(i + 1));
            // This cannot go below zero, because hasEnoughSeats has already confirmed every leg
            // holds count seats for each time it appears in the path.
            if (e != null) e.seats -= count;
        }
    }

    /** Find the Edge from node 'from' going to node 'to', or null if none. */
    private Edge getEdge(int from, int to) {
        List<Edge> edges = graph.get(from);
        if (edges == null) return null;
        for (Edge e : edges)
            if (e.to == to) return e;
        return null;
    }

    /** Sum the costs of all legs in the path. */
    private double pathCost(List<Integer> path) {
        double sum = 0;
        for (int i = 0; i < path.size() - 1; i++) {
            Edge e = getEdge(path.get(i), path.get(i + 1));
            if (e != null) sum += e.cost;
        }
        return sum;
    }

    /**
     * Load edges from CSV file in the data/ directory.
     * Format: from,to,cost,time[,seats]  — seats is optional (defaults to 50).
     * Edges are loaded both ways (bidirectional).
     */
    private void loadGraph(String fileName) {
        try (BufferedReader br = new BufferedReader(new FileReader("data/" + fileName))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] p = line.split(",");
                // A line with fewer than four fields, or a field that is not a number, throws
                // here. The exception ends the load, but edges from earlier lines stay in the
                // graph.
                int from = Integer.parseInt(p[0].trim());
                int to = Integer.parseInt(p[1].trim());
                double cost = Double.parseDouble(p[2].trim());
                int time = Integer.parseInt(p[3].trim());
                // If the fifth field is absent, the leg starts with 50 seats.
                int seats = p.length > 4 ? Integer.parseInt(p[4].trim()) : 50;

                // Each direction gets its own Edge object, so each keeps its own seat count.
                // Buying 3 to 7 leaves the seats on 7 to 3 unchanged.
                graph.computeIfAbsent(from, k -> new ArrayList<>())
                        .add(new Edge(from, to, cost, time, seats));
                graph.computeIfAbsent(to, k -> new ArrayList<>())
                        .add(new Edge(to, from, cost, time, seats));
            }
            System.out.println("[" + getLocalName() + "] Loaded graph from " + fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initOntology() {
        onto = TrainOntology.getInstance();
        codec = new SLCodec();
    }
}
