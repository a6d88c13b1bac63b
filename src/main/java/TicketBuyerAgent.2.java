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
import jade.content.onto.OntologyException;
import jade.core.AID;
import jade.core.behaviours.CyclicBehaviour;
import jade.core.behaviours.WakerBehaviour;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.domain.FIPAException;
import jade.gui.GuiAgent;
import jade.gui.GuiEvent;
import jade.lang.acl.ACLMessage;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TicketBuyerAgent extends GuiAgent {

    private final String stationsFilePath = "data/stations.txt";

    // Map: ID -> Name
    // Provides fast lookup when converting IDs to human-readable names for the GUI.
    private Map<Integer, String> stopIdToName = new HashMap<>();

    // Reverse map: Name -> ID, built from the same stations file.
    private Map<String, Integer> stopNameToId = new HashMap<>();

    private int homeStationId = 0;

    private GUI gui;
    private Ontology onto;
    private Codec codec;

    // Search state
    private boolean searching = false;
    private int expectedCapabilities = 0;
    private int receivedCapabilities = 0;

    // sellerName -> sellerAID (saved during capability discovery to direct TicketBuyMsg messages)
    private Map<String, AID> sellerAIDs = new HashMap<>();

    // Combined graph: fromStopId -> list of edges from all sellers
    // Used by Dijkstra to find cross-seller paths (A -> B via A, then B -> D via B)
    private Map<Integer, List<CombinedEdge>> combinedGraph = new HashMap<>();

    private int searchDestId;
    private String searchOptimType;

    // key -> list of TicketLeg (one leg per seller involved in the path)
    // key is shown in the GUI and used to look up the purchase. Format: "A:1-2-3|B:3-4-5"
    private Map<String, List<TicketLeg>> ticketOptions = new HashMap<>();

    // Active purchase state (sequential: buy leg 1, on success buy leg 2, etc.)
    private List<TicketLeg> activePurchase = null;
    private int activeLegIndex = 0;
    private int activeCount = 0;
    private long buySentAt = 0;

    // Timeout to proceed with available responses after this delay (3 s).
    // Prevents the buyer from hanging forever if a seller is offline.
    // Non-responding sellers are warned to the user so they know routes may be incomplete,
    // but must be started before searching to be included in results.
    private static final long SEARCH_TIMEOUT_MS = 3000;
    private WakerBehaviour searchTimeout;

    // Edge in the combined multi-seller graph
    static class CombinedEdge {
        int from, to;
        double cost;
        int time;
        int seats;           // available seats on this edge
        String sellerName;

        CombinedEdge(int from, int to, double cost, int time, int seats, String sellerName) {
            this.from = from;
            this.to = to;
            this.cost = cost;
            this.time = time;
            this.seats = seats;
            this.sellerName = sellerName;
        }
    }

    // One leg of a purchase: buys tickets from a single seller
    static class TicketLeg {
        AID sellerAID;
        String sellerName;
        List<Integer> stationPath;
        double cost;
        int time;
        int minSeats;   // minimum seats across all edges in this leg

        TicketLeg(AID sellerAID, String sellerName, List<Integer> stationPath, double cost, int time, int minSeats) {
            this.sellerAID = sellerAID;
            this.sellerName = sellerName;
            this.stationPath = stationPath;
            this.cost = cost;
            this.time = time;
            this.minSeats = minSeats;
        }

        // Station-ID path ("1-2-3") sent as ticketID in TicketBuyMsg
        String getTicketID() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < stationPath.size(); i++) {
                if (i > 0) sb.append("-");
                sb.append(stationPath.get(i));
            }
            return sb.toString();
        }
    }

    @Override
    protected void setup() {
        // The first argument, if given, is the numeric starting station; a value that is not a
        // number throws here.
        Object[] args = getArguments();
        if (args != null && args.length >= 1) {
            homeStationId = Integer.parseInt((String) args[0]);
        }

        // Stations must load before the GUI is built because the GUI receives the name map.
        loadStations();
        initOntology();

        gui = new GUI(this, stopIdToName, homeStationId);
        gui.setVisible(true);

        addBehaviour(new BuyerCyclicBehavior());
    }

    @Override
    protected void onGuiEvent(GuiEvent ev) {
        switch (ev.getType()) {
            case 0: // SEARCH
                // Only one search runs at a time because the counters and graph are shared per
                // search.
                if (searching) {
                    gui.appendResult("Search already in progress, please wait.\n\n");
                    break;
                }
                searchDestId = (int) ev.getParameter(0);
                searchOptimType = (String) ev.getParameter(1);
                // Rejected before querying, since findOptimalPath would otherwise return an empty
                // route.
                if (searchDestId == homeStationId) {
                    gui.appendResult("Destination is the same as current location.\n\n");
                    break;
                }
                queryAllSellers();
                break;
            case 1: { // BUY
                String ticketID = (String) ev.getParameter(0);
                // The count is not checked here and is passed unchanged to every leg of the
                // purchase.
                int count = (int) ev.getParameter(1);
                startPurchase(ticketID, count);
                break;
            }
        }
    }

    // Discover all sellers via DF and request route capabilities from each
    private void queryAllSellers() {
        try {
            DFAgentDescription dfd = new DFAgentDescription();
            ServiceDescription sd  = new ServiceDescription();
            sd.setType("ticket-seller");
            dfd.addServices(sd);

            DFAgentDescription[] results = DFService.search(this, dfd);
            System.out.println("[" + getLocalName() + "] Found " + results.length + " seller(s).");

            if (results.length == 0) {
                gui.appendResult("No train operators found. Make sure sellers are running.\n\n");
                return;
            }

            // Search state is reset only once at least one seller exists, so a failed lookup
            // leaves previous results in place.
            searching = true;
            expectedCapabilities = results.length;
            receivedCapabilities = 0;
            sellerAIDs.clear();
            combinedGraph.clear();
            ticketOptions.clear();

            gui.clearResults();
            gui.resetTicketIDs();

            ContentManager cm = getContentManager();
            cm.registerLanguage(codec);
            cm.registerOntology(onto);

            for (DFAgentDescription dfad : results) {
                RouteCapabilityRequestMsg msg = new RouteCapabilityRequestMsg();
                // The id comes from the clock in milliseconds, so requests sent within the same
                // millisecond get the same id.
                msg.setRequestId("search-" + System.currentTimeMillis());

                ACLMessage request = new ACLMessage(ACLMessage.INFORM);
                request.setLanguage(codec.getName());
                request.setOntology(onto.getName());
                request.addReceiver(dfad.getName());
                cm.fillContent(request, msg);
                send(request);
            }

            // Fallback: if not all sellers respond within 3 s, show results from those who have.
            // Non-responding sellers (e.g. offline) are warned to the user so the limitation is obvious.
            // They simply won't appear in routes — start them before searching to be included.
            // The previous search's timer is still waiting when every seller answered it, so it is
            // stopped here and cannot end this search early.
            if (searchTimeout != null) searchTimeout.stop();
            addBehaviour(searchTimeout = new WakerBehaviour(this, SEARCH_TIMEOUT_MS) {
                @Override
                protected void onWake() {
                    if (searching) {
                        System.out.println("[" + getLocalName() + "] Search timeout — proceeding with "
                            + receivedCapabilities + "/" + expectedCapabilities + " response(s).");
                        // The gap between expected and received is reported as the number of
                        // silent operators, e.g. 3 expected and 2 received gives 1.
                        int missing = expectedCapabilities - receivedCapabilities;
                        gui.appendResult("Warning: " + missing + " operator(s) did not respond (offline?) " +
                            "— showing available routes.\n\n");
                        computeAndDisplayRoutes();
                    }
                }
            });

        } catch (FIPAException | Codec.CodecException | OntologyException e) {
            e.printStackTrace();
        }
    }

    // Called by the GUI buy event to start a purchase
    private void startPurchase(String ticketID, int count) {
        // Keys are only valid for the latest search; each new search clears ticketOptions.
        List<TicketLeg> legs = ticketOptions.get(ticketID);
        if (legs == null || legs.isEmpty()) {
            gui.appendResult("Unknown ticket key: " + ticketID + "\n\n");
            return;
        }
        // Replies carry no purchase id, so a second purchase waits while the seller of the first
        // may still answer. One silent for SEARCH_TIMEOUT_MS is taken as offline, as in a search.
        if (activePurchase != null && System.currentTimeMillis() - buySentAt < SEARCH_TIMEOUT_MS) {
            gui.appendResult("Purchase already in progress, please wait.\n\n");
            return;
        }
        activePurchase = legs;
        activeLegIndex = 0;
        activeCount = count;
        // Legs are bought one at a time; the next leg is sent only after handleBuyResponse sees
        // success for the current one.
        sendBuyForCurrentLeg();
    }

    // Send TicketBuyMsg for the current leg of activePurchase
    private void sendBuyForCurrentLeg() {
        TicketLeg leg = activePurchase.get(activeLegIndex);

        ContentManager cm = getContentManager();
        cm.registerLanguage(codec);
        cm.registerOntology(onto);

        TicketBuyMsg msg = new TicketBuyMsg();
        msg.setTicketID(leg.getTicketID());
        msg.setCount(activeCount);

        try {
            ACLMessage buy = new ACLMessage(ACLMessage.INFORM);
            buy.setLanguage(codec.getName());
            buy.setOntology(onto.getName());
            buy.addReceiver(leg.sellerAID);
            cm.fillContent(buy, msg);
            send(buy);
            buySentAt = System.currentTimeMillis();
            System.out.println("[" + getLocalName() + "] Buying leg " + (activeLegIndex + 1) +
                " from " + leg.sellerName + " [" + leg.getTicketID() + "]");
        } catch (Exception e) {
            System.out.println("[" + getLocalName() + "] Error sending buy: " + e.getMessage());
        }
    }

    // Cyclic behavior - receives RouteCapabilityResponseMsg and TicketBuyResponseMsg
    private class BuyerCyclicBehavior extends CyclicBehaviour {
        @Override
        public void action() {
            ContentManager cm = getContentManager();
            cm.registerLanguage(codec);
            cm.registerOntology(onto);

            // Nothing is filtered by sender or performative; every message is decoded against the
            // shared codec and ontology.
            ACLMessage msg = myAgent.receive();
            if (msg == null) { block(); return; }

            try {
                ContentElement ce = cm.extractContent(msg);

                if (ce instanceof RouteCapabilityResponseMsg) {
                    handleCapabilityResponse((RouteCapabilityResponseMsg) ce, msg.getSender());

                } else if (ce instanceof TicketBuyResponseMsg) {
                    handleBuyResponse((TicketBuyResponseMsg) ce);

                } else {
                    System.out.println("[" + getLocalName() + "] Unknown message ignored.");
                }
            } catch (Exception e) {
                System.out.println("[" + getLocalName() + "] Parse error: " + e.getMessage());
            }
        }
    }

    // Merge edges from this seller into combinedGraph; compute best routes when all responded
    private void handleCapabilityResponse(RouteCapabilityResponseMsg msg, AID sellerAID) {
        String sellerName = msg.getFirmName();
        String edgesData  = msg.getEdgesData();

        // Stores each responder's AID under its firm name so purchase legs can be sent straight to
        // the right seller. A later reply with the same name replaces the earlier AID.
        sellerAIDs.put(sellerName, sellerAID);

        if (edgesData != null && !edgesData.isEmpty()) {
            for (String ep : edgesData.split(";")) {
                String[] pp = ep.split(",");
                if (pp.length >= 5) {
                    int from  = Integer.parseInt(pp[0].trim());
                    int to    = Integer.parseInt(pp[1].trim());
                    double cost = Double.parseDouble(pp[2].trim());
                    int time  = Integer.parseInt(pp[3].trim());
                    int seats = Integer.parseInt(pp[4].trim());
                    // Sold-out edges are dropped here, so no route ever includes them. Entries
                    // with fewer than five fields are skipped silently; a non-numeric field throws
                    // and the caller logs it as a parse error.
                    if (seats > 0) {
                        combinedGraph
                            .computeIfAbsent(from, k -> new ArrayList<>())
                            .add(new CombinedEdge(from, to, cost, time, seats, sellerName));
                    }
                }
            }
        }

        // The count is raised even when a reply has no usable edges, so an empty reply still
        // counts toward completion.
        receivedCapabilities++;
        System.out.println("[" + getLocalName() + "] Received capabilities from " + sellerName +
            " (" + receivedCapabilities + "/" + expectedCapabilities + ")");

        // searching is checked so a reply arriving after the timeout has already displayed results
        // does not trigger a second display.
        if (receivedCapabilities >= expectedCapabilities && searching) {
            computeAndDisplayRoutes();
        }
    }

    // Compute best route (Dijkstra on combined graph) + per-seller direct routes
    private void computeAndDisplayRoutes() {
        // Cleared first so that whichever trigger comes second, the timeout or the last reply,
        // finds searching false and does nothing.
        searching = false;
        int src = homeStationId;
        int dst = searchDestId;
        boolean byCost = searchOptimType.equalsIgnoreCase("cost");

        String srcName = stopIdToName.getOrDefault(src, "Station " + src);
        String dstName = stopIdToName.getOrDefault(dst, "Station " + dst);

        gui.appendResult("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
        gui.appendResult("Search: " + srcName + " → " + dstName +
            "  [optimize by " + searchOptimType + "]\n\n");

        // 1 - Best combined route (Dijkstra, may use multiple sellers)
        List<CombinedEdge> bestPath = findOptimalPath(src, dst, byCost, null);
        if (bestPath != null) {
            registerAndDisplay(bestPath, usesMultipleSellers(bestPath)
                ? "Best Combined Route (transfer included)"
                : "Best Route");
        } else {
            gui.appendResult("No route found between " + srcName + " and " + dstName + ".\n\n");
        }

        // 2 - Per-seller direct routes (skips duplicates already shown above)
        for (String sellerName : new TreeSet<>(sellerAIDs.keySet())) {
            List<CombinedEdge> sellerPath = findOptimalPath(src, dst, byCost, sellerName);
            if (sellerPath != null) {
                // The key is built before display so a single-seller route identical to the best
                // route is not shown twice.
                String key = buildKey(decomposePath(sellerPath));
                if (!ticketOptions.containsKey(key)) {
                    registerAndDisplay(sellerPath, sellerName + " Direct");
                }
            } else {
                gui.appendResult("  " + sellerName + ": No direct route available.\n\n");
            }
        }

        gui.appendResult("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n\n");
    }

    // Register ticket key and display the route in the GUI results area
    private void registerAndDisplay(List<CombinedEdge> path, String label) {
        List<TicketLeg> legs = decomposePath(path);
        if (legs.isEmpty()) return;

        String key = buildKey(legs);
        // A route with the same key as an earlier one overwrites it, so each key maps to exactly
        // one list of legs.
        ticketOptions.put(key, legs);

        double totalCost = legs.stream().mapToDouble(l -> l.cost).sum();
        int totalTime    = legs.stream().mapToInt(l -> l.time).sum();
        // The whole-route seat count is the smallest leg minimum, e.g. legs with 5 and 2 seats
        // give 2.
        int minSeats     = legs.stream().mapToInt(l -> l.minSeats).min().orElse(0);

        StringBuilder sb = new StringBuilder();
        sb.append("[ ").append(label).append(" ]\n");

        for (int i = 0; i < legs.size(); i++) {
            TicketLeg leg = legs.get(i);
            sb.append("  Leg ").append(i + 1).append(" (").append(leg.sellerName).append("): ");
            for (int j = 0; j < leg.stationPath.size(); j++) {
                if (j > 0) sb.append(" → ");
                sb.append(stopIdToName.getOrDefault(leg.stationPath.get(j),
                    "S" + leg.stationPath.get(j)));
            }
            sb.append("\n");
            sb.append("    Cost: ").append(String.format("%.1f", leg.cost)).append(" EUR");
            sb.append("  |  Duration: ").append(leg.time).append(" min");
            sb.append("  |  Seats available: ").append(leg.minSeats).append("\n");
        }

        sb.append("  Total: ").append(String.format("%.1f", totalCost)).append(" EUR");
        sb.append("  |  ").append(totalTime).append(" min");
        sb.append("  |  ").append(minSeats).append(" seats\n");
        sb.append("  Ticket ID: ").append(key).append("\n\n");

        gui.appendResult(sb.toString());
        gui.addTicketID(key);
    }

    // Dijkstra over the combined graph.
    // Only edges with seats > 0 are traversable. If onlySeller is non-null, restricts to that seller.
    private List<CombinedEdge> findOptimalPath(int src, int dst, boolean byCost, String onlySeller) {
        // Same source and destination yields an empty path, not null; decomposePath then returns
        // no legs and registerAndDisplay shows nothing.
        if (src == dst) return new ArrayList<>();

        // Candidate nodes = union of all endpoints in the filtered graph
        Set<Integer> nodes = new HashSet<>();
        for (List<CombinedEdge> edges : combinedGraph.values()) {
            for (CombinedEdge e : edges) {
                // A null onlySeller means every seller's edges are used, which is what allows
                // transfers between sellers.
                if (onlySeller != null && !onlySeller.equals(e.sellerName)) continue;
                nodes.add(e.from);
                nodes.add(e.to);
            }
        }
        nodes.add(src);
        nodes.add(dst);

        Map<Integer, Double> dist = new HashMap<>();
        Map<Integer, CombinedEdge> prev = new HashMap<>();
        Set<Integer> done = new HashSet<>();

        for (int n : nodes) dist.put(n, Double.MAX_VALUE);
        dist.put(src, 0.0);

        while (true) {
            int u = -1;
            double minDist = Double.MAX_VALUE;
            for (int n : dist.keySet()) {
                if (!done.contains(n) && dist.get(n) < minDist) {
                    minDist = dist.get(n);
                    u = n;
                }
            }
            // Stopping as soon as dst is the cheapest unfinished node is sound because weights are
            // non-negative; u == -1 means every remaining node is unreachable (distance still
            // MAX_VALUE).
            if (u == -1 || u == dst) break;
            done.add(u);

            for (CombinedEdge e : combinedGraph.getOrDefault(u, new ArrayList<>())) {
                if (onlySeller != null && !onlySeller.equals(e.sellerName)) continue;
                // Edges are only stored when seats > 0 at merge time, so this skip never fires on
                // data built by handleCapabilityResponse.
                if (e.seats <= 0) continue;   // edge has no available seats, skip
                // Time is widened to double so cost and time searches share the same distance map.
                double w = byCost ? e.cost : (double) e.time;
                double nd = dist.get(u) + w;
                // Nodes first seen here still get MAX_VALUE via getOrDefault, so edges to stations
                // outside the node set still relax correctly.
                if (nd < dist.getOrDefault(e.to, Double.MAX_VALUE)) {
                    dist.put(e.to, nd);
                    prev.put(e.to, e);
                }
            }
        }

        // No predecessor for dst means it was never relaxed, so it is unreachable under the
        // current seller filter; callers treat null as "no route".
        if (!prev.containsKey(dst)) return null;

        List<CombinedEdge> path = new ArrayList<>();
        Integer cur = dst;
        // Walks predecessor edges backwards from dst, inserting at the front so the returned list
        // runs src to dst.
        while (!cur.equals(src)) {
            CombinedEdge e = prev.get(cur);
            if (e == null) return null;
            path.add(0, e);
            cur = e.from;
        }
        return path;
    }

    // Group a combined path into TicketLegs, one per consecutive seller run
    private List<TicketLeg> decomposePath(List<CombinedEdge> path) {
        List<TicketLeg> legs = new ArrayList<>();
        if (path == null || path.isEmpty()) return legs;

        String curSeller = null;
        AID    curAID    = null;
        List<Integer> stops = new ArrayList<>();
        double totalCost = 0;
        int    totalTime = 0;
        int    minSeats  = Integer.MAX_VALUE;

        for (CombinedEdge e : path) {
            // A new leg starts whenever the seller changes, so A,A,B,A becomes three legs. Each
            // leg's first stop is the previous leg's last stop, e.g. A:1-2-3 then B:3-4.
            if (!e.sellerName.equals(curSeller)) {
                if (curSeller != null) {
                    legs.add(new TicketLeg(curAID, curSeller,
                        new ArrayList<>(stops), totalCost, totalTime, minSeats));
                }
                curSeller = e.sellerName;
                // Leg AIDs come from sellerAIDs, which is filled when each capability reply
                // arrives, so every seller in the graph has an entry.
                curAID    = sellerAIDs.get(e.sellerName);
                stops     = new ArrayList<>();
                stops.add(e.from);
                totalCost = 0;
                totalTime = 0;
                minSeats  = Integer.MAX_VALUE;
            }
            stops.add(e.to);
            totalCost += e.cost;
            totalTime += e.time;
            minSeats   = Math.min(minSeats, e.seats);
        }

        // Flushes the final run; the loop only emits a leg when the next seller differs.
        if (curSeller != null) {
            legs.add(new TicketLeg(curAID, curSeller,
                new ArrayList<>(stops), totalCost, totalTime, minSeats));
        }
        return legs;
    }

    // Returns true when the path crosses more than one seller
    private boolean usesMultipleSellers(List<CombinedEdge> path) {
        if (path == null || path.isEmpty()) return false;
        String first = path.get(0).sellerName;
        for (CombinedEdge e : path) {
            if (!e.sellerName.equals(first)) return true;
        }
        return false;
    }

    // Build a unique key from a list of legs: "A:1-2-3|B:3-4-5"
    private String buildKey(List<TicketLeg> legs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < legs.size(); i++) {
            if (i > 0) sb.append("|");
            sb.append(legs.get(i).sellerName).append(":").append(legs.get(i).getTicketID());
        }
        return sb.toString();
    }

    // Handle purchase response - advance to next leg or report completion.
    // After the full route is bought (all legs confirmed), updates homeStationId to the destination
    // so subsequent searches start from where the user has travelled to.
    // On failure resets activePurchase so the user can retry.
    private void handleBuyResponse(TicketBuyResponseMsg msg) {
        // Buy replies that arrive with no purchase in progress are ignored.
        if (activePurchase == null) return;

        String status = msg.getTransactionStatus();
        // The reply is assumed to belong to the current leg, since there is no identifier tying it
        // to a particular request.
        TicketLeg leg = activePurchase.get(activeLegIndex);

        if (status.equalsIgnoreCase("success")) {
            activeLegIndex++;
            if (activeLegIndex < activePurchase.size()) {
                // More legs to buy
                sendBuyForCurrentLeg();
            } else {
                // Full purchase complete - move user to destination and clear old state
                homeStationId = leg.stationPath.get(leg.stationPath.size() - 1);
                gui.clearResults();      // clear search display
                gui.resetTicketIDs();    // remove old ticket options
                gui.appendResult("Purchase SUCCESSFUL!\n");
                for (int i = 0; i < activePurchase.size(); i++) {
                    TicketLeg l = activePurchase.get(i);
                    gui.appendResult("  Leg " + (i + 1) + " (" + l.sellerName + "): " +
                        formatPath(l.stationPath) + " — " + String.format("%.1f", l.cost) + " EUR\n");
                }
                String newLoc = stopIdToName.getOrDefault(homeStationId, "Station " + homeStationId);
                gui.appendResult("\nYou are now in: " + newLoc + "\n\n");
                gui.updateCurrentLocation(homeStationId);
                activePurchase = null;
            }
        } else {
            gui.clearResults();
            gui.appendResult("Purchase FAILED on leg " + (activeLegIndex + 1) +
                " (" + leg.sellerName + "): " + status + "\n\n");
            // A failure drops the whole purchase, including any legs already confirmed; nothing is
            // undone with the seller.
            activePurchase = null;
        }
    }

    // Format a list of node IDs as "Name -> Name -> Name" for display
    private String formatPath(List<Integer> path) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < path.size(); i++) {
            if (i > 0) sb.append(" → ");
            sb.append(stopIdToName.getOrDefault(path.get(i), "S" + path.get(i)));
        }
        return sb.toString();
    }

    private void initOntology() {
        onto  = TrainOntology.getInstance();
        codec = new SLCodec();
    }

    private void loadStations() {
        try (BufferedReader reader = new BufferedReader(new java.io.FileReader(stationsFilePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is expected as "id,name". Any bad line throws and stops loading,
                // keeping only the stations read before it.
                String[] parts = line.split(",");
                int    id   = Integer.parseInt(parts[0].trim());
                String name = parts[1].trim();
                stopIdToName.put(id, name);
                stopNameToId.put(name, id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
