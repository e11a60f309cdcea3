// Stand-in for Windchill's method server (the host, not rebuilt): it starts the services that an
// xconf file registers, fires persistence events, renders the registered data utility, serves a
// plain web tier and reads its commands from standard input.
package wt.method;

import ai.tordevel.integration.client.TordevelClient;
import ai.tordevel.integration.client.TordevelTunnelStatus;
import ai.tordevel.integration.windchill.WindchillTordevelClientFactory;

import com.ptc.core.components.descriptor.ModelContext;
import com.ptc.core.components.factory.AbstractDataUtility;
import com.ptc.core.components.rendering.RenderingContext;
import com.ptc.core.components.rendering.guicomponents.HTMLGuiComponent;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.fc.PersistenceManagerEvent;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.inf.container.WTContainer;
import wt.part.WTPart;
import wt.preference.PreferenceHelper;
import wt.services.Manager;
import wt.services.ManagerService;

public final class MethodServerMain {
    private static final String SERVICE_PROPERTY_PREFIX = "wt.services.service.";
    private static final String HELP = "commands: create part|document|epm <name> <container>, modify <reference>,"
        + " delete <reference>, render <reference>, status, reload, quit";

    private final List<Manager> services = new ArrayList<>();
    private final Map<String, String> dataUtilities = new LinkedHashMap<>();
    private final Map<String, WTContainer> containers = new HashMap<>();
    private final Map<String, WTObject> objects = new HashMap<>();
    private final ReferenceFactory referenceFactory = new ReferenceFactory();
    private final HttpServer webTier;

    /**
     * Serves the web tier on the loopback address (port 0 takes a free one), then starts each
     * service that the xconf registers through its static factory.
     */
    public MethodServerMain(Path xconf, int webPort) throws Exception {
        webTier = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), webPort), 0);
        webTier.createContext("/Windchill", MethodServerMain::echo);
        webTier.start();

        Document configuration = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xconf.toFile());
        NodeList options = configuration.getElementsByTagName("Option");
        for (int i = 0; i < options.getLength(); i++) {
            Element option = (Element) options.item(i);
            dataUtilities.put(option.getAttribute("selector"), option.getAttribute("serviceClass"));
        }
        NodeList properties = configuration.getElementsByTagName("Property");
        for (int i = 0; i < properties.getLength(); i++) {
            Element property = (Element) properties.item(i);
            if (property.getAttribute("name").startsWith(SERVICE_PROPERTY_PREFIX)) {
                // default is "<interface>/<implementation>"
                Class<?> implementation = Class.forName(property.getAttribute("default").split("/")[1]);
                Manager service = (Manager) implementation.getMethod("new" + implementation.getSimpleName()).invoke(null);
                service.startup();
                services.add(service);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: MethodServerMain <xconf file> <preferences file> <web port>");
            System.exit(2);
        }
        System.setProperty(PreferenceHelper.FILE_PROPERTY, args[1]);
        MethodServerMain server = new MethodServerMain(Path.of(args[0]), Integer.parseInt(args[2]));
        System.out.println("Windchill stand-in: web tier at http://localhost:" + server.webPort() + "/Windchill");
        System.out.println(HELP);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("quit")) {
            if (line.isBlank()) {
                continue;
            }
            try {
                System.out.println(server.execute(line.trim()));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        server.shutdown();
    }

    public int webPort() {
        return webTier.getAddress().getPort();
    }

    /**
     * Runs one command in a MethodContext of its own, as a method-server call.
     *
     * @return what the command prints
     */
    public String execute(String command) throws Exception {
        String[] words = command.split("\\s+");
        MethodContext context = new MethodContext("localhost", null);
        try {
            switch (words[0]) {
                case "create":
                    return create(words[1], words[2], words[3]);
                case "modify":
                    fire(PersistenceManagerEvent.POST_MODIFY, find(words[1]));
                    return "modified " + words[1];
                case "delete":
                    fire(PersistenceManagerEvent.PRE_DELETE, find(words[1]));
                    objects.remove(words[1]);
                    return "deleted " + words[1];
                case "render":
                    return render(find(words[1]));
                case "status":
                    return status();
                case "reload":
                    WindchillTordevelClientFactory.reload();
                    return status();
                default:
                    return HELP;
            }
        } finally {
            context.close();
        }
    }

    public void shutdown() throws Exception {
        List<Manager> started = new ArrayList<>(services);
        Collections.reverse(started);
        for (Manager service : started) {
            service.shutdown();
        }
        webTier.stop(0);
    }

    private String create(String type, String name, String containerName) throws Exception {
        WTContainer container = containers.computeIfAbsent(containerName, WTContainer::new);
        WTObject object;
        switch (type) {
            case "part":
                object = new WTPart(name, container);
                break;
            case "document":
                object = new WTDocument(name, container);
                break;
            case "epm":
                object = new EPMDocument(name, container);
                break;
            default:
                return HELP;
        }
        fire(PersistenceManagerEvent.POST_STORE, object);
        String reference = referenceFactory.getReferenceString(object);
        objects.put(reference, object);
        return reference + " in " + referenceFactory.getReferenceString(container);
    }

    private WTObject find(String reference) {
        WTObject object = objects.get(reference);
        if (object == null) {
            throw new IllegalArgumentException("No object " + reference);
        }
        return object;
    }

    private static void fire(String eventType, WTObject object) throws Exception {
        ManagerService.getDefault().dispatchVetoableEvent(new PersistenceManagerEvent(eventType, object),
            PersistenceManagerEvent.generateEventKey(eventType));
    }

    /**
     * Draws the component of each registered data utility through its renderer.
     */
    private String render(WTObject object) throws Exception {
        StringWriter html = new StringWriter();
        PrintWriter out = new PrintWriter(html, true);
        for (Map.Entry<String, String> dataUtility : dataUtilities.entrySet()) {
            AbstractDataUtility utility = (AbstractDataUtility) Class.forName(dataUtility.getValue()).getDeclaredConstructor().newInstance();
            HTMLGuiComponent component = (HTMLGuiComponent) utility.getDataValue(dataUtility.getKey(), object, new ModelContext());
            component.getRenderer().draw(component, out, new RenderingContext());
        }
        return html.toString();
    }

    private static String status() {
        TordevelTunnelStatus tunnel = WindchillTordevelClientFactory.getTunnelStatus();
        String status = "tunnel: " + tunnel.getState() + " " + tunnel.getLastError() + " (last connected "
            + tunnel.getLastConnectedAt() + ", reconnect attempt " + tunnel.getReconnectAttempt() + ")";
        TordevelClient client = WindchillTordevelClientFactory.get();
        if (client != null) {
            status += "\nindex: sent " + client.getItemsSentSuccessfully() + ", failed " + client.getItemsFailedToSend()
                + ", queued " + client.getQueuedItems() + ", last error " + client.getLastErrorMessage()
                + ", since " + client.getStatsSince().toInstant();
        }
        return status;
    }

    /**
     * Answers with what the request brought: method, path, query, headers and body.
     */
    private static void echo(HttpExchange exchange) throws IOException {
        StringBuilder text = new StringBuilder()
            .append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI().getPath()).append('\n')
            .append("query: ").append(exchange.getRequestURI().getRawQuery()).append('\n');
        exchange.getRequestHeaders().forEach((name, values) -> text.append(name).append(": ").append(String.join(", ", values)).append('\n'));
        text.append('\n').append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
