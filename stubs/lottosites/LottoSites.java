/*
 * Stand-in for the three lottery web sites that DrawFetchTask reads (Westlotto, Lotto Hessen,
 * Sachsenlotto), served on this machine's loopback; it is none of the sites' code. Its pages hold
 * the lines that DrawFetchTask's parsers read, in the line layout that they count, at the paths of
 * their addresses. Its draws stand in for the lottery's drawing machine: every Wednesday and
 * Saturday from 2016-04-02 up to today has one, worked out from its date, the same on every request
 * and on all three sites; a date without a draw answers 404.
 *
 * Start: java stubs/lottosites/LottoSites.java 8080 (the app then runs with -Dlotto.sites=http://localhost:8080)
 */
package lottosites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class LottoSites implements HttpHandler {
    public static final String WESTLOTTO = "/lotto-6aus49/gewinnzahlen/gewinnzahlen.html";
    public static final String HESSEN = "/lotto6aus49/gewinnzahlen-quoten/gewinnzahlen";
    public static final String SACHSEN = "/portal/zahlen-quoten/gewinnzahlen/lotto-gewinnzahlen/lotto-gewinnzahlen.jsp";

    private static final LocalDate FIRST_DRAW = LocalDate.of(2016, 4, 2);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /** The sites' today; null is the machine's. */
    private final LocalDate today;

    public LottoSites(LocalDate today) {
        this.today = today;
    }

    public static HttpServer start(int port, HttpHandler sites) throws IOException {
        // Without it every answer waits for the delayed ACK of its headers.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", sites);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new LottoSites(null));
        System.out.println("Lottery sites on http://localhost:" + server.getAddress().getPort());
    }

    private static boolean isDrawDay(LocalDate date) {
        return date.getDayOfWeek() == DayOfWeek.WEDNESDAY || date.getDayOfWeek() == DayOfWeek.SATURDAY;
    }

    /** The last draw day up to today. */
    public LocalDate latest() {
        LocalDate date = today == null ? LocalDate.now() : today;
        while (!isDrawDay(date)) date = date.minusDays(1);
        return date;
    }

    /**
     * The draw of a date: six different numbers from 1 to 49 in ascending order, then the
     * Superzahl (0 to 9), Spiel 77 (seven digits) and Super 6 (six digits).
     */
    public static int[] draw(LocalDate date) {
        Random random = new Random(date.toEpochDay());
        List<Integer> balls = new ArrayList<>();
        for (int ball = 1; ball <= 49; ball++) balls.add(ball);
        Collections.shuffle(balls, random);
        List<Integer> six = new ArrayList<>(balls.subList(0, 6));
        Collections.sort(six);
        int[] draw = new int[9];
        for (int i = 0; i < 6; i++) draw[i] = six.get(i);
        draw[6] = random.nextInt(10);
        draw[7] = random.nextInt(10_000_000);
        draw[8] = random.nextInt(1_000_000);
        return draw;
    }

    /** "Samstag, 02.04.2016" */
    public static String title(LocalDate date) {
        return (date.getDayOfWeek() == DayOfWeek.WEDNESDAY ? "Mittwoch, " : "Samstag, ") + date.format(DAY);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        LocalDate date;
        try {
            date = query == null ? latest() : LocalDate.parse(query.substring(query.indexOf('=') + 1), DAY);
        } catch (DateTimeParseException e) {
            date = null;
        }
        String page = null;
        if (date != null && isDrawDay(date) && !date.isBefore(FIRST_DRAW) && !date.isAfter(latest())) {
            if (path.equals(WESTLOTTO) && (query == null || query.startsWith("date="))) page = westlotto(date);
            else if (path.equals(SACHSEN) && (query == null || query.startsWith("ziehungsDatum="))) page = sachsen(date);
            else if (path.equals(HESSEN) && query == null) page = hessen(date);
        }
        byte[] body = (page == null ? "<html><body>Seite nicht gefunden</body></html>\n" : page).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** n lines of markup that the parser skips by count */
    private static void skip(StringBuilder page, int n) {
        for (int i = 0; i < n; i++) page.append("<div class=\"spacer\"></div>\n");
    }

    private static void span(StringBuilder page, int value) {
        page.append("<span>").append(value).append("</span>\n");
    }

    /** Westlotto: marker lines; each number after a line of its own, the digits one a line. */
    private static String westlotto(LocalDate date) {
        int[] draw = draw(date);
        StringBuilder page = new StringBuilder("<html>\n<body>\n");
        page.append("<p class=\"heading-h3\">Ergebnisse vom <span>").append(title(date)).append("</span></p>\n");
        page.append("<span class=\"polygon polygon-big polygon-outlined\">\n");
        for (int i = 0; i < 6; i++) {
            if (i > 0) page.append("</span><span class=\"polygon polygon-big polygon-outlined\">\n");
            span(page, draw[i]);
        }
        page.append("</span>\n<p class=\"heading-h5\">Superzahl</p>\n<span class=\"polygon polygon-big\">\n");
        span(page, draw[6]);
        page.append("</span>\n<p class=\"heading-h5\" >Spiel 77</p>\n");
        skip(page, 3);
        for (char digit : String.format("%07d", draw[7]).toCharArray()) span(page, digit - '0');
        page.append("<p class=\"heading-h5\">SUPER 6</p>\n");
        skip(page, 3);
        for (char digit : String.format("%06d", draw[8]).toCharArray()) span(page, digit - '0');
        return page.append("</body>\n</html>\n").toString();
    }

    /** Lotto Hessen: the latest draw only; every value at a fixed line count after the heading. */
    private static String hessen(LocalDate date) {
        int[] draw = draw(date);
        StringBuilder page = new StringBuilder("<html>\n<body>\n");
        page.append("<h2 class=\"h4\">Lottozahlen vom ").append(title(date)).append("</h2>\n");
        skip(page, 3);
        for (int i = 0; i < 7; i++) {
            if (i > 0) skip(page, 2);
            span(page, draw[i]);
        }
        skip(page, 11);
        String spiel77 = String.format("%07d", draw[7]);
        for (int i = 0; i < 7; i++) {
            if (i > 0) skip(page, 2);
            span(page, spiel77.charAt(i) - '0');
        }
        skip(page, 9);
        String super6 = String.format("%06d", draw[8]);
        for (int i = 0; i < 6; i++) {
            if (i > 0) skip(page, 2);
            span(page, super6.charAt(i) - '0');
        }
        return page.append("</body>\n</html>\n").toString();
    }

    /** Sachsenlotto: the title at column 82 of the heading; each number ends a line. */
    private static String sachsen(LocalDate date) {
        int[] draw = draw(date);
        StringBuilder page = new StringBuilder("<html>\n<body>\n");
        page.append("<div class=\"lottoergebnis\"><h3 class=\"headline\">LOTTO 6 aus 49 - Gewinnzahlen vom ")
                .append(title(date)).append("</h3>\n");
        skip(page, 4);
        for (int i = 0; i < 7; i++) page.append("<span class=\"kugel\">").append(draw[i]).append("</span>\n");
        skip(page, 16);
        page.append(String.format("<p class=\"spiel77\">%07d</p>\n", draw[7]));
        skip(page, 7);
        page.append(String.format("<p class=\"super6\">%06d</p>\n", draw[8]));
        return page.append("</body>\n</html>\n").toString();
    }
}
