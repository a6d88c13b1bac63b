/*
 * Lets a user search train connections across every registered ticket seller and buy the chosen
 * one leg by leg, as a JADE agent driven by a GUI. A search looks up sellers in the directory,
 * asks each for its route edges, merges the replies into one graph, and when all have answered or
 * a three-second timer fires, runs Dijkstra for the best overall route and for each seller alone,
 * listing each result under a ticket key. Buying a key sends one buy message per leg, in order,
 * each only after the previous leg succeeded. All replies arrive through one cyclic behaviour that
 * dispatches on content type, and the steps share state through the agent's fields.
 */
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

/**
 * JADE Agent reprezentujący klienta kupującego bilety.
 * Wykorzystuje komunikację GuiAgent do interakcji z wbudowanym GUI.
 */
public class TicketBuyerAgent extends GuiAgent {

    // Plik ze stacjami
    private final String stationsFilePath = "data/stations.txt";
    /**
     * Station id to display name, filled by loadStations from one "id,name" line per station;
     * lookups fall back to a generated label when an id is missing.
     */
    private Map<Integer, String> stopIdToName = new HashMap<>();
    private Map<String, Integer> stopNameToId = new HashMap<>();

    // Obecna stacja = stacja docelowa z ostatniego zakupu (domyślnie 0)
    private int homeStationId = 0;

    /**
     * Created in setup with the station map and home station; results text goes through static GUI
     * calls, ticket keys through this instance.
     */
    private GUI gui;
    /**
     * Ontology and SL codec are set once in setup and registered with the content manager before
     * every encode or decode.
     */
    private Ontology onto;
    private Codec codec;

    // ======================================================
    //  MULTI-SELLER STATE
    // ======================================================

    static class CombinedEdge {
        /**
         * One directed, seller-specific hop taken from a capability reply; seats is the free seat
         * count the seller reported.
         */
        int from, to, time, seats; double cost; String sellerName;
        /**
         * Arguments come as from, to, cost, time, seats, seller, so cost precedes time here,
         * unlike the field order.
         */
        CombinedEdge(int f, int t, double c, int ti, int s, String sl) {
            from=f; to=t; cost=c; time=ti; seats=s; sellerName=sl;
        }
    }

    /** Reprezentuje jeden etap podróży z jednym przewoźnikiem */
    static class TicketLeg {
        /**
         * A run of consecutive hops sold by one seller: stationPath lists every station passed,
         * cost and time are sums, and minSeats is the smallest seat count on any hop.
         */
        AID sellerAID; String sellerName; List<Integer> stationPath; double cost; int time, minSeats;
        TicketLeg(AID aid, String name, List<Integer> path, double c, int t, int s) {
            sellerAID=aid; sellerName=name; stationPath=path; cost=c; time=t; minSeats=s;
        }
        /**
         * Joins the station ids with "-", so a path [1, 2, 3] gives "1-2-3"; this string is what
         * the seller receives as the ticket ID.
         */
        String getTicketID() {
            StringBuilder sb = new StringBuilder();
            for (int i=0; i<stationPath.size(); i++) {
                if (i>0) sb.append("-");
                sb.append(stationPath.get(i));
            }
            return sb.toString();
        }
    }

    /**
     * True from sending the capability requests until routes are computed; it blocks a second
     * search and keeps the timer and late replies from computing routes twice.
     */
    private boolean searching         = false;
    /**
     * Number of sellers asked in the current search; routes are computed once receivedCapabilities
     * reaches it.
     */
    private int     expectedCapabilities = 0;
    private int     receivedCapabilities = 0;

    /**
     * Firm name from each capability reply mapped to the sender, so decomposePath can address each
     * leg's buy message.
     */
    private Map<String, AID>                   sellerAIDs  = new HashMap<>();
    /**
     * Adjacency list keyed by departure station, merged from every seller's reply; only hops with
     * free seats are stored.
     */
    private Map<Integer, List<CombinedEdge>>   combinedGraph = new HashMap<>();

    /**
     * Destination and "time" or "cost" choice of the current search, read later by
     * computeAndDisplayRoutes, which may run from a reply or from the timer.
     */
    private int    searchDestId;
    private String searchOptimType;

    // ticketKey => lista legów
    private Map<String, List<TicketLeg>> ticketOptions = new HashMap<>();

    // Aktywny zakup
    private List<TicketLeg> activePurchase  = null;
    /**
     * Position in activePurchase of the leg whose buy reply is awaited; it advances only on
     * success.
     */
    private int             activeLegIndex  = 0;
    /**
     * Ticket count requested by the user, sent unchanged for every leg.
     */
    private int             activeCount     = 0;
    /**
     * Send time of the latest leg's buy message, used by startPurchase to tell a pending purchase
     * from one whose seller stopped answering.
     */
    private long            buySentAt       = 0;

    // ======================================================
    //  SETUP
    // ======================================================

    private static final long SEARCH_TIMEOUT_MS = 3000;
    /**
     * Timer of the most recent search, kept so a new search can stop it.
     */
    private WakerBehaviour searchTimeout;

    @Override
    protected void setup() {
        // An optional first argument sets the starting station id; without it the agent starts at
        // station 0.
        Object[] args = getArguments();
        if (args != null && args.length >= 1) {
            homeStationId = Integer.parseInt((String) args[0]);
        }
        loadStations();
        initOntology();
        // Stations must be loaded before the GUI is built, because it is given the id-to-name map.
        gui = new GUI(this, stopIdToName, homeStationId);
        gui.setVisible(true);
        // The receiving behaviour handles every reply, so it must exist before any search or
        // purchase sends messages.
        addBehaviour(new BuyerCyclicBehavior());
    }

    // ======================================================
    //  OBSŁUGA ZDARZEŃ GUI
    // ======================================================

    @Override
    protected void onGuiEvent(GuiEvent event) {
        int cmd = event.getType();
        // Event type 0 is a search request and type 1 a purchase request; other types are ignored.
        if (cmd == 0) {
            // Szukaj ofert: params = [destId, "time"|"cost"]
            if (searching) {
                GUI.appendResult("Search already in progress, please wait.\n\n");
                return;
            }
            // Search parameters are stored in fields before sending requests, since the route
            // computation runs later when the replies or the timer arrive.
            searchDestId    = (Integer) event.getParameter(0);
            searchOptimType = (String)  event.getParameter(1);
            // Searching from a station to itself is refused here; findOptimalPath would return an
            // empty path and nothing would be listed.
            if (searchDestId == homeStationId) {
                GUI.appendResult("Destination is the same as current location.\n\n");
                return;
            }
            queryAllSellers();

        } else if (cmd == 1) {
            // Kup ticket: params = [ticketKey, count]
            String ticketKey = (String) event.getParameter(0);
            // The count must arrive as an Integer object; a different type would fail the cast.
            int    count     = (Integer) event.getParameter(1);
            startPurchase(ticketKey, count);
        }
    }

    // ======================================================
    //  ZAPYTANIE DO WSZYSTKICH PRZEWOŹNIKÓW
    // ======================================================

    private void queryAllSellers() {
        try {
            DFAgentDescription template = new DFAgentDescription();
            ServiceDescription sd = new ServiceDescription();
            sd.setType("ticket-seller");
            template.addServices(sd);
            // Asks the directory for every agent registered with service type "ticket-seller";
            // each found agent gets one capability request.
            DFAgentDescription[] result = DFService.search(this, template);
            System.out.println("[" + getLocalName() + "] Found " + result.length + " seller(s).");

            // With no sellers the search state is left untouched, so searching stays false and a
            // new search can start at once.
            if (result.length == 0) {
                GUI.appendResult("No train operators found. Make sure sellers are running.\n\n");
                return;
            }

            // Counters and maps are reset only after at least one seller is found, so the previous
            // results stay shown when none is.
            searching = true;
            expectedCapabilities = result.length;
            receivedCapabilities = 0;
            // Clearing ticketOptions makes keys from earlier searches unknown to startPurchase.
            sellerAIDs.clear();
            combinedGraph.clear();
            ticketOptions.clear();

            GUI.clearResults();
            gui.resetTicketIDs();

            // Codec and ontology must be registered before fillContent can encode the request in
            // SL with the train ontology.
            ContentManager cm = getContentManager();
            cm.registerLanguage(codec);
            cm.registerOntology(onto);

            for (DFAgentDescription dfd : result) {
                RouteCapabilityRequestMsg req = new RouteCapabilityRequestMsg();
                // Every seller in this search gets a request id built from the current time in
                // milliseconds; replies are matched by content type, not by this id.
                req.setRequestId("search-" + System.currentTimeMillis());
                ACLMessage msg = new ACLMessage(ACLMessage.INFORM);
                msg.setLanguage(codec.getName());
                msg.setOntology(onto.getName());
                msg.addReceiver(dfd.getName());
                cm.fillContent(msg, req);
                send(msg);
            }

            // Zabezpiecznienie - jeśli któryś seller jest offline, nie blokuj na zawsze
            // Po SEARCH_TIMEOUT_MS oblicz trasy z tym co dostaliśmy
            // The previous search's timer is still waiting when every seller answered it, so it is
            // stopped here and cannot end this search early.
            if (searchTimeout != null) searchTimeout.stop();
            // Fires once after three seconds; if some sellers have not answered by then, routes
            // are computed from the replies already merged.
            addBehaviour(searchTimeout = new WakerBehaviour(this, SEARCH_TIMEOUT_MS) {
                @Override
                protected void onWake() {
                    // The flag is false if all replies already arrived and routes were computed,
                    // so the timer then does nothing.
                    if (searching) {
                        System.out.println("[" + getLocalName() + "] Search timeout — proceeding with "
                            + receivedCapabilities + "/" + expectedCapabilities + " response(s).");
                        GUI.appendResult("Warning: " + (expectedCapabilities - receivedCapabilities)
                            + " operator(s) did not respond (offline?) — showing available routes.\n\n");
                        computeAndDisplayRoutes();
                    }
                }
            });

        } catch (FIPAException | Codec.CodecException | OntologyException e) {
            e.printStackTrace();
        }
    }

    // ======================================================
    //  ZAKUP
    // ======================================================

    private void startPurchase(String ticketKey, int count) {
        // Keys come from the latest search's registered routes; a key typed by hand or from an
        // older search is rejected.
        List<TicketLeg> legs = ticketOptions.get(ticketKey);
        if (legs == null || legs.isEmpty()) {
            GUI.appendResult("Unknown ticket key: " + ticketKey + "\n\n");
            return;
        }
        // Replies carry no purchase id, so a second purchase waits while the seller of the first
        // may still answer. One silent for SEARCH_TIMEOUT_MS is taken as offline, as in a search.
        if (activePurchase != null && System.currentTimeMillis() - buySentAt < SEARCH_TIMEOUT_MS) {
            GUI.appendResult("Purchase already in progress, please wait.\n\n");
            return;
        }
        // The leg list is used as stored in ticketOptions, and legs are bought strictly in list
        // order starting at the first.
        activePurchase = legs;
        activeLegIndex = 0;
        activeCount    = count;
        sendBuyForCurrentLeg();
    }

    /**
     * Builds a buy message for the leg at activeLegIndex and sends it to that leg's seller;
     * handleBuyResponse calls it again for each following leg.
     */
    private void sendBuyForCurrentLeg() {
        TicketLeg leg = activePurchase.get(activeLegIndex);
        ContentManager cm = getContentManager();
        cm.registerLanguage(codec);
        cm.registerOntology(onto);

        TicketBuyMsg bm = new TicketBuyMsg();
        // The seller identifies the trip only by the joined station ids of this leg, for example
        // "3-5".
        bm.setTicketID(leg.getTicketID());
        bm.setCount(activeCount);

        try {
            ACLMessage msg = new ACLMessage(ACLMessage.INFORM);
            msg.setLanguage(codec.getName());
            msg.setOntology(onto.getName());
            msg.addReceiver(leg.sellerAID);
            cm.fillContent(msg, bm);
            send(msg);
            // The timestamp is taken only after a successful send, so a failure to encode leaves
            // the previous value.
            buySentAt = System.currentTimeMillis();
            System.out.println("[" + getLocalName() + "] Buying leg " + (activeLegIndex+1)
                + " from " + leg.sellerName + " [" + leg.getTicketID() + "]");
        } catch (Exception ex) {
            System.out.println("[" + getLocalName() + "] Error sending buy: " + ex.getMessage());
        }
    }

    // ======================================================
    //  BEHAVIOUR - ODBIORA WIADOMOŚCI
    // ======================================================

    private class BuyerCyclicBehavior extends CyclicBehaviour {
        @Override public void action() {
            ContentManager cm = getContentManager();
            cm.registerLanguage(codec);
            cm.registerOntology(onto);
            // Reads the next queued message without waiting; with none it blocks until a new
            // message wakes the behaviour.
            ACLMessage msg = myAgent.receive();
            if (msg == null) { block(); return; }
            try {
                // Decoding needs the codec and ontology registered above; a message in another
                // language or ontology throws and is only logged.
                ContentElement c = cm.extractContent(msg);
                if (c instanceof RouteCapabilityResponseMsg) {
                    handleCapabilityResponse((RouteCapabilityResponseMsg) c, msg.getSender());
                } else if (c instanceof TicketBuyResponseMsg) {
                    handleBuyResponse((TicketBuyResponseMsg) c);
                } else {
                    System.out.println("[" + getLocalName() + "] Unknown message ignored.");
                }
            } catch (Exception ex) {
                // Any exception from the handlers also ends here, so a malformed reply is logged
                // and the agent keeps running.
                System.out.println("[" + getLocalName() + "] Parse error: " + ex.getMessage());
            }
        }
    }

    // ======================================================
    //  OBSŁUGA ODPOWIEDZI CAPABILITIES
    // ======================================================

    private void handleCapabilityResponse(RouteCapabilityResponseMsg resp, AID senderAID) {
        String firmName  = resp.getFirmName();
        String edgesData = resp.getEdgesData();

        // Zapisz mapowanie nazwa → AID
        sellerAIDs.put(firmName, senderAID);

        // Wczytaj edges
        if (edgesData != null && !edgesData.isEmpty()) {
            // Edge data is "from,to,cost,time,seats" groups joined by ";", for example
            // "1,2,10.5,30,4;2,3,5,20,0", which adds the hop 1→2 and drops 2→3 because it has no
            // seats.
            for (String part : edgesData.split(";")) {
                String[] f = part.split(",");
                // Groups with fewer than five fields are skipped; extra fields are ignored.
                if (f.length < 5) continue;
                int    from = Integer.parseInt(f[0].trim());
                int    to   = Integer.parseInt(f[1].trim());
                double cost = Double.parseDouble(f[2].trim());
                int    time = Integer.parseInt(f[3].trim());
                int    seats= Integer.parseInt(f[4].trim());
                // A number that fails to parse throws out of this method, so hops already added
                // stay, the reply is not counted, and the search then ends only by the timer.
                if (seats > 0) {
                    combinedGraph.computeIfAbsent(from, k -> new ArrayList<>())
                        .add(new CombinedEdge(from, to, cost, time, seats, firmName));
                }
            }
        }

        // Replies arriving after the search ended are still merged and counted but trigger
        // nothing, since searching is already false.
        receivedCapabilities++;
        System.out.println("[" + getLocalName() + "] Received capabilities from " + firmName
            + " (" + receivedCapabilities + "/" + expectedCapabilities + ")");

        // Oblicz trasy gdy dostaliśmy odpowiedź od wszystkich
        if (searching && receivedCapabilities >= expectedCapabilities) {
            // The last expected reply triggers the computation; the timer then finds searching
            // false and does nothing.
            computeAndDisplayRoutes();
        }
    }

    // ======================================================
    //  DIJKSTRA I WYŚWIETLANIE WYNIKÓW
    // ======================================================

    private void computeAndDisplayRoutes() {
        // Cleared first so the timer or a late reply cannot start a second computation for the
        // same search.
        searching = false;
        int     start  = homeStationId;
        int     end    = searchDestId;
        // Any optimisation value other than "cost", ignoring case, weights hops by time.
        boolean byCost = searchOptimType.equalsIgnoreCase("cost");
        String  startName = stopIdToName.getOrDefault(start, "Station " + start);
        String  endName   = stopIdToName.getOrDefault(end,   "Station " + end);

        GUI.appendResult("─────────────────────────────────────────\n");
        GUI.appendResult("Search: " + startName + " → " + endName
            + "  [optimize by " + searchOptimType + "]\n\n");

        // Opcja 1: Najlepsza trasa (może obejmować wielu przewoźników)
        List<CombinedEdge> globalPath = findOptimalPath(start, end, byCost, null);
        // The global route may mix sellers; it is registered first so the per-seller routes can be
        // compared with its key.
        if (globalPath != null) {
            // A route counts as combined as soon as any hop's seller differs from the first hop's.
            boolean isMultiSeller = usesMultipleSellers(globalPath);
            String  label = isMultiSeller ? "Best Combined Route (transfer included)" : "Best Route";
            registerAndDisplay(globalPath, label);
        } else {
            GUI.appendResult("No route found between " + startName + " and " + endName + ".\n\n");
        }

        // Opcja 2: Bezpośrednia trasa per przewoźnik
        for (String seller : new TreeSet<>(sellerAIDs.keySet())) {
            // Sellers are visited in alphabetical order so the listing order is stable; each
            // search is limited to that seller's hops.
            List<CombinedEdge> sellerPath = findOptimalPath(start, end, byCost, seller);
            if (sellerPath != null) {
                // Sprawdź czy to nie duplikat globalnej ścieżki
                List<TicketLeg> legs = decomposePath(sellerPath);
                String key = buildKey(legs);
                if (!ticketOptions.containsKey(key)) {
                    registerAndDisplay(sellerPath, seller + " Direct");
                }
            } else {
                GUI.appendResult("  " + seller + ": No direct route available.\n\n");
            }
        }
        GUI.appendResult("─────────────────────────────────────────\n\n");
    }

    /**
     * Splits the path into legs, stores them under their key for startPurchase, prints each leg
     * and the totals, and hands the key to the GUI.
     */
    private void registerAndDisplay(List<CombinedEdge> path, String label) {
        List<TicketLeg> legs = decomposePath(path);
        // An empty path, as for start equal to end, gives no legs and registers nothing.
        if (legs.isEmpty()) return;
        String key = buildKey(legs);
        // A route with an existing key replaces the stored legs with an equal list.
        ticketOptions.put(key, legs);

        // Oblicz łączne parametry
        double totalCost  = legs.stream().mapToDouble(l -> l.cost).sum();
        int    totalTime  = legs.stream().mapToInt(l -> l.time).sum();
        // The route's seat figure is the smallest over all legs, since each leg already holds the
        // smallest over its hops.
        int    minSeats   = legs.stream().mapToInt(l -> l.minSeats).min().orElse(0);

        StringBuilder sb = new StringBuilder();
        sb.append("[ ").append(label).append(" ]\n");

        for (int i = 0; i < legs.size(); i++) {
            TicketLeg leg = legs.get(i);
            sb.append("  Leg ").append(i+1).append(" ("+leg.sellerName+"): ");
            for (int j = 0; j < leg.stationPath.size(); j++) {
                if (j > 0) sb.append(" → ");
                sb.append(stopIdToName.getOrDefault(leg.stationPath.get(j), "S"+leg.stationPath.get(j)));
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

        GUI.appendResult(sb.toString());
        gui.addTicketID(key);
    }

    /** Dijkstra na złączonym grafie. sellerFilter=null → wszyscy przewoźnicy. */
    private List<CombinedEdge> findOptimalPath(int start, int end, boolean byCost, String sellerFilter) {
        // An empty list, not null, means no travel is needed; null is kept for unreachable
        // destinations.
        if (start == end) return new ArrayList<>();

        // Zbierz wszystkie węzły
        Set<Integer> allNodes = new HashSet<>();
        // Only stations touched by allowed hops become nodes, so the distance map covers every hop
        // target the loop below can reach.
        for (List<CombinedEdge> edges : combinedGraph.values()) {
            for (CombinedEdge e : edges) {
                if (sellerFilter != null && !sellerFilter.equals(e.sellerName)) continue;
                allNodes.add(e.from);
                allNodes.add(e.to);
            }
        }
        // Start and end are added even without hops, so an isolated destination still has an entry
        // and ends the search as unreachable.
        allNodes.add(start);
        allNodes.add(end);

        Map<Integer, Double>       dist     = new HashMap<>();
        Map<Integer, CombinedEdge> bestEdge = new HashMap<>();
        Set<Integer>               visited  = new HashSet<>();

        // Every node starts at Double.MAX_VALUE and only the start at zero; the selection below
        // treats MAX_VALUE as unreached.
        for (int node : allNodes) dist.put(node, Double.MAX_VALUE);
        dist.put(start, 0.0);

        while (true) {
            // Picks the unvisited node with the smallest distance by scanning all nodes; -1 marks
            // that no reachable unvisited node is left.
            int current = -1; double bestDist = Double.MAX_VALUE;
            for (int node : dist.keySet()) {
                if (!visited.contains(node) && dist.get(node) < bestDist) {
                    bestDist = dist.get(node); current = node;
                }
            }
            // Stopping when the end is picked is enough, since its distance can no longer improve
            // once it is the smallest unvisited one.
            if (current == -1 || current == end) break;
            visited.add(current);

            // The seller filter must be applied again here because combinedGraph still holds every
            // seller's hops.
            for (CombinedEdge e : combinedGraph.getOrDefault(current, new ArrayList<>())) {
                if (sellerFilter != null && !sellerFilter.equals(e.sellerName)) continue;
                if (e.seats <= 0) continue;
                // Weights are cost or minutes as chosen; with byCost, hops costing 10 and 5 give
                // the end distance 15 regardless of their times.
                double w  = byCost ? e.cost : e.time;
                double nd = dist.get(current) + w;
                if (nd < dist.getOrDefault(e.to, Double.MAX_VALUE)) {
                    dist.put(e.to, nd);
                    bestEdge.put(e.to, e);
                }
            }
        }

        // Without a recorded best hop into the end it was never reached.
        if (!bestEdge.containsKey(end)) return null;

        List<CombinedEdge> path = new ArrayList<>();
        // Walks back from the end along the best hop into each node, prepending, so the list runs
        // from start to end.
        int node = end;
        while (node != start) {
            CombinedEdge e = bestEdge.get(node);
            if (e == null) return null;
            path.add(0, e);
            node = e.from;
        }
        return path;
    }

    /** Dzieli ścieżkę na etapy u każdej zmiany przewoźnika */
    private List<TicketLeg> decomposePath(List<CombinedEdge> path) {
        // Starts a new leg at each change of seller; hops A 1→2, A 2→3, B 3→5 give legs A [1, 2,
        // 3] and B [3, 5].
        List<TicketLeg> legs = new ArrayList<>();
        if (path == null || path.isEmpty()) return legs;

        String curSeller    = null;
        AID    curAID       = null;
        List<Integer> curPath = new ArrayList<>();
        double curCost      = 0;
        int    curTime      = 0;
        int    curMinSeats  = Integer.MAX_VALUE;

        for (CombinedEdge e : path) {
            // The first hop always differs from the initial null seller, so the first leg is
            // opened here without being stored.
            if (!e.sellerName.equals(curSeller)) {
                if (curSeller != null) {
                    legs.add(new TicketLeg(curAID, curSeller, new ArrayList<>(curPath),
                        curCost, curTime, curMinSeats));
                }
                curSeller   = e.sellerName;
                // The AID comes from the map filled by capability replies, keyed by the firm name
                // on the hop.
                curAID      = sellerAIDs.get(e.sellerName);
                curPath     = new ArrayList<>();
                curPath.add(e.from);
                curCost     = 0; curTime = 0; curMinSeats = Integer.MAX_VALUE;
            }
            // Each hop adds only its arrival station, because its departure equals the previous
            // hop's arrival or the leg's first station.
            curPath.add(e.to);
            curCost     += e.cost;
            curTime     += e.time;
            curMinSeats  = Math.min(curMinSeats, e.seats);
        }
        // The last open leg is stored after the loop, since no seller change follows it.
        if (curSeller != null) {
            legs.add(new TicketLeg(curAID, curSeller, new ArrayList<>(curPath),
                curCost, curTime, curMinSeats));
        }
        return legs;
    }

    /**
     * Compares each hop's seller with the first hop's; an empty or null path counts as
     * single-seller.
     */
    private boolean usesMultipleSellers(List<CombinedEdge> path) {
        if (path == null || path.isEmpty()) return false;
        String first = path.get(0).sellerName;
        for (CombinedEdge e : path) {
            if (!e.sellerName.equals(first)) return true;
        }
        return false;
    }

    /**
     * Joins "seller:ticketID" per leg with "|", so the legs above give "A:1-2-3|B:3-5"; equal keys
     * mean equal sellers and station paths.
     */
    private String buildKey(List<TicketLeg> legs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < legs.size(); i++) {
            if (i > 0) sb.append("|");
            sb.append(legs.get(i).sellerName).append(":").append(legs.get(i).getTicketID());
        }
        return sb.toString();
    }

    // ======================================================
    //  OBSŁUGA ODPOWIEDZI NA ZAKUP
    // ======================================================

    private void handleBuyResponse(TicketBuyResponseMsg resp) {
        // A buy reply with no purchase in progress is ignored.
        if (activePurchase == null) return;
        String status = resp.getTransactionStatus();
        // The reply is attributed to the leg at the current index, since replies carry no leg or
        // purchase id.
        TicketLeg leg = activePurchase.get(activeLegIndex);

        // Any status other than "success", ignoring case, is treated as a failure and shown with
        // the status text.
        if (status.equalsIgnoreCase("success")) {
            activeLegIndex++;

            // After the last leg succeeds the traveller moves to that leg's final station, which
            // becomes the start of the next search.
            if (activeLegIndex >= activePurchase.size()) {
                // ========== WSZYSTKIE ETAPY UDANE ==========
                // Kup udany - reset stacji na docelą podróży
                homeStationId = leg.stationPath.get(leg.stationPath.size() - 1);

                // Old results and ticket keys are cleared, as the listed routes started from the
                // previous station.
                GUI.clearResults();
                gui.resetTicketIDs();
                GUI.appendResult("Purchase SUCCESSFUL!\n");

                // Pokaż szczegóły biletu
                for (int i = 0; i < activePurchase.size(); i++) {
                    TicketLeg l = activePurchase.get(i);
                    GUI.appendResult("  Leg " + (i+1) + " (" + l.sellerName + "): "
                        + formatPath(l.stationPath) + " — " + String.format("%.1f",l.cost) + " EUR\n");
                }
                String newCity = stopIdToName.getOrDefault(homeStationId, "Station " + homeStationId);
                GUI.appendResult("\nYou are now in: " + newCity + "\n\n");
                gui.updateCurrentLocation(homeStationId);
                // Clearing the purchase lets startPurchase accept a new one at once, without
                // waiting out the timeout.
                activePurchase = null;
            } else {
                // Wyślij zakup następnego etapu
                sendBuyForCurrentLeg();
            }
        } else {
            // ========== BŁĄD ZAKUPU ==========
            GUI.clearResults();
            // Stops at the failed leg and sends nothing for later legs; the home station stays
            // unchanged.
            GUI.appendResult("Purchase FAILED on leg " + (activeLegIndex+1)
                + " (" + leg.sellerName + "): " + status + "\n\n");
            activePurchase = null;
        }
    }

    /**
     * Joins station names with arrows, using "S" and the id for stations missing from the name
     * map.
     */
    private String formatPath(List<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(" → ");
            sb.append(stopIdToName.getOrDefault(ids.get(i), "S" + ids.get(i)));
        }
        return sb.toString();
    }

    // ======================================================
    //  INICJALIZACJA
    // ======================================================

    private void initOntology() {
        // The ontology is shared through getInstance, while a new SL codec is created for this
        // agent.
        onto  = TrainOntology.getInstance();
        codec = new SLCodec();
    }

    private void loadStations() {
        // The path is relative to the working directory; a missing file is only logged, leaving
        // the station maps empty.
        try (BufferedReader br = new BufferedReader(new FileReader(stationsFilePath))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Each line must be "id,name"; a line without a comma or with a non-numeric id
                // throws and stops reading the rest of the file.
                String[] parts = line.split(",");
                int id = Integer.parseInt(parts[0].trim());
                String name = parts[1].trim();
                stopIdToName.put(id, name);
                stopNameToId.put(name, id);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }
}
