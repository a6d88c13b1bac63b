/*
 * Drives ticket seller and buyer agents end to end inside one shared JADE main container, killing
 * each test's agents afterwards and checking seller state both through the directory facilitator
 * and by direct ontology messages from a probe agent. The buyer is operated only through its Swing
 * window, whose components are found by type and by their depth-first order in the content pane,
 * with every read and click run on the event dispatch thread. Each asynchronous effect is awaited
 * with waitFor, which polls a condition every 50 ms for up to 10 seconds.
 */
import ip.ontology.RouteCapabilityRequestMsg;
import ip.ontology.RouteCapabilityResponseMsg;
import ip.ontology.TicketBuyMsg;
import ip.ontology.TicketBuyResponseMsg;
import ip.ontology.TrainOntology;

import jade.content.ContentElement;
import jade.content.lang.sl.SLCodec;
import jade.core.AID;
import jade.core.Agent;
import jade.core.Profile;
import jade.core.ProfileImpl;
import jade.core.Runtime;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;
import jade.wrapper.AgentController;
import jade.wrapper.ContainerController;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the agents on an in-process JADE platform with the shipped data/, started by class name
 * with the README's arguments; the buyer is driven through its own window.
 */
public class TrainTicketTest {

    /**
     * Created once in startPlatform and killed in stopPlatform, so every test shares one platform
     * and must leave it without agents of its own.
     */
    private static ContainerController container;
    /** A bare agent that the test searches the DF and talks to sellers through. */
    private static Agent probe;
    /**
     * Agents of the current test in start order; tests index into it (in startSellersAndBuyer 0 is
     * alpha, 1 is beta), and stopAgents kills each one left here.
     */
    private final List<AgentController> started = new ArrayList<>();

    @BeforeClass
    public static void startPlatform() throws Exception {
        // Keeps JADE from exiting the JVM when the platform shuts down, so JUnit can still finish
        // and report.
        Runtime.instance().setCloseVM(false);
        Profile profile = new ProfileImpl();
        profile.setParameter(Profile.LOCAL_HOST, "127.0.0.1");
        // No message transport protocol is started, so agents talk only within this platform.
        profile.setParameter(Profile.NO_MTP, "true");
        container = Runtime.instance().createMainContainer(profile);
        // The probe is a plain Agent; registering the SL codec and the ontology on it lets ask
        // encode requests and decode replies.
        probe = new Agent();
        container.acceptNewAgent("probe", probe).start();
        probe.getContentManager().registerLanguage(new SLCodec());
        probe.getContentManager().registerOntology(TrainOntology.getInstance());
    }

    @AfterClass
    public static void stopPlatform() throws Exception {
        container.kill();
    }

    @After
    public void stopAgents() throws Exception {
        // Disposed frames are no longer displayable, so openWindow in the next test cannot pick up
        // this test's GUI.
        for (Frame f : Frame.getFrames()) f.dispose();
        for (AgentController a : started) {
            // Resumes any agent a test suspended before killing it.
            a.activate();
            a.kill();
        }
        // Starts each test with no seller registered, which the exact counts in sellers() checks
        // depend on.
        waitFor(() -> sellers().length == 0);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void sellerLoadsTimetableRegistersAndDeregisters() throws Exception {
        start("alpha", "TicketSellerAgent", "alpha.txt", "AlphaRail");
        waitFor(() -> sellers().length == 1);
        // The seller's single registration is expected to carry its firm name as the service name.
        ServiceDescription sd = (ServiceDescription) sellers()[0].getAllServices().next();
        assertEquals("AlphaRail", sd.getName());

        RouteCapabilityResponseMsg caps = (RouteCapabilityResponseMsg) ask("alpha", new RouteCapabilityRequestMsg());
        assertEquals("AlphaRail", caps.getFirmName());
        // Edges come as one string split on semicolons, each "from,to,cost,minutes,seats";
        // alpha.txt gives four of them.
        List<String> edges = List.of(caps.getEdgesData().split(";"));
        assertEquals(4, edges.size());
        assertTrue(edges.containsAll(List.of("0,1,10.0,30,50", "1,0,10.0,30,50", "2,1,40.0,20,50")));

        // Removed from started so stopAgents does not kill it a second time.
        started.remove(0).kill();
        waitFor(() -> sellers().length == 0);
    }

    @Test
    public void findRoutesShowsBestTransferAndEachCompanyByCostAndTime() throws Exception {
        startSellersAndBuyer();
        // The BetaLines direct ticket is the last entry written, so its appearance means the whole
        // result is shown.
        search("Millbrook", "Cost", "Ticket ID: BetaLines:0-1-2");
        String text = results();
        assertTrue(text.contains("[ Best Combined Route (transfer included) ]\n"
                + "  Leg 1 (AlphaRail): Central → Harbor\n"));
        // Combined route by cost: AlphaRail 0-1 (10.0 EUR, 30 min, 50 seats) plus BetaLines 1-2
        // (10.0 EUR, 40 min, 3 seats) gives 20.0 EUR, 70 min and the smaller seat count, 3.
        assertTrue(text.contains("Total: 20.0 EUR  |  70 min  |  3 seats\n  Ticket ID: AlphaRail:0-1|BetaLines:1-2"));
        assertTrue(text.contains("[ AlphaRail Direct ]"));
        assertTrue(text.contains("Total: 40.0 EUR  |  55 min  |  3 seats"));
        // The ticket list holds the combined route first, then each company's direct route.
        assertEquals(List.of("AlphaRail:0-1|BetaLines:1-2", "AlphaRail:0-1-2", "BetaLines:0-1-2"), ticketKeys());

        // Time base for the sleeps below, taken just before the Time search starts.
        long searched = System.currentTimeMillis();
        search("Millbrook", "Time", "[optimize by Time]");
        waitFor(() -> results().contains("Ticket ID: BetaLines:0-1-2"));
        // By time, BetaLines 0-1 followed by AlphaRail 1-2 wins with 35 min, though it costs 70.0
        // EUR.
        assertTrue(results().contains("Total: 70.0 EUR  |  35 min  |  50 seats\n  Ticket ID: BetaLines:0-1|AlphaRail:1-2"));
        assertEquals(List.of("BetaLines:0-1|AlphaRail:1-2", "AlphaRail:0-1-2", "BetaLines:0-1-2"), ticketKeys());

        // The timers of the searches above, which every seller answered, must not end a newer one:
        // BetaLines answers after they would have fired and before this search's own.
        started.get(1).suspend();
        // With buyer timeout T, the earlier timers fire near searched+T and this search's near
        // searched+1.5+T, so resuming BetaLines at searched+3.5 falls between them when T is
        // between 2 and 3.5 seconds.
        Thread.sleep(searched + 1500 - System.currentTimeMillis());
        search("Millbrook", "Cost", "");
        // search with an empty expected text returns at once, so this wait confirms the new search
        // cleared the results.
        waitFor(() -> results().isEmpty());
        Thread.sleep(searched + 3500 - System.currentTimeMillis());
        started.get(1).activate();
        waitFor(() -> results().contains("Ticket ID: BetaLines:0-1-2"));
        // A warning here would mean a stale timer ended the newer search.
        assertFalse(results().contains("Warning"));
    }

    @Test
    public void buyingTwoLegsBuysEachFromItsSellerAndMovesToDestination() throws Exception {
        startSellersAndBuyer();
        search("Millbrook", "Cost", "Ticket ID: BetaLines:0-1-2");
        // A search refused after the routes were shown does not change where the bought route ends.
        onEdt(() -> { component(JComboBox.class, 0).addItem("Central"); return null; });
        search("Central", "Cost", "Destination is the same as current location.");
        // A second press before the sellers answer is refused, so each leg is bought once.
        buy("AlphaRail:0-1|BetaLines:1-2", "2", 2);
        waitFor(() -> results().contains("You are now in: Millbrook"));
        assertTrue(results().startsWith("Purchase SUCCESSFUL!\n"
                + "  Leg 1 (AlphaRail): Central → Harbor — 10.0 EUR\n"
                + "  Leg 2 (BetaLines): Harbor → Millbrook — 10.0 EUR\n"));
        // Label 1 shows the buyer's current location.
        assertEquals("Millbrook", onEdt(() -> component(JLabel.class, 1).getText()));
        assertEquals(List.of(), ticketKeys());
        assertFalse(destinations().contains("Millbrook"));

        String alphaEdges = ((RouteCapabilityResponseMsg) ask("alpha", new RouteCapabilityRequestMsg())).getEdgesData();
        String betaEdges = ((RouteCapabilityResponseMsg) ask("beta", new RouteCapabilityRequestMsg())).getEdgesData();
        // Buying 2 tickets took alpha 0-1 from 50 to 48 seats and beta 1-2 from 3 to 1, while the
        // reverse edge 2-1 keeps its 3.
        assertTrue(alphaEdges.contains("0,1,10.0,30,48"));
        assertTrue(betaEdges.contains("1,2,10.0,40,1"));
        assertTrue(betaEdges.contains("2,1,10.0,40,3"));
    }

    // ---------------------------------------------------------------- error paths

    @Test
    public void searchIsRefusedForCurrentLocationAndWithoutSellers() throws Exception {
        // Only a buyer is started, so its search finds no ticket-seller in the DF.
        start("buyer", "TicketBuyerAgent", "0");
        window();
        onEdt(() -> { component(JComboBox.class, 0).addItem("Central"); return null; });
        search("Central", "Cost", "Destination is the same as current location.");
        search("Millbrook", "Cost", "No train operators found. Make sure sellers are running.");
    }

    @Test
    public void buyButtonRefusesMissingTicketBadCountAndTooFewSeats() throws Exception {
        startSellersAndBuyer();
        // Pressed before any search, when the ticket list is still empty.
        onEdt(() -> { button("Buy Ticket").doClick(); return null; });
        waitFor(() -> results().contains("No ticket selected."));

        search("Millbrook", "Cost", "Ticket ID: BetaLines:0-1-2");
        buy("BetaLines:0-1-2", "0", 1);
        waitFor(() -> results().endsWith("Invalid ticket count — enter a positive integer.\n"));
        buy("BetaLines:0-1-2", "two", 1);
        // Splitting with limit -1 keeps every piece, so 3 pieces means the message appeared twice:
        // "two" is refused like "0".
        waitFor(() -> results().split("Invalid ticket count", -1).length == 3);

        buy("BetaLines:0-1-2", "4", 1);
        // 4 exceeds the 3 seats of BetaLines 1-2, and the whole text is replaced by the failure on
        // the first (only) leg.
        waitFor(() -> results().equals("Purchase FAILED on leg 1 (BetaLines): failure-no-seats\n\n"));
    }

    @Test
    public void sellerRefusesRoutesItDoesNotRunAndCountsBelowOne() throws Exception {
        start("alpha", "TicketSellerAgent", "alpha.txt", "AlphaRail");
        waitFor(() -> sellers().length == 1);
        // Alpha has no direct edge 0-2, and "0-x" has a station that cannot be parsed; both are
        // refused as invalid routes, while a count of 0 is reported as missing seats.
        assertEquals("failure-invalid-route", buyDirect("0-2", 1));
        assertEquals("failure-invalid-route", buyDirect("0-x", 1));
        assertEquals("failure-no-seats", buyDirect("0-1", 0));
        assertEquals("success", buyDirect("0-1-2", 1));
    }

    @Test
    public void silentSellerIsWarnedAboutAfterTimeoutAndOthersRoutesShown() throws Exception {
        startSellersAndBuyer();
        // A suspended agent receives no messages, so BetaLines stays silent until the buyer's
        // timeout.
        started.get(1).suspend();
        search("Millbrook", "Cost", "Warning: 1 operator(s) did not respond (offline?) — showing available routes.");
        waitFor(() -> results().contains("Ticket ID: AlphaRail:0-1-2"));
        assertTrue(results().contains("[ Best Route ]"));
        // Nothing from the silent seller may reach the result, not even its name.
        assertFalse(results().contains("BetaLines"));
    }

    // ---------------------------------------------------------------- platform

    private AgentController start(String name, String className, Object... args) throws Exception {
        // Agents are created by class name, passing the same string arguments as on the command
        // line.
        AgentController a = container.createNewAgent(name, className, args);
        a.start();
        started.add(a);
        return a;
    }

    private void startSellersAndBuyer() throws Exception {
        start("alpha", "TicketSellerAgent", "alpha.txt", "AlphaRail");
        start("beta", "TicketSellerAgent", "beta.txt", "BetaLines");
        // Both sellers are registered before the buyer exists.
        waitFor(() -> sellers().length == 2);
        start("buyer", "TicketBuyerAgent", "0");
        window();
    }

    /**
     * Finds every DF registration offering a "ticket-seller" service, whatever its name.
     */
    private static DFAgentDescription[] sellers() throws Exception {
        DFAgentDescription template = new DFAgentDescription();
        ServiceDescription sd = new ServiceDescription();
        sd.setType("ticket-seller");
        template.addServices(sd);
        return DFService.search(probe, template);
    }

    /** Sends content to a seller as the buyer does and returns the content of its reply. */
    private static ContentElement ask(String seller, ContentElement content) throws Exception {
        ACLMessage msg = new ACLMessage(ACLMessage.INFORM);
        msg.setLanguage(new SLCodec().getName());
        msg.setOntology(TrainOntology.ONTOLOGY_NAME);
        // A unique conversation id lets the receive below match only the reply to this message.
        msg.setConversationId("test-" + System.nanoTime());
        msg.addReceiver(new AID(seller, AID.ISLOCALNAME));
        probe.getContentManager().fillContent(msg, content);
        probe.send(msg);
        // Waits at most 5 seconds for the seller's reply.
        ACLMessage reply = probe.blockingReceive(MessageTemplate.MatchConversationId(msg.getConversationId()), 5000);
        return probe.getContentManager().extractContent(reply);
    }

    private static String buyDirect(String ticketID, int count) throws Exception {
        TicketBuyMsg buy = new TicketBuyMsg();
        buy.setTicketID(ticketID);
        buy.setCount(count);
        return ((TicketBuyResponseMsg) ask("alpha", buy)).getTransactionStatus();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The assertion fails the test once 10 seconds pass with the condition still false.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    // ---------------------------------------------------------------- the buyer's window

    private static GUI window() throws Exception {
        // The window appears asynchronously after the buyer starts, so it is polled for.
        waitFor(() -> openWindow() != null);
        return openWindow();
    }

    private static GUI openWindow() {
        for (Frame f : Frame.getFrames())
            if (f instanceof GUI && f.isDisplayable()) return (GUI) f;
        return null;
    }

    private static <T> T onEdt(Callable<T> action) throws Exception {
        List<T> out = new ArrayList<>();
        // invokeAndWait blocks until the action ran on the EDT; the list carries its result out,
        // and checked exceptions are rethrown wrapped.
        SwingUtilities.invokeAndWait(() -> {
            try { out.add(action.call()); } catch (Exception e) { throw new RuntimeException(e); }
        });
        return out.get(0);
    }

    /**
     * Index counts in depth-first order: combo 0 is the destination, 1 the optimisation, 2 the
     * ticket keys.
     */
    private static <T extends Component> T component(Class<T> type, int index) throws Exception {
        List<T> found = new ArrayList<>();
        collect(window().getContentPane(), type, found);
        return found.get(index);
    }

    private static <T extends Component> void collect(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            // Recurses into every container, including compound Swing components, so their inner
            // parts are collected too.
            if (child instanceof Container) collect((Container) child, type, found);
        }
    }

    private static JButton button(String text) throws Exception {
        List<JButton> buttons = new ArrayList<>();
        collect(window().getContentPane(), JButton.class, buttons);
        // Matched by label text, which also skips combo box internals; get() throws if no button
        // has that text.
        return buttons.stream().filter(b -> b.getText().equals(text)).findFirst().get();
    }

    private static String results() throws Exception {
        return onEdt(() -> component(JTextArea.class, 0).getText());
    }

    private static List<Object> ticketKeys() throws Exception {
        return onEdt(() -> items(component(JComboBox.class, 2)));
    }

    private static List<Object> destinations() throws Exception {
        return onEdt(() -> items(component(JComboBox.class, 0)));
    }

    private static List<Object> items(JComboBox<?> box) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < box.getItemCount(); i++) items.add(box.getItemAt(i));
        return items;
    }

    /** Picks destination and optimisation, presses "Find Routes" and waits for the text. */
    private static void search(String destination, String optimise, String expected) throws Exception {
        onEdt(() -> {
            component(JComboBox.class, 0).setSelectedItem(destination);
            component(JComboBox.class, 1).setSelectedItem(optimise);
            button("Find Routes").doClick();
            return null;
        });
        // Passes as soon as the text appears anywhere in the results area, so an empty expected
        // text never waits.
        waitFor(() -> results().contains(expected));
    }

    private static void buy(String ticketKey, String count, int presses) throws Exception {
        onEdt(() -> {
            component(JComboBox.class, 2).setSelectedItem(ticketKey);
            component(JTextField.class, 0).setText(count);
            // doClick(0) presses without holding the button down.
            for (int i = 0; i < presses; i++) button("Buy Ticket").doClick(0);
            return null;
        });
    }
}
