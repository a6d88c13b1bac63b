/*
 * Builds a Swing window for a ticket-buying agent and turns button clicks into JADE GuiEvents
 * posted to that agent: type 0 carries a destination stop id and the "Cost" or "Time" choice, type
 * 1 carries a ticket key and a count. The agent reports back through updateCurrentLocation,
 * addTicketID, resetTicketIDs and the static appendResult and clearResults, which all write to one
 * shared text area. That area is static and set only in the constructor, so a GUI must be built
 * before the static methods are called.
 */
import jade.gui.GuiEvent;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class GUI extends JFrame {

    private final TicketBuyerAgent agent;

    private final JLabel currentLocationLabel;
    private final JComboBox<String> destBox;
    private final JComboBox<String> optiBox;
    private final JButton searchButton;

    private final JComboBox<String> ticketIDBox;
    private final JTextField ticketCountField;
    private final JButton buyButton;

    /**
     * Static so agent code can append output without holding a GUI reference; building a second
     * GUI would redirect all output to the newer window.
     */
    private static JTextArea resultArea;

    private final Map<Integer, String> stopIdToName;
    /**
     * Reverse lookup from display name to stop id; if two ids share a name, the later entry seen
     * wins, so only one of them can be chosen from the destination list.
     */
    private final Map<String, Integer> stopNameToId;
    private final int homeStationId;

    public GUI(TicketBuyerAgent agent, Map<Integer, String> stopIdToName, int homeStationId) {

        this.agent           = agent;
        this.stopIdToName    = stopIdToName;
        this.homeStationId   = homeStationId;

        this.stopNameToId = new HashMap<>();
        for (Map.Entry<Integer, String> e : stopIdToName.entrySet()) {
            stopNameToId.put(e.getValue(), e.getKey());
        }
        setTitle("Train Ticket Reservation");
        setSize(860, 560);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLayout(new BorderLayout(6, 6));

        JPanel inputPanel = new JPanel(new GridLayout(7, 2, 4, 4));

        inputPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));

        inputPanel.add(new JLabel("Current location:"));
        String homeName = stopIdToName.getOrDefault(homeStationId, "Station " + homeStationId);
        currentLocationLabel = new JLabel(homeName);
        currentLocationLabel.setFont(currentLocationLabel.getFont().deriveFont(Font.BOLD));
        inputPanel.add(currentLocationLabel);

        inputPanel.add(new JLabel("Destination:"));
        destBox = new JComboBox<>();

        // Copying into a TreeMap orders the destinations by ascending stop id, not by name, and
        // the home station is left out so it cannot be its own destination.
        for (Map.Entry<Integer, String> e : new TreeMap<>(stopIdToName).entrySet()) {
            if (e.getKey() != homeStationId) destBox.addItem(e.getValue());
        }
        inputPanel.add(destBox);

        inputPanel.add(new JLabel("Optimise for:"));
        optiBox = new JComboBox<>(new String[]{"Cost", "Time"});
        inputPanel.add(optiBox);

        searchButton = new JButton("Find Routes");
        inputPanel.add(searchButton);
        inputPanel.add(new JLabel(""));

        // Ticket ID
        inputPanel.add(new JLabel("Select ticket:"));
        ticketIDBox = new JComboBox<>();
        inputPanel.add(ticketIDBox);

        // Ticket Count
        inputPanel.add(new JLabel("Number of tickets:"));
        ticketCountField = new JTextField("1");
        inputPanel.add(ticketCountField);

        // Buy button
        buyButton = new JButton("Buy Ticket");
        inputPanel.add(buyButton);
        inputPanel.add(new JLabel(""));                         // filler

        add(inputPanel, BorderLayout.NORTH);



        resultArea = new JTextArea();
        resultArea.setEditable(false);
        resultArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

        add(new JScrollPane(resultArea), BorderLayout.CENTER);

        // ---- Button listeners - post GuiEvents to the agent ----------
        searchButton.addActionListener(e -> {
            String destName = (String) destBox.getSelectedItem();
            if (destName == null) return;
            // A name missing from the reverse map sends nothing, so the click is silently ignored.
            Integer destId = stopNameToId.get(destName);
            if (destId == null) return;

            String optimType = (String) optiBox.getSelectedItem();

            // The agent must read the parameters in this order: destination id, then optimisation
            // string.
            GuiEvent ge = new GuiEvent(this, 0);   // 0 = find routes
            ge.addParameter(destId);
            ge.addParameter(optimType);
            agent.postGuiEvent(ge);
        });

        buyButton.addActionListener(e -> {
            String ticketKey = (String) ticketIDBox.getSelectedItem();
            if (ticketKey == null || ticketKey.isEmpty()) {
                appendResult("No ticket selected.\n");
                return;
            }

            int count;
            try {
                count = Integer.parseInt(ticketCountField.getText().trim());
                // Zero and negative counts take the same error path as non-numeric text: "0" and
                // "-2" are rejected, while " 3 " is accepted after trimming.
                if (count < 1) throw new NumberFormatException();
            } catch (NumberFormatException ex) {
                appendResult("Invalid ticket count \u2014 enter a positive integer.\n");
                return;
            }

            GuiEvent ge = new GuiEvent(this, 1);   // 1 = buy ticket
            ge.addParameter(ticketKey);
            ge.addParameter(count);
            agent.postGuiEvent(ge);
        });

    }

    public void updateCurrentLocation(int newHomeId) {
        String name = stopIdToName.getOrDefault(newHomeId, "Station " + newHomeId);
        currentLocationLabel.setText(name);

        // The list is rebuilt from scratch so the new location drops out and the old one comes
        // back; the homeStationId field keeps its constructor value.
        destBox.removeAllItems();

        for (Map.Entry<Integer, String> e : new TreeMap<>(stopIdToName).entrySet()) {
            if (e.getKey() != newHomeId) destBox.addItem(e.getValue());
        }
    }
    public void addTicketID(String key) {
        ticketIDBox.addItem(key);
    }
    public void resetTicketIDs() {
        ticketIDBox.removeAllItems();
    }
    public static void appendResult(String text) {
        // invokeLater moves the update onto the Swing event thread, so agent threads can call
        // this; no newline is added, so callers supply their own.
        SwingUtilities.invokeLater(() -> resultArea.append(text));
    }
    public static void clearResults() {
        SwingUtilities.invokeLater(() -> resultArea.setText(""));
    }
}
