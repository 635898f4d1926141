// Stand-in for the hospital's SOAP web service (wsci/serviceapp.asmx), written for the tests and the
// local start. It answers the methods the app calls (login, m0001, m0002, m0005, m0006, m0007) from an
// in-memory H2 database loaded from /schema.sql and /seed.sql. Not the real service: no security.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SoapServer {
    private static final String PATH = "/wsci/serviceapp.asmx";
    private static final String INITIAL_DATE = "2017-01-01 00:00:00";
    // m0007 answer element -> table whose latest fecha_act it reports
    private static final String[][] UPDATES = {
            {"skappalertas", "pkadmalertas"}, {"skappingreso", "pkciningreso"},
            {"tkappdiagnosticos", "skcindiagnosticos"}, {"tkappadjuntosingreso", "skcinadjuntosingreso"},
            {"tkappmasinformacion", "skincmasinformacion"}};

    private final HttpServer http;
    private final Connection db;

    private SoapServer(HttpServer http, Connection db) {
        this.http = http;
        this.db = db;
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free port) with a fresh database. */
    public static SoapServer start(int port) throws Exception {
        Connection db = DriverManager.getConnection("jdbc:h2:mem:soap" + UUID.randomUUID().toString().replace("-", "")
                + ";MODE=MSSQLServer;IGNORECASE=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
        try (Statement st = db.createStatement()) {
            for (String script : new String[]{"/schema.sql", "/seed.sql"}) {
                if (SoapServer.class.getResource(script) == null) throw new IllegalStateException(script + " not on the class path");
                st.execute("runscript from 'classpath:" + script + "' charset 'UTF-8'");
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SoapServer server = new SoapServer(http, db);
        http.createContext(PATH, server::handle);
        http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PATH;
    }

    public synchronized void stop() {
        http.stop(0);
        try (Statement st = db.createStatement()) {
            st.execute("shutdown");
        } catch (SQLException ignored) {
        }
    }

    /** Runs SQL on the server's database; rows as column (lower case) -> text. Empty for updates. */
    public synchronized List<Map<String, String>> query(String sql, Object... params) throws SQLException {
        List<Map<String, String>> rows = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            if (!ps.execute()) return rows;
            try (ResultSet rs = ps.getResultSet()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int c = 1; c <= md.getColumnCount(); c++) row.put(md.getColumnLabel(c).toLowerCase(), rs.getString(c));
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    public static void main(String[] args) throws Exception {
        SoapServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.url());
    }

    // ---- HTTP / SOAP ----

    private void handle(HttpExchange ex) {
        try (ex) {
            int status = 200;
            String body;
            try (InputStream in = ex.getRequestBody()) {
                if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) throw new IllegalArgumentException("Only POST is supported");
                Element envelope = parse(new InputSource(new ByteArrayInputStream(in.readAllBytes())));
                Element method = firstElement(child(envelope, "Body"));
                if (method == null) throw new IllegalArgumentException("No method in the SOAP body");
                String name = method.getLocalName();
                Element z = child(method, "z"), a = child(method, "a");
                String result = call(name, z == null ? "" : z.getTextContent(), a == null ? null : a.getTextContent());
                body = "<soap:Body><" + name + "Response xmlns=\"ssep\"><" + name + "Result>" + esc(result)
                        + "</" + name + "Result></" + name + "Response></soap:Body>";
            } catch (Exception e) {
                status = 500;
                body = "<soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
                        + "</faultstring></soap:Fault></soap:Body>";
            }
            byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + body + "</soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized String call(String method, String z, String a) {
        String wrap = method.equals("login") ? "c" : "registro";
        try {
            Element r = parse(new InputSource(new StringReader(z)));
            switch (method) {
                case "login": return login(r);
                case "m0001": return insert(r);
                case "m0002": return upload(r, a);
                case "m0005": return select(r);
                case "m0006": return getFile(r);
                case "m0007": return updates();
                default: return error(wrap, "Metodo no implementado");
            }
        } catch (Exception e) {
            return error(wrap, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    // ---- methods ----

    private String login(Element r) throws SQLException {
        String user = text(r, "user"), pass = text(r, "pass");
        boolean inactive = false;
        // usuario compares case-insensitively (as on SQL Server); the password is checked exactly here
        for (Map<String, String> u : query("select u.ide, u.password, u.activa, u.fkckadmperfiles, u.fkckadmunidades, n.nombre"
                + " from ckadmusuarios u left join ckadmunidades n on cast(n.ide as varchar) = u.fkckadmunidades"
                + " where u.usuario = ? and u.password = ? order by u.ide", user, pass)) {
            if (!pass.equals(u.get("password"))) continue;
            if (!"1".equals(u.get("activa"))) { inactive = true; continue; }
            return "<c>" + el("fkckadmusuarios", u.get("ide")) + el("fkckadmperfiles", u.get("fkckadmperfiles"))
                    + el("fkckadmunidades", u.get("fkckadmunidades")) + el("desunidades", u.get("nombre")) + "</c>";
        }
        return error("c", inactive ? "Usuario inactivo" : "Usuario o contraseña incorrectos");
    }

    private String insert(Element r) throws SQLException {
        String table = text(r, "tabla").trim().toLowerCase();
        if (!isObject(table, false)) return error("registro", "Tabla desconocida: " + table);
        List<String> known = columns(table);
        List<String> cols = new ArrayList<>();
        List<String> values = new ArrayList<>();
        Element datos = child(r, "datos");
        for (Element c = firstElement(datos); c != null; c = nextElement(c)) {
            String col = c.getLocalName().toLowerCase();
            if (!known.contains(col)) return error("registro", "Columna desconocida en " + table + ": " + col);
            if (col.equals("ide") || col.equals("fecha_act") || cols.contains(col)) continue;
            cols.add(col);
            values.add(c.getTextContent());
        }
        cols.add("fecha_act");
        values.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        String sql = "insert into " + table + " (" + String.join(", ", cols) + ") values (" + "?, ".repeat(cols.size() - 1) + "?)";
        try (PreparedStatement ps = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.size(); i++) ps.setString(i + 1, values.get(i));
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return "<registro>" + el("ide", keys.getString(1)) + "</registro>";
            }
        }
    }

    private String upload(Element r, String base64) throws SQLException {
        String table = text(r, "tabla").trim().toLowerCase(), index = text(r, "indice").trim();
        if (!isObject(table, false)) return error("registro", "Tabla desconocida: " + table);
        if (!index.matches("\\d+")) return error("registro", "Indice invalido: " + index);
        if (base64 == null || base64.isEmpty()) return error("registro", "Falta el archivo");
        query("delete from archivos where tabla = ? and indice = ?", table, index);
        query("insert into archivos (tabla, indice, datos) values (?, ?, ?)", table, index, base64);
        return "<registro>" + el("ide", index) + "</registro>";
    }

    private String select(Element r) throws SQLException {
        String table = text(r, "tabla").trim().toLowerCase();
        if (!isObject(table, true)) return error("registro", "Tabla desconocida: " + table);
        String what = "*";
        if (isObject(table, false)) { // a table answers ide + the app's columns, not the server's fecha_act
            List<String> cols = columns(table);
            if (!table.equals("pkadmalertas")) cols.remove("fecha_act"); // the app keeps fecha_act for alerts only
            what = String.join(", ", cols);
        }
        String tail = text(r, "datos").replaceAll("(?i)convert\\s*\\(\\s*datetime\\s*,\\s*('(?:[^']|'')*')\\s*,\\s*\\d+\\s*\\)", "convert(datetime,$1)");
        StringBuilder sb = new StringBuilder("<registro>").append(el("tabla", table));
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery("select " + what + " from " + table + " " + tail)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                sb.append("<datos>");
                for (int c = 1; c <= md.getColumnCount(); c++) sb.append(el(md.getColumnLabel(c).toLowerCase(), rs.getString(c)));
                sb.append("</datos>");
            }
        }
        return sb.append("</registro>").toString();
    }

    private String getFile(Element r) throws SQLException {
        List<Map<String, String>> rows = query("select datos from archivos where tabla = ? and indice = ?",
                text(r, "tabla").trim().toLowerCase(), text(r, "indice").trim());
        return rows.isEmpty() ? "" : rows.get(0).get("datos");
    }

    private String updates() throws SQLException {
        StringBuilder sb = new StringBuilder("<registro>");
        for (String[] u : UPDATES) {
            String d = query("select max(fecha_act) as d from " + u[1]).get(0).get("d");
            sb.append(el(u[0], d == null ? INITIAL_DATE : d));
        }
        return sb.append("</registro>").toString();
    }

    // ---- helpers ----

    /** A table (or, with views, also a view) of the app's schema; the archivos store is not one. */
    private boolean isObject(String name, boolean views) throws SQLException {
        return !name.equals("archivos") && !query("select table_name from information_schema.tables where table_schema = 'public'"
                + " and table_name = ? and (table_type = 'BASE TABLE' or (? and table_type = 'VIEW'))", name, views).isEmpty();
    }

    private List<String> columns(String table) throws SQLException {
        List<String> cols = new ArrayList<>();
        for (Map<String, String> row : query("select column_name from information_schema.columns where table_schema = 'public'"
                + " and table_name = ? order by ordinal_position", table)) cols.add(row.get("column_name").toLowerCase());
        return cols;
    }

    private static Element parse(InputSource source) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(null);
        return b.parse(source).getDocumentElement();
    }

    private static Element child(Element parent, String localName) {
        for (Element c = firstElement(parent); c != null; c = nextElement(c))
            if (localName.equalsIgnoreCase(c.getLocalName())) return c;
        return null;
    }

    private static Element firstElement(Node parent) {
        if (parent == null) return null;
        Node n = parent.getFirstChild();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
        return (Element) n;
    }

    private static Element nextElement(Node node) {
        Node n = node.getNextSibling();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
        return (Element) n;
    }

    private static String text(Element parent, String localName) {
        Element c = child(parent, localName);
        return c == null ? "" : c.getTextContent();
    }

    private static String el(String name, String value) {
        return value == null ? "<" + name + "/>" : "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    private static String error(String wrap, String message) {
        return "<" + wrap + ">" + el("error", message) + "</" + wrap + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
